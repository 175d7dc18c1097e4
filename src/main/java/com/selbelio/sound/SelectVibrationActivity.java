/*
 * Reuses the ringtone picker to choose a vibration pattern: rows come from VibratorControl's
 * cursor, a click runs that pattern instead of playing sound, and OK stores the pick as the
 * alarm's vibration string.
 */
package com.selbelio.sound;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.selbelio.R;

public class SelectVibrationActivity extends SelectRingtoneActivity {

    VibratorControl mVibrator = null;
    Cursor mCursor = null;

    @Override
    protected Uri getUri(int position) {
        mCursor.moveToPosition(position);
        // The id column of the VibratorControl cursor is parsed as the URI.
        Uri uri = Uri.parse(mCursor.getString(VibratorControl.ID_COL_INDEX));
        return uri;
    }

    @Override
    protected int getTitleColumn() {
        return VibratorControl.NAME_COL_INDEX;
    }

    @Override
    protected int getActivityLayout() {
        return R.layout.select_vibration_activity;
    }

    @Override
    protected void onOk() {
        stopPlay();
        int[] poslist = mAdapter.getSelectedPositions();
        // Only the first selected position is kept, and an empty selection stores null; unlike the
        // parent, OK always returns a result.
        mAlarm.Sound.Vibration = poslist.length > 0 ? getUri(poslist[0]).toString() : null;
        returnOK();
    }

    @Override
    protected void stopPlay() {
        // Stops any running pattern before the parent releases the media player.
        if (mVibrator != null) {
            mVibrator.stop();
        }
        super.stopPlay();
    }

    @Override
    protected void initList() {
        if (mVibrator == null) {
            mVibrator = new VibratorControl(this);
        }
        // Stops a pattern left running before a restart, since an existing controller is reused.
        mVibrator.stop();
        mCursor = mVibrator.getCursor();

        {
            String[] cols = new String[] { VibratorControl.NAME_COL_NAME };
            int[] ids = new int[] { R.id.textView1 };
            mAdapter = new RingtoneAdapter(this, getItemLayout(),
                    mCursor, cols, ids, getTitleColumn());

            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.setPosition(position);

        Uri uri = getUri(position);
        try {
            // The pattern is chosen by list position; the URI is used only in the log message.
            mVibrator.start(position);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Can't play uri='" + uri + "\"", t);
        }
    }
}
