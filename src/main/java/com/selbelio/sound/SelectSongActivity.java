/*
 * Offers music from external storage through a MediaStore query, showing titles and returning each
 * pick's file path as a melody entry.
 */
package com.selbelio.sound;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selbelio.ConfigData;
import com.selbelio.R;

public class SelectSongActivity extends SelectRingtoneActivity {

    Cursor mCursor;
    int mDataIndex;

    @Override
    protected int getTitleColumn() {
        // Needs mCursor, so it is valid only after initList has assigned the query result.
        return mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
    }

    @Override
    protected void initList() {
        mCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (mCursor == null) {
            showFreeList();
        }
        else {
            // The DATA column holds the file path that getUri turns into the stored URI.
            mDataIndex = mCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            String[] cols = new String[] { MediaStore.Audio.Media.TITLE };
            int[] ids = new int[] { R.id.textView1 };
            mAdapter = new RingtoneAdapter(this, getItemLayout(),
                    mCursor, cols, ids, getTitleColumn());

            mList.setAdapter(mAdapter);
            if (mCursor.getCount() < 1) {
                showFreeList();
            }
        }
    }

    @Override
    protected Uri getUri(int position) {
        mCursor.move(position);
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        // The path is parsed as a Uri unchanged, so a plain file path yields a URI with no scheme.
        Uri uri = Uri.parse(cursor.getString(mDataIndex));
        return uri;
    }

    @Override
    protected String getMode() {
        return ConfigData.SoundData.SOUND_MELODY;
    }
}
