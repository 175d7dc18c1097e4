/*
 * Decodes big-endian primitives and char-count-prefixed strings from a byte source that subclasses
 * provide through the two abstract read methods. Every typed reader goes through readValue, which
 * fills the array from getBuffer(size) and hands it to the caller for decoding. readFloat and
 * readString reuse readInt, so one int read always comes first. The stream-style methods have
 * fixed defaults: skip moves on one read() at a time, and mark, reset and available report that
 * they are not supported.
 */
package com.selbelio.persistent;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reading side of PersistentOutput, in big-endian order: a boolean is one byte and a string is its
 * char count followed by two bytes per char. Each value is taken with one read(byte[],int,int) of
 * its full width, repeated only while the source returns less, so a Parcel reader stays in step
 * with the arrays PersistentOutputParcel wrote. A value cut short throws EOFException.
 */
public abstract class PersistentInput
extends PersistentBase
{
	public abstract int read() throws IOException;

	public abstract int read(byte[] buffer, int offset, int count) throws IOException;

	/**
	 * Stops at the first negative read(), so the return can be smaller than count at end of input,
	 * and a count of zero or less skips nothing.
	 */
	public long skip(long count) throws IOException {
		long skipped = 0;
		while (skipped < count && read() >= 0)
			skipped++;
		return skipped;
	}

	public void mark(int readlimit) {
	}

	public boolean markSupported() {
		return false;
	}

	public void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

	public int available() throws IOException {
		return 0;
	}

	/**
	 * Fills the scratch buffer with size bytes and returns it.
	 */
	private byte [] readValue(int size) throws IOException {
		byte [] buffer = getBuffer(size);
		int offset = 0;
		do {
			// Asks only for the bytes still missing. A short read just moves offset on, and -1
			// before size bytes have arrived ends the value with EOFException.
			int count = read(buffer, offset, size - offset);
			if (count < 0)
				throw new EOFException();
			offset += count;
		} while (offset < size);
		return buffer;
	}

	public final boolean readBoolean() throws IOException {
		return readValue(1)[0] != 0;
	}

	public final char readChar() throws IOException {
		byte [] buffer = readValue(2);
		// Masking with 0xFF stops sign extension of bytes above 0x7F, so 0x01, 0x41 gives char
		// 0x0141 and 0xFF, 0xFF gives 0xFFFF.
		return (char)(((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
	}

	public final int readInt() throws IOException {
		byte [] buffer = readValue(4);
		return ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16)
				| ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
	}

	public final long readLong() throws IOException {
		byte [] buffer = readValue(8);
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (buffer[i] & 0xFF);
		return value;
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final String readString() throws IOException {
		int length = readInt();
		// A length of 3 reads 6 bytes, and each pair is rebuilt as in readChar.
		byte [] buffer = readValue(length * 2);
		char [] chars = new char [length];
		for (int i = 0; i < length; i++)
			chars[i] = (char)(((buffer[2 * i] & 0xFF) << 8) | (buffer[2 * i + 1] & 0xFF));
		return new String(chars);
	}
}
