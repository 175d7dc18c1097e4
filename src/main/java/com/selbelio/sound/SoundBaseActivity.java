/*
 * Runs the shared alarm-sound editing flow for subclass screens. It rebuilds the alarm from saved
 * state or the launching intent, then hands the edited alarm back with result code 1 or with a
 * cancel. An intent whose data starts with "edit:" selects one of the four global default sounds
 * to edit instead of the alarm passed as an extra. In that mode, returnOK writes the sound back
 * into the matching global and posts a configuration write. Subclasses call returnOK or
 * returnCancel to leave, and start launches a subclass for a result.
 */
package com.selbelio.sound;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selbelio.ConfigData;

public class SoundBaseActivity extends Activity {

    protected static final String TAG = "SoundBaseActivity";
    
    protected ConfigData.AlarmData mAlarm;
    
    public static final String ALARM_KEY = "alarm";
    private static final String MODE_KEY = "mode";
    
    /**
     * The default of data means returnOK only returns the alarm to the caller, unless restore
     * picks another mode.
     */
    eEditMode mEditMode =  eEditMode.data;

    
    /**
     * Saved state (alarm and edit mode) wins over the launching intent. The intent is read only
     * when there is no saved alarm.
     */
    protected void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mAlarm = ConfigData.AlarmData.create(savedInstanceState, ALARM_KEY);
            mEditMode = (eEditMode) savedInstanceState.getSerializable(MODE_KEY);
        }
        if (mAlarm == null) {
            Intent intent = getIntent();
            String str = "";
            Uri data = intent.getData();
            if (data != null) {
                // Without intent data the string stays empty, so the edit branch is skipped and
                // the alarm is read from the intent extra.
                str = intent.getData().toString();
            }
            
            // "edit:<name>" edits one of the global default alarm sounds
            if(str.startsWith(EDIT_DATA)) {
                mAlarm = new ConfigData.AlarmData();
                // For example, "edit:night" leaves "night" here. An unmatched name keeps the
                // freshly constructed alarm and does not change the mode.
                str = str.substring(EDIT_DATA.length());
                if(str.equals("normal")) {
                	// The sound comes from cloneNoThrow rather than the global object itself; the
                	// global field is reassigned only in returnOK.
                	mAlarm.Sound = (ConfigData.SoundData)ConfigData.NormalAlarm.cloneNoThrow();
                	mEditMode = eEditMode.normal;
                } else if(str.equals("night")) {
                	mAlarm.Sound = (ConfigData.SoundData)ConfigData.NightAlarm.cloneNoThrow();
                	mEditMode = eEditMode.night;
                } else if(str.equals("loudest")) {
                	mAlarm.Sound = (ConfigData.SoundData)ConfigData.LoudestAlarm.cloneNoThrow();
                	mEditMode = eEditMode.loudest;
                } else if(str.equals("vibration")) {
                	mAlarm.Sound = (ConfigData.SoundData)ConfigData.VibrationAlarm.cloneNoThrow();
                	mEditMode = eEditMode.vibration;
                }
                
            } else {
                mAlarm = ConfigData.AlarmData.create(intent, ALARM_KEY);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onCreate and onRestoreInstanceState call restore, so each must tolerate the other
        // having already run.
        restore(savedInstanceState);
    }
    
    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restore(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the alarm and the edit mode lets restore rebuild them after recreation instead of
        // rereading the intent.
        mAlarm.put(outState, ALARM_KEY);
        outState.putSerializable(MODE_KEY, mEditMode);
        // The result is reset to canceled whenever state is saved, so finishing later without
        // returnOK reports a cancel.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is -1 and RESULT_CANCELED is 0, so only positive codes, such as the 1 set by
        // returnOK, replace the alarm.
        if (resultCode > 0) {
            mAlarm = ConfigData.AlarmData.create(data, ALARM_KEY);
        }
    }

    private static final String EDIT_DATA = "edit:";
    
    protected void returnOK() {
    	// The finally block closes the screen even if writing the result or the configuration
    	// throws.
    	try {
	        Intent intent = new Intent();
	        // The sound is marked as a user sound before the alarm is put into the intent, so the
	        // caller receives that type.
	        mAlarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
	        mAlarm.put(intent, ALARM_KEY);
	        setResult(1, intent);
	        
	        // In data mode the alarm only goes back to the caller; the global defaults stay
	        // unchanged. An edited global default is saved with the configuration.
	        switch(mEditMode) {
	        case normal:
	        	ConfigData.NormalAlarm = mAlarm.Sound;
	        	break;
	        case night:
	        	ConfigData.NightAlarm = mAlarm.Sound;
	        	break;
	        case loudest:
	        	ConfigData.LoudestAlarm = mAlarm.Sound;
	        	break;
	        case vibration:
	        	ConfigData.VibrationAlarm = mAlarm.Sound;
	        	break;
	        default:
	        	break;
	        } 
	        if (mEditMode != eEditMode.data)
	        	ConfigData.postWriteConfig();
    	} finally {
    		finish();
    	}
    }

    protected void returnCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    
    public static void start(Activity activity, Class<?> startClass, ConfigData.AlarmData alarm) {
        Intent intent = new Intent(activity, startClass);
        alarm.put(intent, ALARM_KEY);
        // Request code 0 is used. The launched screen answers with result code 1 through returnOK,
        // which onActivityResult here accepts.
        activity.startActivityForResult(intent, 0);
    }
    
    private enum eEditMode {
    	data,
    	normal,
    	night,
    	loudest,
    	vibration
    }
    
}
