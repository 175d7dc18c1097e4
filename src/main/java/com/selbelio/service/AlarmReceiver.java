/*
 * Schedules, cancels and receives the repeating wake-up broadcast that drives alarm processing.
 * startAlarmWait stores the target weekday, hour and minute as extras, and onReceive passes them
 * to ConfigData after initializing it.
 */
package com.selbelio.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selbelio.ConfigData;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    static final String TAG = "AlarmReceiver";
	private final static boolean LOG_en = false;
	private final static boolean LOGD_en = true;

	private final static int PENDING_ID = 284324243;
	
    Calendar mLastProcess = null;
    
    /**
     * The system creates manifest-declared receivers through a public no-argument constructor.
     */
    public AlarmReceiver()
    {
    }

    public void startMinuteTick(Context context)
    {
    }

    public static void stopAlarmWait(Context context) {
		if(LOGD_en) Log.d(TAG, "stop alarm wait");
		// PendingIntent matching ignores extras, so this bare intent with the same request code
		// finds the one set by startAlarmWait.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), PENDING_ID, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    am.cancel(pendingIntent);
    }
    
    public static void startAlarmWait(Context context, Calendar nextTime) {
		// Calendar.MONTH is zero-based, so January logs as 0; delta is in milliseconds.
		if(LOGD_en) Log.d(TAG, "plan alarm "+nextTime.get(Calendar.DAY_OF_MONTH)+"."+nextTime.get(Calendar.MONTH)+" "+nextTime.get(Calendar.HOUR_OF_DAY)+":"+nextTime.get(Calendar.MINUTE)
					+" delta="+(nextTime.getTimeInMillis()-Calendar.getInstance().getTimeInMillis()));
	    Intent intent = new Intent(context, AlarmReceiver.class);
	    intent.putExtra("day", nextTime.get(Calendar.DAY_OF_WEEK));
	    intent.putExtra("hour", nextTime.get(Calendar.HOUR_OF_DAY));
	    intent.putExtra("minute", nextTime.get(Calendar.MINUTE));
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), PENDING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // Cancelling first and FLAG_UPDATE_CURRENT leave one pending alarm that carries the new
	    // extras.
	    am.cancel(pendingIntent);
		// Fires every 30 s from nextTime until cancelled or replaced, each time with the same day,
		// hour and minute.
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextTime.getTimeInMillis(), 30000, pendingIntent);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 marks a missing extra.
		int day = intent.getIntExtra("day", -1);
		int hour = intent.getIntExtra("hour", -1);
		int minute = intent.getIntExtra("minute", -1);
		ConfigData.init(context);
		ConfigData.processAlarms(context, day, hour, minute);
	}
}
