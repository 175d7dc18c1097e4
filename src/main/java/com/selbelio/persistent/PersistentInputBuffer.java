/*
 * Reads an in-memory byte array as an input stream, either copying the given range into an owned
 * array or reading the caller's array in place. mSize counts bytes left and mOffset is the next
 * read position; read, skip, mark and reset move them together.
 */
package com.selbelio.persistent;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class PersistentInputBuffer
extends PersistentInput
{
	private byte [] mBuffer = null;
	/**
	 * Bytes still unread, not the array length.
	 */
	private int mSize = 0;
	private int mOffset = 0;
	/**
	 * Position reset returns to; setFrom sets it to the start of the data.
	 */
	private int mMark = 0;

	public PersistentInputBuffer () {
		mBuffer = null; mSize = 0; mOffset = 0; mMark = 0;
	}
	
	public PersistentInputBuffer (Intent data, String key) {
		setFrom (data, key);
	}

	public PersistentInputBuffer (Bundle data, String key) {
		setFrom (data, key);
	}

	public PersistentInputBuffer (byte [] arr) {
		setFrom(arr, 0, arr.length, true);
	}
	
	public PersistentInputBuffer (byte [] data, int off, int len, boolean copy) {
		setFrom (data, off, len, copy);
	}
	
	/**
	 * With copy, the range goes to the front of an owned array, reused when long enough, so
	 * offsets restart at 0; without copy, the caller's array is read in place from off and later
	 * changes to it show through. Null data leaves the reader empty.
	 */
	public void setFrom (byte[] data, int off, int len, boolean copy) {
		mMark = 0;
		
		if (data == null) {
			mBuffer = null; 
			mSize = 0;
			mOffset = 0;
		} else if (copy) {
			if (mBuffer == null || mBuffer.length < len) {
				mBuffer = new byte[len]; 
			}
			System.arraycopy(data, off, mBuffer, 0, len);
			
			mSize = len;
			mOffset = 0;
		} else {
			mBuffer = data; 
			mSize = len;
			mOffset = off;
			mMark = off;
		}
	}
	
	public void setFrom (byte[] data) {
		setFrom(data, 0, data.length, true);
	}
	
	/**
	 * Wraps the stored array without copying it.
	 */
	public void setFrom (Bundle data, String key) {
		byte [] byarr = data.getByteArray(key);
		setFrom (byarr, 0, byarr.length, false);
	}
	

	public void setFrom (Intent data, String key) {
		byte [] byarr = data.getByteArrayExtra(key);
		setFrom (byarr, 0, byarr.length, false);
	}
	
	@Override
	public void clean() {
		super.clean();
		mBuffer = null; mSize = 0; mOffset = 0;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public int read() throws IOException {
		if (mSize < 1)
			return -1;
		mSize--;
		// Masking to 0..255 keeps a 0xFF byte distinct from the -1 end marker.
		return mBuffer[mOffset++] & 255;
	}

	@Override
	public int read(byte[] bytes, int offset, int size) throws IOException {
		if (bytes == null)
			throw new NullPointerException();
		if (offset < 0 || size < 0 || size > bytes.length - offset)
            throw new IndexOutOfBoundsException();
		
		if (size == 0)
			return 0;
		
		if (mSize < 1)
			return -1;

		// Partial reads are allowed: asking for 10 with 4 left returns 4, and the next call
		// returns -1.
		int ret = Math.min(size, mSize);
        if (mBuffer == null)
            throw new IOException(); 
		System.arraycopy(mBuffer, mOffset, bytes, offset, ret);
		
		mSize -= ret;
		mOffset += ret;
		
		return ret;
	}
	
	public final int leftBytes () 	{	return mSize; } 

	@Override
	public long skip(long byteCount) throws IOException {
		long skipcount = Math.min(byteCount, leftBytes ()); 
		mOffset += (int)skipcount;
		mSize -= (int)skipcount;

		return skipcount;
	}
	
    /**
     * readlimit is ignored; only the current offset is saved. Until the first mark, reset goes
     * back to the start of the data.
     */
    public void mark(int readlimit) {
    	mMark = mOffset;
    }
    
    public boolean markSupported() {
    	return true;
    }
    
    public synchronized void reset() throws IOException {
    	// Gives back the bytes consumed since the mark: with the mark at 2 and the offset at 7,
    	// mSize grows by 5.
    	mSize += mOffset - mMark;
    	mOffset = mMark;
    }
}
