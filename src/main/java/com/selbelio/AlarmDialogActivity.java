/*
 * Shows the alarm alert over the lock screen with a ticking clock and drives one shared alarm
 * sound player. A service calls show, which stops any current sound, prepares a player for the
 * alarm id and starts this activity with the id carried in the intent action. onCreate or
 * onNewIntent then parses that action and starts or silences playback. The player, the id and the
 * live instance are static, so the class-synchronized static methods can reach them from the
 * service and the call listener. Snooze or cancel updates the running alarm, stops the sound and
 * finishes, and an active phone call silences the sound.
 */
package com.selbelio;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Alarm alert: shows the alarm over the lock screen and plays the alarm tone.
 */
public class AlarmDialogActivity extends Activity implements OnClickListener {
    static final String TAG = "AlarmDialogActivity";

	private static final boolean LOGD_en = true;
	private static final boolean LOG_en = false;

	/**
	 * Holds the live instance so the static finishIfCall can reach mPhone. It is cleared on any
	 * click and when this instance is destroyed.
	 */
	private static AlarmDialogActivity sThis = null;
	private static long sAlarmId = 0;
	/**
	 * Null when nothing is prepared or after playback stopped; both the stop callback and playStop
	 * clear it.
	 */
	static AlarmPlayer.Controller sAlarmPlay = null;
	
	private static int MSG_UPDATE = 1;
	
	private long mAlarmId;
	private boolean mSilentAlarm = false;
	
	AlarmTimeView mTimeDisplay;
	TextView mTime, mName;
    Button mCancel, mSnooze;
    DateFormat mDateFormat;
	TelephonyManager mPhone;
  
    
	/**
	 * Each call-state change rechecks the phone state and silences the alarm while a call is not
	 * idle.
	 */
	PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// react on phone event
			super.onCallStateChanged(state, incomingNumber);
			finishIfCall();
		}
	};    
    
    /**
     * Updates the large clock and the date/time line, then reschedules itself just after the next
     * whole second. For example, if msec ends in 250 the delay is 751 ms. The time text gets
     * milliseconds shifted by the zone and DST offsets, so it reflects local wall time.
     */
    Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what == MSG_UPDATE) {
            	Calendar calendar = Calendar.getInstance();
            	mTimeDisplay.updateTime(calendar);
            	long msec = calendar.getTimeInMillis();
            	String s = mDateFormat.format(calendar.getTime()) + ' ' +
            	   	   		Utils.convMsecToHMS(msec + calendar.get(Calendar.DST_OFFSET) 
            	               + calendar.get(Calendar.ZONE_OFFSET), ConfigData.Mode12Hour);
            	mTime.setText(s);
            	sendEmptyMessageDelayed(MSG_UPDATE, 1001 - msec % 1000);
    		}
    		super.handleMessage(msg);
    	}
    };
  
    
    /**
     * Builds the controller for sAlarmId, so that id must be set first. The stop callback clears
     * the shared reference and passes the id to ConfigData.sleepRunnigAlarm, and both a timeout
     * and an explicit stop reach it.
     */
    private static synchronized void createPlayer(Context context) {
    	sAlarmPlay = AlarmPlayer.getController(context, sAlarmId);
    	sAlarmPlay.setOnStopNotification(new AlarmPlayer.StopNotification() {
			@Override
			public void onStop(long alarm_id) {
				Log.d(TAG, "OnStop Alarm " + alarm_id);

				
				sAlarmPlay = null;
				ConfigData.sleepRunnigAlarm(alarm_id);
				System.gc();
			} 
			
			@Override
        	public void onTimeout(long alarm_id) {
        		Log.d(TAG, "Alarm " + alarm_id + " timeout");
        	}			   	
		});
    }
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
    	// Set first so that finishIfCall, called at the end of onCreate, can reach this instance's
    	// mPhone.
    	sThis = this;
    	
        super.onCreate(savedInstanceState);
        Config.init(this);
       
        Window window = getWindow();
        // Dismisses the keyguard, shows over the lock screen, turns the screen on and keeps it on
        // while the alert is up.
        window.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
                | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_TURN_SCREEN_ON
                | LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.alarmdialog);
        mPhone = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        
        int color = 0xFF000000 | ConfigData.DisplayColor;
        
        mTimeDisplay = (AlarmTimeView)findViewById(R.id.time_display);
        mTime = (TextView)findViewById(R.id.time);
        mDateFormat = android.text.format.DateFormat.getDateFormat(this);
        // Starts the clock tick loop immediately; it runs until onDestroy removes the message.
        mHandler.sendEmptyMessage(MSG_UPDATE);
        
        View v = findViewById(R.id.title);
        v.getBackground().setColorFilter(ConfigData.getFilter(0xFF000000 | ConfigData.DisplayColor, 1.0f, 0));
 
        mCancel = (Button)findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
        mSnooze = (Button)findViewById(R.id.snooze);
        mSnooze.setOnClickListener(this);
        mName = (TextView)findViewById(R.id.alarm_name);
        mName.setTextColor(color);
        mPhone.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        // If a call is already in progress, the sound is not started at all.
        if (!finishIfCall()) {
        	restartAlarm(getIntent());
        }
    }
    
    
    @Override
    protected void onDestroy() {
    	// Stops the sound even if the user never pressed a button.
    	playStop();
    	// The clock ticking and the call listener end with the alert.
    	mHandler.removeMessages(MSG_UPDATE);
    	mPhone.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
    	// Clears the static reference only if a newer instance has not replaced it.
    	if (sThis == this) sThis = null;
    	
    	super.onDestroy();
    	
    	System.gc();
    }
    

    @Override
    protected void onNewIntent(Intent intent) {
   	 	super.onNewIntent(intent);

    	// An alert arriving while this activity still exists reuses it with the new intent's alarm
    	// id.
    	restartAlarm(intent);
    }
    
    
    private static final synchronized void startPlay(Context context) {
    	// Normally reuses the controller prepared by show; a new one for sAlarmId is created only
    	// if the previous one was stopped and cleared.
    	if (sAlarmPlay == null) createPlayer(context);
    	sAlarmPlay.start(); 
    }
    
    protected final void restartAlarm(Intent intent) {
    	mAlarmId = -1;
    	String action = intent.getAction();
    	if (action == null) action = "";
    	// The action is "<kind>:<id>": "play:42" gives id 42 and kind play, and "silent:7" gives
    	// id 7 and stops the sound. If the number fails to parse, the id stays -1 and the whole
    	// action string is compared, so it never counts as silent.
    	int pos = action.indexOf(':');
    	if (pos >= 0) {
    		try { 
    			mAlarmId = Long.parseLong(action.substring(pos + 1));
    			action = action.substring(0, pos);
    		}
			catch (Throwable e) {
				Log.e(TAG, "Can't decode action", e);
			}
    	}
    	mSilentAlarm = "silent".equals(action);
    	Log.e("xxx", "restartAlarm("+ mAlarmId + ")");
    	if (LOGD_en) Log.d(TAG, "mAlarmId=" + mAlarmId);
    	ConfigData.RunningAlarm run = ConfigData.findRunningAlarm(mAlarmId);
    	// Shows the running alarm's text, or its numeric id when it is not in the running list.
    	if (run == null) mName.setText(Long.toString(mAlarmId));
    	else mName.setText(run.Text);
    	if (mSilentAlarm) {
    		playStop();
    	}
    	else startPlay(this);
    }

    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    
    public final void onClick(View view) {
    	Log.e("xxx", "onClick("+ mAlarmId + ")");
    	// Cleared first so call-state changes during teardown no longer reach this instance.
    	sThis = null;
    	
    	// Each button stops the sound through its helper. Any other clicked view just finishes,
    	// and onDestroy then stops the sound.
    	if (view == mSnooze) {
    		snoozeAlarm(this, mAlarmId);
        }
    	
        if (view == mCancel) {
        	removeAlarm(mAlarmId);
        }
        
        finish();
    }
    
    
    private static final synchronized void removeAlarm(long alarm_id) {
    	Log.e("xxx", "removeAlarm("+ alarm_id + ")");
    	ConfigData.removeRunnigAlarm(alarm_id);
    	playStop();
	}

    
    private static final synchronized void snoozeAlarm(Context context, long alarm_id) {
    	Log.e("xxx", "snoozeAlarm("+ alarm_id + ")");
    	ConfigData.snoozeRunningAlarm(context, alarm_id, false);
    	playStop();
	}  
    
    
    /**
     * Does nothing when no controller exists, so repeated calls are harmless.
     */
    public static final synchronized void playStop() {
    	if (sAlarmPlay != null) {
    		Log.d(TAG, "playStop() stop plaiying");
    		sAlarmPlay.stop();
    		sAlarmPlay = null;
    	}
	}
    
    
    public static final synchronized boolean isPlaying() {
    	boolean result = sAlarmPlay != null && sAlarmPlay.isPlaying();
    	Log.d(TAG, "isPlaying() return " + result);
		return result;
	}
    

	/**
	 * Entry point from a service. Drops any sound from an earlier alarm, then prepares the new
	 * player before the activity exists so restartAlarm can start it.
	 */
	public static final synchronized void show(Service service, long alarm_id) {
    	Log.e("xxx", "show(" + alarm_id + ")");
    	playStop();
    	sAlarmId = alarm_id;
    	createPlayer(service);
    	showDialog(service, alarm_id);
	}
	
	
	protected static final synchronized void showDialog(Context context, long alarm_id) {
        // Closes system dialogs such as the notification shade so the alert is not hidden behind
        // them.
        Intent cls_intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(cls_intent);
		Intent intent = new Intent(context, AlarmDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the caller may be a service rather than an
        // activity.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        		| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
	   	intent.addFlags(flags);
	   	// the alarm id is passed in the action as "play:<id>"
	   	intent.setAction("play:" + alarm_id); 
	   	context.startActivity(intent);
	}


	/**
	 * Returns true while a call is ringing or active, stopping any sound. Returns false when no
	 * alert instance is live, so after a click or destroy, call events are ignored. It does not
	 * finish the activity itself.
	 */
	protected static final synchronized boolean finishIfCall() {
		boolean result = false;
		
		if (sThis != null) {
			if (sThis.mPhone.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				if (sAlarmPlay != null) {
					Log.d(TAG, "Call finish sAlarmId=" + sAlarmId);
					playStop();
				}
				result = true;
			}
		}

		return result;
	}
}
