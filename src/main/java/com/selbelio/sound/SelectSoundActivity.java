/*
 * Edits the sound part of an alarm on a working copy: source groups choose where sounds come from,
 * and other rows set alarm length, pause, snooze, repeat count, vibration and fade-in. initGroup
 * tags every clickable row, and onClick dispatches on that tag to change the copy directly, open a
 * list dialog, or start a picker activity whose updated alarm arrives in onActivityResult. After
 * dialogs, picker results and clearing the sound, updateSelection recomputes summaries and checks
 * from the copy. OK returns the copy; Cancel just closes.
 */
package com.selbelio.sound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selbelio.ConfigData;
import com.selbelio.R;
import com.selbelio.Utils;

public class SelectSoundActivity extends SoundBaseActivity implements View.OnClickListener {
    /**
     * Indexed like sCtlIds: the picker started for each source group, where null stands for no
     * sound and clears the path list instead.
     */
    private static final Class<?>[] sStartClass = {
        SelectRingtoneActivity.class,
        SelectSongActivity.class,
        SelectSongListActivity.class,
        null,
        SelectResourceSound.class
    };

    private static final int[] sCtlIds = {
        R.id.group_ringtone,
        R.id.group_song,
        R.id.group_song_list,
        R.id.group_no_sound,
        R.id.group_default
    };

    /**
     * Negative tags for the setting rows, so they never clash with source-group tags, which are
     * the non-negative indices into sCtlIds.
     */
    private static final int ALARM_TIME = -1;
    private static final int PAUSE_TIME = -2;
    private static final int SNOOZE_TIME = -3;
    private static final int ALARM_COUNT = -4;
    private static final int VIBRATION   = -5;
    private static final int FADE_IN     = -6;

    private static final int[] sAlarmTimeIds = {
        R.string.time_15_sec,
        R.string.time_1_min,
        R.string.time_2_min,
        R.string.time_5_min,
        R.string.time_10_min,
        R.string.time_15_min,
    };

    /**
     * Seconds, paired by index with sAlarmTimeIds; the chosen value is multiplied by 1000 before
     * it is stored.
     */
    private static final int[] sAlarmTimes = {
        15,
        60,
        120,
        300,
        600,
        900,
    };

    private static final int[] sPauseTimeIds = {
        R.string.time_2_min,
        R.string.time_5_min,
        R.string.time_10_min,
        R.string.time_15_min,
        R.string.time_20_min,
        R.string.time_30_min,
        R.string.time_45_min,
        R.string.time_60_min,
    };

    /**
     * Paired with sPauseTimeIds and shared by the pause and snooze dialogs; the third entry, for
     * example, becomes 600000 ms.
     */
    private static final int[] sPauseTimes = {
        120,
        5 * 60,
        10 * 60,
        15 * 60,
        20 * 60,
        30 * 60,
        45 * 60,
        60 * 60,
    };

    private static final int[] sCountIds = {
        R.string.repeat_1,
        R.string.repeat_2,
        R.string.repeat_5,
        R.string.repeat_10,
        R.string.repeat_15,
        R.string.repeat_20,
    };

    /**
     * Repeat counts paired by index with sCountIds.
     */
    private static final int sCounts[] = {
        1,
        2,
        5,
        10,
        15,
        20,
    };

    private CompoundButton[] mCheckList;
    private CompoundButton mCheckVibration;
    private CompoundButton mCheckFadeIn;

    /**
     * Walks the group recursively and gives every descendant the index as tag plus the listener,
     * so a click anywhere in the row reaches onClick with that row's tag.
     */
    private void initGroup(ViewGroup group, int index, View.OnClickListener listener) {
        int cnt = group.getChildCount();

        for (int ii = 0; ii < cnt; ii++) {
            View child = group.getChildAt(ii);
            if (child instanceof ViewGroup) {
                initGroup((ViewGroup) child, index, listener);
            }

            if (child instanceof CompoundButton) {
                if (index >= 0) {
                    // When a group holds several compound buttons, the last one visited is the one
                    // kept.
                    mCheckList[index] = (CompoundButton) child;
                }
                else switch (index) {
                case VIBRATION:
                    mCheckVibration = (CompoundButton) child;
                    break;
                case FADE_IN:
                    mCheckFadeIn = (CompoundButton) child;
                    break;
                }
            }
            else {
                // Non-checkable children get the list selector so the whole row shows press
                // feedback.
                child.setBackgroundResource(android.R.drawable.list_selector_background);
            }

            child.setTag(new Integer(index));
            child.setOnClickListener(listener);
            child.setClickable(true);
        }
    }

    protected void updateSelection() {
        Resources res = getResources();
        // A null PathList counts as zero sounds.
        int paths = mAlarm.Sound.PathList == null ? 0 : mAlarm.Sound.PathList.length;

        ((TextView)findViewById(R.id.text_alarm_size)).setText(
            Utils.convMsecToHumanTime(res, mAlarm.Sound.AlarmTime)
        );
        ((TextView)findViewById(R.id.text_alarm_pause)).setText(
            Utils.convMsecToHumanTime(res, mAlarm.Sound.AlarmPause)
        );
        ((TextView)findViewById(R.id.text_alarm_snooze)).setText(
            Utils.convMsecToHumanTime(res, mAlarm.Sound.AlarmSnooze)
        );
        ((TextView)findViewById(R.id.text_alarm_count)).setText(
            res.getString(R.string.select_sound_max_alarms_text, mAlarm.Sound.AlarmMaxCount)
        );

        if (paths == 0) {
            // No paths makes the sound silent and resets the mode as well.
            mAlarm.Sound.Type = ConfigData.SoundData.TYPE_SILENT;
            mAlarm.Sound.Mode = ConfigData.SoundData.SOUND_DEFAULT;
        }
        else {
            mAlarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
        }

        mCheckVibration.setChecked(mAlarm.Sound.Vibration != null);
        mCheckFadeIn.setChecked(mAlarm.Sound.AlarmUpVolume);

        // A single android.resource URI, as SelectResourceSound returns, marks the built-in sound;
        // that overrides the mode for the ringtone and song checks.
        boolean isDefault = paths == 1 &&
            mAlarm.Sound.PathList[0].startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + "://")
        ;

        // Each source check is derived from mode and path count: one melody path checks the song
        // group, for example, while three check the song list group.
        for (int ii = 0; ii < mCheckList.length; ii++) {
            switch (sCtlIds[ii]) {
            case R.id.group_ringtone:
            mCheckList[ii].setChecked(!isDefault &&
                ConfigData.SoundData.SOUND_RINGTONE.equals(mAlarm.Sound.Mode));
            break;

            case R.id.group_default:
            mCheckList[ii].setChecked(isDefault);
            break;

            case R.id.group_song:
            mCheckList[ii].setChecked(!isDefault &&
                ConfigData.SoundData.SOUND_MELODY.equals(mAlarm.Sound.Mode) && paths == 1);
            break;

            case R.id.group_song_list:
            mCheckList[ii].setChecked(!isDefault &&
                ConfigData.SoundData.SOUND_MELODY.equals(mAlarm.Sound.Mode) && paths > 1);
            break;

            case R.id.group_no_sound:
            mCheckList[ii].setChecked(paths == 0);
            break;
            }
        }
    }

    private void init() {
        // Must run after setContentView, since every group is found by id; because of the copy,
        // edits reach the caller only through returnOK.
        mAlarm.Sound = (ConfigData.SoundData) mAlarm.Sound.getSound().cloneNoThrow(); // clone object to prevent shared data.

        mCheckList = new CompoundButton[sCtlIds.length];
        for (int ii = 0; ii < sCtlIds.length; ii++) {
            ViewGroup group = (ViewGroup)findViewById(sCtlIds[ii]);
            initGroup(group, ii, this);
        }

        initGroup((ViewGroup) findViewById(R.id.group_alarm_size),   ALARM_TIME, this);
        initGroup((ViewGroup) findViewById(R.id.group_alarm_snooze), SNOOZE_TIME, this);
        initGroup((ViewGroup) findViewById(R.id.group_alarm_pause), PAUSE_TIME, this);
        initGroup((ViewGroup) findViewById(R.id.group_alarm_count), ALARM_COUNT, this);
        initGroup((ViewGroup) findViewById(R.id.group_vibration), VIBRATION, this);
        initGroup((ViewGroup) findViewById(R.id.group_fadein), FADE_IN, this);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK calls returnOK; Cancel finishes without it.
                returnOK();
                finish();
            }
        });

        updateSelection();
    }

    /**
     * Shows a titled tap-to-choose list built from string ids; the listener gets the tapped index,
     * which callers use to index the matching value array.
     */
    protected void showListDialog(int[] itemids, int titleid, DialogInterface.OnClickListener listener) {
        Resources res = getResources();
        String[] items = new String[itemids.length];
        for (int ii = 0; ii < itemids.length; ii++) {
            items[ii] = res.getString(itemids[ii]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(titleid));
        builder.setItems(items, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Only views tagged by initGroup have this listener, so the tag is never null here; it is
        // unboxed for the switch.
        Integer id = (Integer)v.getTag();

        switch (id) {
        case VIBRATION:
            // A click on the row rather than on the checkbox toggles the checkbox by hand; the
            // checkbox toggles itself when clicked directly.
            if (v != mCheckVibration) {
                mCheckVibration.setChecked(!mCheckVibration.isChecked());
            }

            // Vibration is cleared first; turning it on opens the vibration picker, whose result
            // replaces the alarm in onActivityResult.
            mAlarm.Sound.Vibration = null;
            if (mCheckVibration.isChecked()) {
                start(this, SelectVibrationActivity.class, mAlarm);
            }
        break;

        case FADE_IN:
            if (v != mCheckFadeIn) {
                mCheckFadeIn.setChecked(!mCheckFadeIn.isChecked());
            }
            mAlarm.Sound.AlarmUpVolume = mCheckFadeIn.isChecked();
        break;

        case ALARM_COUNT:
            showListDialog(sCountIds, R.string.caption_repeat_count, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mAlarm.Sound.AlarmMaxCount = sCounts[item];
                    updateSelection();
                }
            });
        break;

        case PAUSE_TIME:
            showListDialog(sPauseTimeIds, R.string.caption_pause_time, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The tapped index picks seconds from sPauseTimes; index 1 stores 5 * 60 *
                    // 1000 = 300000 ms.
                    mAlarm.Sound.AlarmPause = sPauseTimes[item] * 1000;
                    updateSelection();
                }
            });
        break;

        case SNOOZE_TIME:
            showListDialog(sPauseTimeIds, R.string.caption_snooze_time, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mAlarm.Sound.AlarmSnooze = sPauseTimes[item] * 1000;
                    updateSelection();
                }
            });
        break;

        case ALARM_TIME:
            showListDialog(sAlarmTimeIds, R.string.caption_alarm_time, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mAlarm.Sound.AlarmTime = sAlarmTimes[item] * 1000;
                    updateSelection();
                }
            });
        break;

        default:
            for (int ii = 0; ii < mCheckList.length; ii++) {
                // Checks only the tapped group for now; updateSelection later recomputes the
                // checks from the data, which undoes this if the picker is cancelled.
                mCheckList[ii].setChecked(ii == id);
            }

            if (sStartClass[id] != null) {
                start(this, sStartClass[id], mAlarm);
            }
            else {
                // The no-sound group clears the paths, which updateSelection turns into the silent
                // type.
                mAlarm.Sound.PathList = null;
                updateSelection();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_sound_activity);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel replaces the whole working alarm with the one the picker
        // returned under ALARM_KEY.
        if (resultCode != Activity.RESULT_CANCELED) {
            mAlarm = ConfigData.AlarmData.create(data, ALARM_KEY);
        }
        updateSelection();
    }
}
