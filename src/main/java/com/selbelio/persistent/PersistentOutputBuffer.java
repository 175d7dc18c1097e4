/*
 * Collects written bytes in a growing in-memory array whose valid length is mSize, so the result
 * can be taken as a byte array or stored in a Bundle or Intent extra under a key.
 */
package com.selbelio.persistent;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class PersistentOutputBuffer
extends PersistentOutput
{
	private byte [] mBuffer = new byte [64];
	private int mSize = 0;
	
	/**
	 * At least doubles; when doubling falls short of newlen, newlen is added on top. Example: 64
	 * bytes with newlen 200 gives 128, then 328.
	 */
	private void resize (int newlen) {
		int newsize = mBuffer.length * 2;
		if (newsize < newlen)
			newsize += newlen;
		byte [] newbuffer = new byte [newsize];
		System.arraycopy (mBuffer, 0, newbuffer, 0, mSize);
		
		mBuffer = newbuffer;
	}
	
	@Override
	public void write(int value) throws IOException {
		if (mSize == mBuffer.length)
			resize (mSize+1);

		mBuffer [mSize++] = (byte)value;
	}

	@Override
	protected void writeBytes(byte[] source, int off, int len) throws IOException {
		if (len > 0) {
			int newlen = mSize + len;
			
			if (newlen > mBuffer.length)
				resize (newlen);
			
			System.arraycopy(source, off, mBuffer, mSize, len);
			
			mSize = newlen;
		}
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void clean() {
		super.clean();
		mBuffer = new byte [64];
		mSize = 0;
	}
	
	public int length () {
		return mSize;
	}
	
	/**
	 * With false, returns the internal array itself, longer than length() and changed by later
	 * writes; with true, an exact-size copy.
	 */
	public byte [] getBuffer (boolean copytrunc) {
		byte [] result = null;
		if (copytrunc) {
			result = new byte[mSize];
			if (mSize > 0)
				System.arraycopy(mBuffer, 0, result, 0, mSize);
		} else
			result = mBuffer;
		
		return result;
	}

	/**
	 * Stores a copy, so later writes leave the bundle unchanged.
	 */
	public Bundle put (Bundle bundle, String key) {
		bundle.putByteArray(key, getBuffer (true));
		return bundle;
	}
	
	public Bundle getBundle(String key) {
		return put (new Bundle(), key);
	}
	
	public Intent put (Intent intent, String key) {
		intent.putExtra(key, getBuffer(true));
		return intent;
	}
}
