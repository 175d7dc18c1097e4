/*
 * Sends the bytes written through PersistentOutput to one OutputStream. That stream is either
 * opened from an app-private file via Context, a File or a path, or supplied by the caller.
 * Constructors that open a stream wrap it in a BufferedOutputStream when bufferSize is positive,
 * and the short forms use 8192. close releases the stream at most once, and flush runs the
 * superclass flush before flushing the stream.
 */
package com.selbelio.persistent;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PersistentOutputFile extends PersistentOutput {
	
	/**
	 * True only for a caller-supplied stream, which close then leaves open for its owner.
	 */
	boolean mNoCloseStream = false;
	OutputStream mFile = null;
	
	
	public PersistentOutputFile (Context context, String name, int mode, int bufferSize)
		throws FileNotFoundException	
	{
		mFile = context.openFileOutput(name, mode);
		setBuffered(bufferSize);
	}

	public PersistentOutputFile (File file, int bufferSize, boolean append)
		throws FileNotFoundException	
	{
		mFile = new FileOutputStream(file, append);
		setBuffered(bufferSize);
	}
	
	public PersistentOutputFile (OutputStream outputStream)
		throws FileNotFoundException
	{
		mNoCloseStream = true;
		mFile = outputStream;
	}
	
	public PersistentOutputFile (String path, int bufferSize,  boolean append)
		throws FileNotFoundException
	{
		mFile = new FileOutputStream(path, append);
		setBuffered(bufferSize);
	}
	
	private void setBuffered(int bufferSize) {
		// A size of zero or less leaves the opened stream unbuffered.
		if (bufferSize > 0) {
			mFile = new BufferedOutputStream(mFile, bufferSize);
		}
	}
	
	
	public PersistentOutputFile (String path)
		throws FileNotFoundException
	{
		this(path, 8192, false);
	}
	
	public PersistentOutputFile (File file)
		throws FileNotFoundException
	{
		this(file, 8192, false);
	}
	
	public PersistentOutputFile (Context context, String name, int mode)
		throws FileNotFoundException
	{
		this(context, name, mode, 8192);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		mFile.write(oneByte);
	}

	@Override
	protected void writeBytes(byte[] buffer, int offset, int count)
			throws IOException {
		mFile.write(buffer, offset, count);
	}

	@Override
	public void close() throws IOException {
		try {
			// Nulling in finally makes a repeated close do nothing, even when the first close
			// threw.
			if (mFile != null && !mNoCloseStream) mFile.close();
		} finally {
			mFile = null;
		}
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		if (mFile != null) mFile.flush();
	}
}
