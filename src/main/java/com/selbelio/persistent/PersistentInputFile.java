/*
 * Adapts an input stream opened from app-private storage, an asset, a File, a path or a supplied
 * stream to PersistentInput by forwarding each read, skip, mark and available call. Opened streams
 * can be wrapped in a BufferedInputStream of the given size; supplied streams are used as they are
 * and closed only when the caller asks.
 */
package com.selbelio.persistent;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PersistentInputFile
extends PersistentInput
{
	InputStream mFile;
	/**
	 * True only for supplied streams given with del false; close then leaves them open for their
	 * owner.
	 */
	boolean 	mNoCloseStream = false;
	
	public PersistentInputFile(Context ctx, String fname, int size) 
	throws FileNotFoundException
	{
		mNoCloseStream = false;
		// openFileInput reads from the app's private files directory.
		mFile = ctx.openFileInput(fname);
		setBuffered(size);
	}
	
	public PersistentInputFile(AssetManager assets, String name, int size)
	throws IOException
	{
		mNoCloseStream = false;
		mFile = assets.open(name);
		setBuffered(size);
	}

	public PersistentInputFile(File f, int size)
	throws IOException
	{
		mNoCloseStream = false;
		mFile = new FileInputStream(f);
		setBuffered(size);
	}
	
	/**
	 * del true hands ownership over so close closes the stream; no buffering is added.
	 */
	public PersistentInputFile(InputStream stream, boolean del)
	throws IOException
	{
		mNoCloseStream = !del;
		mFile = stream;		
	}
	
	public PersistentInputFile(String filename, int size)
	throws IOException
	{
		mNoCloseStream = false;
		mFile = new FileInputStream(filename);
		setBuffered(size);
	}

	/**
	 * A size of zero or less keeps the raw stream, as the asset constructor without a size does.
	 */
	private void setBuffered (int size) {
		if (size > 0)
			mFile = new BufferedInputStream(mFile, size);
	}
	
	public PersistentInputFile (String filename)
	throws IOException
	{
		this (filename, 8192);
	}
	
	public PersistentInputFile (File f)
	throws IOException
	{
		this (f, 8192);
	}
	
	public PersistentInputFile(AssetManager assets, String name)
	throws IOException
	{
		this (assets, name, 0);
	}
	
	/**
	 * Leaves the supplied stream open on close.
	 */
	public PersistentInputFile(InputStream stream)
	throws IOException
	{
		this (stream, false);
	}

	@Override
	public void close() throws IOException {
		try {
			if (mFile != null 
				&& !mNoCloseStream)
				mFile.close();
		} finally {
			// Cleared even when close throws, so a second close does nothing.
			mFile = null;
		}
	}

	@Override
	public int read() throws IOException {
		return mFile.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return mFile.read(buffer, offset, count);
	}
	
	@Override
	public long skip(long count) throws IOException {
		return mFile.skip(count);
	}

	@Override
	public void mark(int readlimit) {
		 // Works only if the wrapped stream supports marks; BufferedInputStream does.
		 mFile.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return mFile.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		mFile.reset();
	}

	@Override
	public int available() throws IOException {
		return mFile.available();
	}
}
