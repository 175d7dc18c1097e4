/*
 * Long-running service that shows due alarms and keeps the alarm plan current. Static helpers
 * reach the live instance through sInstance and post work to its handler, or start the service
 * when none exists; onCreate then plans the next alarm and each start runs handleAlarm.
 * handleAlarm opens the alarm dialog and reposts itself every 10 s while running alarms remain. A
 * battery receiver opens the clock display shortly after a charger is plugged in when StartOnPlug
 * is set.
 */
package com.selbelio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selbelio.AlarmDialogActivity;
import com.selbelio.Config;
import com.selbelio.ConfigData;
import com.selbelio.DisplayTimeActivity;

public class AlarmService extends Service {
    static final String TAG = "AlarmService";
	private final static boolean LOG_en = false;
    
	private static AlarmService sInstance = null;

	TelephonyManager mPhone;
    
    public static final int MSG_ALARM = 1;
    public static final int MSG_UPDATE_PLAN = 2;
        
    AlarmReceiver mAlarmReceiver = null;
    BroadcastReceiver mPowerReceiver = null;

    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	    sInstance = this;
	    mAlarmHandler.stopDelayed();
		handleAlarm();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    onStart(intent, startId);
	    // Asks the system to recreate the service and redeliver the last intent if its process is
	    // killed.
	    return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
	    sInstance = null;
	    unregisterReceiver(mPowerReceiver);
		super.onDestroy();
	}
	
	/**
	 * Starts at -1 so the first battery broadcast, which the sticky ACTION_BATTERY_CHANGED
	 * delivers right after registration, counts as a change; the display may then open when the
	 * service starts on a plugged-in device.
	 */
	private int mSavePlugState = -1;
	private final void onPowerChange(Context context, Intent intent) {
		int plugStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean plugChanged = plugStatus != mSavePlugState;
		mSavePlugState = plugStatus;
		if (plugChanged) {
			if(ConfigData.StartOnPlug && plugStatus != 0) { //0=not plugged
				mAlarmHandler.postDelayed(new Runnable() {
					public void run() {
						Intent intent = new Intent(AlarmService.this, DisplayTimeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}, plugStatus==BatteryManager.BATTERY_PLUGGED_USB? 10000: 5000);
			}
		}
    }
    
    public class AlarmHandler extends Handler {
	    AlarmService mService;
    	public AlarmHandler(AlarmService serv) {
    		mService = serv;
    	}
    	
    	private final void stopDelayed() {
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALARM: {
                    mService.handleAlarm();
                    break;
                }
                case MSG_UPDATE_PLAN: {
            	    ConfigData.planNextAlarm(mService);
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        	stopDelayed();
    	}
    }
    /**
     * A Handler built without a looper binds to the thread constructing the service, so messages
     * and the plug runnable run there.
     */
    AlarmHandler mAlarmHandler = new AlarmHandler(this);
	
	@Override
	public void onCreate() {
        super.onCreate();
        Config.init(this);
		mPhone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mAlarmReceiver = new AlarmReceiver();
		mAlarmReceiver.startMinuteTick(this);
		ConfigData.planNextAlarm(this);
		mPowerReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onPowerChange(context, intent);
			}
		};
		registerReceiver(mPowerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));		
	}
	
    public static final void start(Context context, boolean force) {
    	Intent service = new Intent(context, AlarmService.class);
    	// Clearing sInstance lets the check below start a fresh service at once.
    	if(force) {
    		context.stopService(service);
    		sInstance = null;
    	}
    	if(sInstance == null) {
    		context.startService(service);
    	}
    }
	public static final synchronized AlarmService getInstance() {
		if(sInstance == null)
			Log.e(TAG, "getInstance() sInstance is NULL !!!");
		return sInstance;
	}
	
	public static final void startAlarmAsync(Context context) {
		if(sInstance != null) {
	    	Message msg = new Message();
	    	msg.what = MSG_ALARM;
	    	sInstance.mAlarmHandler.sendMessage(msg);
		}
		else { //if no instance start new one
			// The new service's start runs handleAlarm, as MSG_ALARM would.
			start(context, false);
		}
	}

	public static final void updateAlarmPlan(Context context) {
		if(sInstance != null) {
			// Dropping any queued request first keeps at most one plan update pending.
			sInstance.mAlarmHandler.removeMessages(MSG_UPDATE_PLAN);
			sInstance.mAlarmHandler.sendEmptyMessage(MSG_UPDATE_PLAN);
		}
		else { //if no instance start new one
			// Starting the service still re-plans, since onCreate calls planNextAlarm.
			start(context, false);
		}
	}

    //----------------------------
    // Alarm 
    //----------------------------
    protected final void handleAlarm() {
    	// The retry check below runs whether or not the dialog is shown here.
    	if(mPhone.getCallState() == TelephonyManager.CALL_STATE_IDLE) {  // don't bother us while we're talking
    		if(!AlarmDialogActivity.isPlaying()) {
		    	ConfigData.RunningAlarm alarm = ConfigData.getRunningAlarm();
		    	if(alarm != null) {
	    			try {
	    				AlarmDialogActivity.show(this, alarm.Id);
	    			}
	    			catch(Throwable t) {
	    				Log.e(TAG, "AlarmDialogActivity.show ERROR !!!");
	    				t.printStackTrace();
	    				Log.e(TAG, "==================================");
	    			}
		    	}
    		}
    	}
    	//check if other alarms are still here
    	if (ConfigData.countRunningAlarms() > 0) {
    		// Polls every 10 s while any alarm is running; nothing reposts once the count reaches
    		// zero.
    		mAlarmHandler.sendEmptyMessageDelayed(MSG_ALARM, 10000);
    	}
    }
}
