/*
 * Reads the stream's bytes straight from an Android Parcel.
 */
package com.selbelio.persistent;

import android.os.Parcel;

import java.io.IOException;

public class PersistentInputParcel 
extends PersistentInput 
{
	private Parcel mParcel;
	
	public PersistentInputParcel(Parcel p) {
		mParcel = p;
	}

	@Override
	public void close() throws IOException {
		/* Nada */
	}

	@Override
	public int read() throws IOException {
		return mParcel.readByte() & 0xff;
	}

	@Override
	public int read(byte[] array, int off, int len) throws IOException {
		/* Los temas de seguridad se delegan en el Parcel */
		if (off != 0 || array.length != len) {
			byte [] barr = new byte [len]; 
			mParcel.readByteArray(barr);
			
			System.arraycopy(barr, 0, array, off, len);
		} else
			/* El mejor caso '0-all' */
			mParcel.readByteArray(array);
			
		return len;
	}
}
