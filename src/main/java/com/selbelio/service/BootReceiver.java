/*
 * On receipt, cancels any pending repeating alarm wait, then asks AlarmService to rebuild the
 * alarm plan, which starts the service when no instance is running.
 */
package com.selbelio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private final static boolean LOGD_en = true;
	private final static boolean LOG_en = false;
	static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(LOGD_en) Log.i(TAG, BootReceiver.class.getPackage().getName() + " BOOT COMPLETED");
        AlarmReceiver.stopAlarmWait(context);
        AlarmService.updateAlarmPlan(context);
	}
}
