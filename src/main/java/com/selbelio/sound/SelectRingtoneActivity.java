/*
 * Lets the user pick sounds from a list, previews a tapped row in a loop, and returns the chosen
 * URIs with the volume as a fraction of the music stream's maximum. Subclasses swap the data
 * source and result by overriding the list, URI, column, layout and mode hooks. While open it
 * drives the music stream: it remembers the starting level, applies the chosen one, keeps a silent
 * track looping, and polls the system volume so the seek bar follows outside changes. onPause
 * stops the player, restores the level and ends the polling.
 */
package com.selbelio.sound;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selbelio.ConfigData;
import com.selbelio.R;
import com.selbelio.SelectAdapter;

public class SelectRingtoneActivity extends SoundBaseActivity
implements AdapterView.OnItemClickListener {

    final static private boolean LOG_en = false;
    final static private boolean LOGD_en = true;
    final static String TAG = "SelectRingtoneActivity";

    /**
     * Shows one text column per row and colours selected rows with mSelectedColor; the normal
     * colour is read back from the item layout rather than assumed.
     */
    public static class RingtoneAdapter extends SelectAdapter {
        protected int mColumnIndex;
        protected int mDefaultColor = Color.WHITE;
        protected int mSelectedColor = Color.RED;

        public RingtoneAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to, int column) {
            super(context, layout, c, from, to);

            mColumnIndex = column;
        }

        @Override
        protected void onSaveNormalState(View vitem) {
            TextView text = (TextView) vitem.findViewById(R.id.textView1);
            ColorStateList colors = text.getTextColors();
            // Captures the layout's own text colour so unselected rows can be put back to it after
            // being turned red.
            mDefaultColor = colors.getDefaultColor();
        }

        @Override
        protected void onSetView(View vitem, boolean isselected, int position) {
            TextView text = (TextView) vitem.findViewById(R.id.textView1);
            text.setTextColor(isselected ? mSelectedColor : mDefaultColor);
            // The text comes from the row's cursor at mColumnIndex, which callers pass separately
            // from the from columns.
            Cursor cursor = (Cursor) getItem(position);
            String s = cursor.getString(mColumnIndex);
            text.setText(s);
        }
    }

    protected static final int VOLUME_TRACK = 100;
    protected static final String KEY_VOLUME = "volume";
    protected MediaPlayer mPlayer = null;
    protected ListView mList;
    protected SeekBar mSeekVolume;
    protected RingtoneManager mManager;
    protected RingtoneAdapter mAdapter;
    protected AudioManager mAudioManager;
    protected int mInitVolume;
    protected int mVolume;

    /**
     * Polls the music stream volume while the seek bar exists: a change is copied to mVolume and
     * the bar and rechecked after 250 ms, otherwise after 1000 ms. Without a seek bar no further
     * message is queued, so polling restarts only when resume or onResume sends one.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case VOLUME_TRACK:
                int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mSeekVolume != null) {
                    if (volume != mVolume) {
                        mVolume = volume;
                        mSeekVolume.setProgress(mVolume);
                        mHandler.sendEmptyMessageDelayed(VOLUME_TRACK, 250);
                    }
                    else {
                        mHandler.sendEmptyMessageDelayed(VOLUME_TRACK, 1000);
                    }
                }
            break;
            default:
                super.handleMessage(msg);
            break;
            }
        }
    };

    /**
     * Fallback when there is nothing to list: hides the list, the volume bar and the OK button and
     * shows the android.R.id.text1 view instead.
     */
    protected void showFreeList() {
        mList.setVisibility(View.GONE);
        findViewById(R.id.volume).setVisibility(View.GONE);
        findViewById(R.id.ok).setVisibility(View.GONE);

        findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
    }

    protected void initList() {
        mManager = new RingtoneManager(this);
        mManager.setType(RingtoneManager.TYPE_ALL);
        Cursor cursor = mManager.getCursor();
        // A null cursor and an empty one, checked below, both fall back to showFreeList.
        if (cursor == null) {
            showFreeList();
        }
        else {
            String [] cnames = cursor.getColumnNames();
            String[] cols = new String[] { cnames[RingtoneManager.TITLE_COLUMN_INDEX] };
            int[] ids = new int[] { R.id.textView1 };
            mAdapter = new RingtoneAdapter(this, getItemLayout(),
                    cursor, cols, ids, getTitleColumn());

            mList.setAdapter(mAdapter);
            if (cursor.getCount() < 1) {
                showFreeList();
            }
        }
    }

    protected int getActivityLayout() {
        return R.layout.select_ringtone_activity;
    }

    protected int getItemLayout() {
        return R.layout.sound_list_item;
    }

    protected int getTitleColumn() {
        return RingtoneManager.TITLE_COLUMN_INDEX;
    }

    protected Uri getUri(int position) {
        return mManager.getRingtoneUri(position);
    }

    protected void resume(Bundle savedInstanceState) {
        initList();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // mInitVolume is the level onPause puts back.
        mInitVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVolume = 0;  // Start from volume 0 while the silent sound is started
        int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stored volume is a 0..1 fraction of the maximum; for 0.5 and a maximum of 15 this
        // gives (int)7.5 = 7.
        int volume = (int)(mAlarm.Sound.Volume * maxVol);

        startSilentLoop();

        if (savedInstanceState != null) {
            // After a restart the level saved in onSaveInstanceState wins over the stored
            // fraction; mInitVolume is only the default if the key is absent.
            volume = savedInstanceState.getInt(KEY_VOLUME, mInitVolume);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);

        if (mSeekVolume != null) {
            mSeekVolume.setMax(maxVol);
            // setProgress can call onProgressChanged, which writes mVolume and the stream volume
            // itself; both are set again just after, so the end state is the same either way.
            mSeekVolume.setProgress(volume);
            mHandler.sendEmptyMessageDelayed(VOLUME_TRACK, 1000);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        mVolume = volume;
    }

    /**
     * Plays the silent sound in a loop.
     */
    private void startSilentLoop() {
        mPlayer = MediaPlayer.create(SelectRingtoneActivity.this, R.raw.silent);
        mPlayer.setLooping(true);
        mPlayer.start();
    }

    /**
     * Nulling mPlayer makes the next click create a fresh player; the old one is released.
     */
    protected void stopPlay() {
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    protected String getMode() {
        return ConfigData.SoundData.SOUND_RINGTONE;
    }

    protected void onOk() {
        stopPlay();
        int[] poslist = mAdapter.getSelectedPositions();

        if (poslist.length > 0) {
            mAlarm.Sound.Mode = getMode();
            mAlarm.Sound.PathList = new String[poslist.length];
            // The volume is stored back as a fraction; a level of 7 out of 15 is saved as about
            // 0.467, the inverse of the conversion in resume.
            mAlarm.Sound.Volume = (float)mVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            for (int ii = 0; ii < poslist.length; ii++) {
                mAlarm.Sound.PathList[ii] = getUri(poslist[ii]).toString();
            }

            returnOK();
        }
        else {
            // With nothing selected the result is a cancel, not an empty list.
            returnCancel();
        }
    }

    protected void onCancel() {
        stopPlay();
        returnCancel();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());

        mList = (ListView)findViewById(android.R.id.list);
        mList.setOnItemClickListener(this);

        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mSeekVolume = (SeekBar) findViewById(R.id.volume);
        if (mSeekVolume != null) {
            // Dragging by the user and setProgress calls both land here; the stream is written
            // only when the level really changes, and the polling handler sets mVolume before
            // moving the bar, so the two do not echo each other.
            mSeekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                public void onProgressChanged(SeekBar seekBar,  int progress,  boolean fromUser){
                    if (progress != mVolume) {
                            mVolume = progress;
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar){
                }
                public void onStopTrackingTouch(SeekBar seekBar){
                }
            });
        }

        // OK and Cancel are not null-checked, so every layout returned by getActivityLayout must
        // contain both buttons.
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // resume runs last, after the list view and the seek bar listener exist, because initList
        // fills mList and the volume setup drives mSeekVolume.
        resume(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.setPosition(position);

        Uri uri = getUri(position);
        // Any failure, including a URI that cannot be played, is only logged; the row stays
        // selected.
        try {
            // The existing player, usually the silent loop, is reused by resetting it to the new
            // source; a new one is created only after stopPlay has nulled it.
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.setDataSource(this, uri);
                mPlayer.prepare();
            }
            else {
                // MediaPlayer.create returns null when it cannot play the URI; the
                // NullPointerException that follows is caught and logged below.
                mPlayer = MediaPlayer.create(SelectRingtoneActivity.this, uri);
                }
            mPlayer.setVolume(3, 3);
            mPlayer.setLooping(true);
            mPlayer.start();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Can't play uri='" + uri + "\"", t);
        }
    }

    @Override
    protected void onPause() {
        stopPlay();
        // Restores the level the stream had before the picker opened and stops polling, so leaving
        // the screen leaves the volume as it was.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitVolume, 0);
        mHandler.removeMessages(VOLUME_TRACK);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause, the silent loop, the chosen volume and its polling start again.
        if (mPlayer == null) {
            startSilentLoop();
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
            mHandler.sendEmptyMessageDelayed(VOLUME_TRACK, 1000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_VOLUME, mVolume);
    }
}
