/*
 * Lists the app's bundled sounds in a two-column cursor, with the row index as id and a display
 * name, and turns a chosen row into an android.resource URI for the inherited picker. initList
 * builds the cursor and caches Resources before the adapter is made, so getUri can use both later.
 */
package com.selbelio.sound;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.selbelio.ConfigData;
import com.selbelio.R;

public class SelectResourceSound extends SelectRingtoneActivity {

    public static final String ID_COL_NAME = "_id";
    public static final String NAME_COL_NAME = "Name";

    public static final int ID_COL_INDEX = 0;
    public static final int NAME_COL_INDEX = 1;

    Cursor mCursor = null;
    Resources mResources = null;

    public Cursor getCursor() {
        String[] cols = new String[] { ID_COL_NAME, NAME_COL_NAME };
        MatrixCursor cursor = new MatrixCursor(cols, ConfigData.SoundData.RESOURCE_SOUND_LIST.length);
        String[] names = getResources().getStringArray(R.array.sound_names);
        for (int i = 0; i < ConfigData.SoundData.RESOURCE_SOUND_LIST.length; i++) {
            // The id is the list index, and names must have at least as many entries as
            // RESOURCE_SOUND_LIST or this throws ArrayIndexOutOfBoundsException.
            Object[] row = new Object[] { new Long(i), names[i] };
            cursor.addRow(row);
        }

        return cursor;
    }

    @Override
    protected Uri getUri(int position) {
        mCursor.moveToPosition(position);
        String resname = mResources.getResourceName(ConfigData.SoundData.RESOURCE_SOUND_LIST[position]);
        resname = resname.replace(':','/');
        String str_uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resname;
        Uri uri = Uri.parse(str_uri);
        return uri;
    }

    @Override
    protected void initList() {
        mCursor = getCursor();
        mResources = getResources();
        String[] cols = new String[] { NAME_COL_NAME };
        int[] ids = new int[] { R.id.textView1 };
        mAdapter = new RingtoneAdapter(this, getItemLayout(),
                mCursor, cols, ids, getTitleColumn());

        mList.setAdapter(mAdapter);
    }
}
