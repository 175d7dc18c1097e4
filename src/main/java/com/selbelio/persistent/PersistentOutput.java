/*
 * Implements DataOutput in big-endian order on two subclass primitives, write(int) and writeBytes,
 * staging multi-byte values in the scratch buffer from PersistentBase. Strings can go out as
 * Latin-1 bytes, UTF-16 pairs, length-prefixed modified UTF-8 or a char count plus UTF-16.
 * getStream exposes the same sink as an OutputStream.
 */
package com.selbelio.persistent;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

public abstract class PersistentOutput
extends PersistentBase
implements DataOutput, Closeable 
{
	@Override
	public void write(byte[] buffer) throws IOException {
		writeBytes (buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		writeBytes (buffer, offset, count);
	}

	@Override
	public final void writeBoolean(boolean val) throws IOException {
		write(val ? 1 : 0);
	}

	@Override
	public final void writeByte(int val) throws IOException {
		write (val);
	}

	@Override
	public final void writeShort(int val) throws IOException {
		writeChar (val);
	}

	@Override
	public final void writeChar(int val) throws IOException {
		// The scratch buffer is shared, so the staged bytes are passed on at once before any other
		// value reuses it.
		byte [] buffer = getBuffer(2);
		buffer[0] = (byte)(val >> 8);
		buffer[1] = (byte)val;
		write(buffer, 0, 2);
	}

	@Override
	public final void writeInt(int val) throws IOException {
		byte[] buffer = getBuffer(4);
		buffer[0] = (byte) (val >> 24);
		buffer[1] = (byte) (val >> 16);
		buffer[2] = (byte) (val >> 8);
		buffer[3] = (byte) val;

		write(buffer, 0, 4);
	}

	@Override
	public final void writeLong(long val) throws IOException {
		byte[] buffer = getBuffer(8);

		// High 32 bits first, then the low 32, each most significant byte first.
		int t = (int) (val >> 32);
		buffer[0] = (byte) (t >> 24);
		buffer[1] = (byte) (t >> 16);
		buffer[2] = (byte) (t >> 8);
		buffer[3] = (byte) t;
		
		buffer[4] = (byte) ((int)val >> 24);
		buffer[5] = (byte) ((int)val >> 16);
		buffer[6] = (byte) ((int)val >> 8);
		buffer[7] = (byte) (int)val;
		
		write(buffer, 0, 8);
	}

	@Override
	public final void writeFloat(float val) throws IOException {
		writeInt(Float.floatToIntBits(val));
	}

	@Override
	public final void writeDouble(double val) throws IOException {
		writeLong(Double.doubleToLongBits(val));
	}

	@Override
	public final void writeBytes(String str) throws IOException {
        int len = str.length();
        byte [] bytes = getBuffer(len);
        
        for (int index = 0; index < str.length(); index++) {
            bytes[index] = (byte) (str.charAt(index) & 0xFF);
        }
        
        write (bytes, 0, len);
	}

	@Override
	public final void writeChars(String str) throws IOException {
        // Two bytes per char, high byte then low.
        int len = str.length()*2;
        byte [] newBytes = getBuffer(len);
        int  index = 0, newIndex = 0, str_length = str.length();

        while (index < str_length) {
            newBytes[newIndex++] = (byte) (str.charAt(index) >> 8);
            newBytes[newIndex++] = (byte) str.charAt(index);
            index++;
        }
        
        write (newBytes, 0, len);
	}

	/**
	 * No length prefix; the reader must know the byte count.
	 */
	public final void writeUtfChars(String str) throws IOException {
		byte[] buf = getBuffer(getUtfSize(str));
		int usedBufferSize = encodeUtf(str, buf, 0);
		write(buf, 0, usedBufferSize);
	}
	
	/**
	 * The header is two big-endian bytes for sizes up to 65534; from 65535 up it is 0xFF 0xFF and
	 * a four-byte size, hence the sz + 6 buffer. Example: "hé" (3 bytes) is written as 00 03 68 C3
	 * A9.
	 */
	private final void writeUTF_(String str, int sz) throws IOException {
		byte[] utfBytes = getBuffer(sz + 6);
		int offset = 2;
		if (sz > 65534) {
			utfBytes[0] = (byte) 0xff;
			utfBytes[1] = (byte) 0xff;
			utfBytes[2] = (byte) (sz >> 24);
			utfBytes[3] = (byte) (sz >> 16);
			utfBytes[4] = (byte) (sz >> 8);
			utfBytes[5] = (byte) (sz >> 0);
			offset = 6;
		} else {
			utfBytes[0] = (byte) (sz >> 8);
			utfBytes[1] = (byte) (sz >> 0);
		}
		offset = encodeUtf(str, utfBytes, offset);
		write(utfBytes, 0, offset);
	}
	
	@Override
	public final void writeUTF(String str) throws IOException {
		int sz = getUtfSize (str);
		// A size of exactly 65535 passes this check yet takes the six-byte header in writeUTF_.
		if (sz > 65535)
			throw new UTFDataFormatException ("UTF8 data is longer than 65535 bytes.");
		
		writeUTF_ (str, sz);
	}
	
	/**
	 * No size limit; longer strings get the extended header.
	 */
	public final void writeUTFExtSz(String str) throws IOException {
		writeUTF_ (str, getUtfSize (str));
	}
	
	public final void writeString(String str)
			throws IOException
	{
		// The prefix counts chars, not bytes; the payload is twice that many bytes.
		writeInt(str.length());
		writeChars(str);
	}

	/**
	 * With del true, closing the returned stream closes this output; writes and flush always pass
	 * through.
	 */
	public OutputStream getStream (boolean del) {
		return new PersistentOutputStream (del);
	}
	
	/**
	 * Forwards every call to the enclosing output, and close only when obtained with true.
	 */
	private class PersistentOutputStream extends OutputStream {
		boolean mCloseable;
		

		protected PersistentOutputStream(boolean delete) {
			mCloseable = delete;
		}

		@Override
		public void close() throws IOException {
			if (mCloseable) PersistentOutput.this.close();
		}

		@Override
		public void flush() throws IOException {
			PersistentOutput.this.flush ();
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			PersistentOutput.this.write(buffer, offset, count);
		}

		@Override
		public void write(int oneByte) throws IOException {
			PersistentOutput.this.write(oneByte);
		}
	}

	public abstract void write(int oneByte) throws IOException;
	protected abstract void 	 writeBytes (byte [] buffer, int offset, int count) throws IOException;
}
