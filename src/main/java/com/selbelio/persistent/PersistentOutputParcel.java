/*
 * Adapts PersistentOutput to an Android Parcel, writing single bytes with writeByte and ranges
 * with writeByteArray; close only drops the reference and leaves the Parcel to its owner.
 */
package com.selbelio.persistent;

import android.os.Parcel;

import java.io.IOException;

public class PersistentOutputParcel extends PersistentOutput {

	Parcel mParcel = null;

	PersistentOutputParcel (Parcel parcel)
	{
		mParcel = parcel;
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		mParcel.writeByte((byte)oneByte);
	}

	@Override
	protected void writeBytes(byte[] buffer, int offset, int count)
			throws IOException {
		mParcel.writeByteArray(buffer, offset, count);
	}

	@Override
	public void close() throws IOException {
		mParcel = null;
	}
	
}
