/*
 * Loads named vibration patterns from the bundled asset vibration.bin when the object is built. It
 * lists them as id/name cursor rows and plays one by index on the system vibrator. A row's id is
 * its position in the loaded array, so that id can be passed straight to start. start always stops
 * the running pattern first, and stop ends it.
 */
package com.selbelio.sound;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.util.Log;

import com.selbelio.persistent.PersistentInput;
import com.selbelio.persistent.PersistentInputFile;

import java.io.IOException;

public class VibratorControl {
	private static final String TAG = "VibratorControl";
	
	
	public static final String NAME_COL_NAME = "Name";
	public static final int NAME_COL_INDEX = 1;
	public static final String ID_COL_NAME = BaseColumns._ID;
	public static final int ID_COL_INDEX = 0;
	    
	
	private static final String DEF_FNAME = "vibration.bin";
	private static class VibratorInfo {
		public String Name;
		public int Repeat;
		public char[] Data;
		
		/**
		 * Each record holds a string name, an int repeat index, an int count, and then that many
		 * chars.
		 */
		VibratorInfo(PersistentInput input) throws IOException {
			Name = input.readString();
			Repeat = input.readInt();
			Data = new char[input.readInt()];
			for(int i = 0; i < Data.length; i++)
				Data[i] = input.readChar();
		}
		
		@Override
		public String toString() {
	        StringBuilder sb = new StringBuilder(80);
	        sb.append(Name);

	        sb.append(" {");
	        // Each char is widened to long, so the pattern prints as numbers, for example
	        // "{500,200,}", rather than as characters.
	        for(long c : Data) {
	                sb.append(c);
	                sb.append(',');
	        }
	        sb.append('}');
	        return sb.toString();
		}
	}
	
	
	private VibratorInfo[] mInfo = null;
	private Vibrator mVibrator = null;
	private Context mContext = null;
	private long[] mVibData = null;
	
	public VibratorControl(Context context) {
		mContext = context;
		try {
			if(mInfo == null) {
		        PersistentInputFile pif = new PersistentInputFile(context.getAssets(), DEF_FNAME);
		        mInfo = new VibratorInfo[pif.readInt()];
		        for(int i = 0; i < mInfo.length; i++)
		        	mInfo[i] = new VibratorInfo(pif);
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't read asset " + DEF_FNAME, e);
		}
	}
	
	public void stop() {
		if(mVibrator != null) {
			mVibrator.cancel();
			mVibData = null;
		}
	}
	
	/**
	 * The index must lie between 0 and one less than the number of loaded patterns, matching the
	 * ids from getCursor.
	 */
	public void start(int index) {
		stop();
		if(mVibrator == null)
			mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		
		char[] chdata = mInfo[index].Data;
		long[] ldata = new long[chdata.length];
		for(int i = 0; i < chdata.length; i++)
			ldata[i] = (long)0x0FFFF & (long)chdata[i];
		mVibData = ldata;
		// Repeat is the pattern index that the vibrator loops back to; -1 plays the pattern once.
		mVibrator.vibrate(ldata, mInfo[index].Repeat);
	}
	
	public Cursor getCursor() {
        String cols[] = new String[] {
            ID_COL_NAME, NAME_COL_NAME
        };	
        MatrixCursor cursor = new MatrixCursor(cols, mInfo.length);
        int id = 0;
        for(VibratorInfo info : mInfo) {
            Object[] row = new Object[] {
                new Long(id),
                info.Name
            };
            cursor.addRow(row);
            id++;
        }
        return cursor;
	}

}
