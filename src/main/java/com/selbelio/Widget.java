/*
 * Keeps a sorted static list of placed widget ids and drives a once-a-minute refresh of each
 * widget, which shows the current time, the long date and a planned alarm time. Host callbacks add
 * ids on update and remove them on delete. Each change to the id list cancels the repeating alarm
 * and arms it again, so the pending broadcast carries the new ids. Enabling or disabling clears
 * the list and cancels the alarm. The id-list methods are static synchronized and share one class
 * lock.
 */
package com.selbelio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.selbelio.service.AlarmService;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class Widget extends AppWidgetProvider {
	private static final String TAG = "Widget";
	private static final boolean LOG_en = false;
	private static final boolean LOGD_en = true;
	
	/**
	 * Kept in ascending order so isInIds can use binary search; additions and removals install a
	 * new array.
	 */
	private static int [] sIds = {};
	
	/**
	 * Fixed request code; with the fixed data URI below, every call refers to the same pending
	 * broadcast, so cancel removes the alarm set earlier and FLAG_UPDATE_CURRENT swaps in the
	 * current id list.
	 */
	private static final int PENDING_ID = 284324247;
	/**
	 * Built on the first onUpdate of this provider instance and reused for every id in the loop.
	 */
	RemoteViews 	mRemoteView = null;
	DateFormat 		mDateFormat = null;
	
	public static final String URI_SCHEME = "clock_widget";
	
	/**
	 * Stops the minute refresh when start is false or no ids are tracked; otherwise broadcasts one
	 * update now and schedules repeats.
	 */
	protected static final synchronized void timeUpdate (Context ctx, 
	                                      boolean start) {
		Intent update = new Intent();
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sIds); 
		
		// The data URI takes part in intent matching, so a constant path keeps cancel and schedule
		// pointing at one pending intent.
		Uri data = Uri
				.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"),
						"4567");
		update.setData(data);
		
		PendingIntent newPending = PendingIntent.getBroadcast(
				ctx, PENDING_ID, update,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarms = 
			(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		if (!start || sIds.length <= 0)
			alarms.cancel(newPending);
		else {
			long t = System.currentTimeMillis();
			// Immediate refresh, so widgets show the time without waiting up to a minute for the
			// first alarm.
			ctx.sendBroadcast(update);
			// align the first update to the next full minute
			t += 60000 - t % 60000;
			// Example: t = 125000 ms gives 125000 % 60000 = 5000, so the first alarm is set for
			// 180000, then repeats every 60000 ms; RTC alarms do not wake a sleeping device.
			alarms.setRepeating(
					AlarmManager.RTC, 
					t, 60 * 1000, 
					newPending);
		}
	}
	
	
	/**
	 * Relies on sIds being sorted; a negative search result means the id is absent.
	 */
	protected static synchronized boolean  isInIds (int id) {
	  	return Arrays.binarySearch (sIds, id) >= 0;
	}

	protected static synchronized void addId (Context ctx, int id) {
		if (LOGD_en) Log.d (TAG, "addId id="+id);
		
		int [] newids = new int [sIds.length+1];
		
		if (sIds.length > 0)
			System.arraycopy (sIds, 0, newids, 0, sIds.length);
		newids [sIds.length] = id;
		
		// Restores the order that binary search needs.
		Arrays.sort(newids);
		
		// Cancel, swap, re-arm: the restart builds a fresh intent whose extras hold the new array
		// and also sends an immediate refresh.
		timeUpdate(ctx, false);
		sIds = newids;
		timeUpdate(ctx, true);
	}

	protected final synchronized static void deleteIds (Context ctx, int[] appWidgetIds) {
		int cnt = 0;
		for (int id : appWidgetIds) {
			if (LOGD_en) Log.d (TAG, "delete id="+id);
			
			if (sIds.length > 0) {
				int i = Arrays.binarySearch(sIds, id);
				if (i >= 0) {
					cnt++;
					// Shifts the tail left over the found id; the array keeps its length, so the
					// last slot repeats. Example: {3,5,9} deleting 5 gives {3,9,9} with cnt 1.
					if (i+1<sIds.length)
						System.arraycopy(sIds, i+1, sIds, i, sIds.length-i-1);
				}
			}
		}
		
		if (cnt > 0) {
			// Keeps the first length minus cnt entries; in the example that yields {3,9}.
			int [] newarr = new int[sIds.length-cnt];
        	System.arraycopy(sIds, 0, newarr, 0, newarr.length);
        
        	Arrays.sort(newarr);
        
        	timeUpdate(ctx, false);
        	sIds = newarr;
        	timeUpdate(ctx, true);
		}
	}
	
	@Override
	public void onUpdate(Context ctx, AppWidgetManager awm, int[] appWidgetIds) {

		// Starts AlarmService when Config reports it is not initialized, before ConfigData is read
		// below.
		if (!Config.isInitialized())
			AlarmService.start(ctx, false);
		
		for (int id : appWidgetIds) {
			if (LOG_en)
				Log.d (TAG, "onUpdate id="+id);
		
			// Ids the host reports but not yet tracked are added, which also re-arms the minute
			// alarm.
			if (!isInIds (id))
				addId (ctx, id);

			// Build the widget update for today
			if (mRemoteView == null) {
				mRemoteView = new RemoteViews(ctx.getPackageName(), R.layout.widget);
				
				// The alarm, date and time texts and the whole layout open TrapDisplayActivity on
				// tap.
				Intent tapIntent = new Intent(ctx, TrapDisplayActivity.class);
				PendingIntent moreInfo = PendingIntent.getActivity(ctx, 0, tapIntent, 0);
				
				mRemoteView.setOnClickPendingIntent(R.id.text_alarm, moreInfo);
				mRemoteView.setOnClickPendingIntent(R.id.text_date, moreInfo);
				mRemoteView.setOnClickPendingIntent(R.id.text_time, moreInfo);
				mRemoteView.setOnClickPendingIntent(R.id.widget_layout, moreInfo);
			}
			
			final Calendar c = Calendar.getInstance();
		
			mRemoteView.setTextViewText(R.id.text_time, Utils.convTimeToString(c.get(Calendar.HOUR_OF_DAY), 
																	 		   c.get(Calendar.MINUTE),
																	 		   ConfigData.Mode12Hour));
			
			if (mDateFormat == null) 
				mDateFormat = android.text.format.DateFormat.getLongDateFormat(ctx);
		
			mRemoteView.setTextViewText(R.id.text_date, mDateFormat.format(c.getTime()));
			
			// A negative hour means no planned alarm, shown as a placeholder.
			if (ConfigData.PlanAlarm_Hour >= 0)
				mRemoteView.setTextViewText(R.id.text_alarm, Utils.convTimeToString(ConfigData.PlanAlarm_Hour, 
																			    ConfigData.PlanAlarm_Minute,
																			    ConfigData.Mode12Hour));
			else
				mRemoteView.setTextViewText(R.id.text_alarm, "--.--");
		
			awm.updateAppWidget(id, mRemoteView);
		}
		
		super.onUpdate(ctx, awm, appWidgetIds);
	}

	@Override
	public void onDeleted(Context ctx, int[] appWidgetIds) {
		if (LOG_en) Log.d (TAG, "onDeleted");
		
		deleteIds (ctx, appWidgetIds);
		
		super.onDeleted(ctx, appWidgetIds);
	}

	@Override
	public void onEnabled(Context ctx) {
		if (LOG_en) Log.d (TAG, "onEnabled");
		AlarmService.start(ctx, false);
		// Clears any leftover alarm and id list so tracking starts empty; ids return through
		// onUpdate.
		timeUpdate(ctx, false);
		sIds = new int[]{};
		
		super.onEnabled(ctx);
	}

	@Override
	public void onDisabled(Context ctx) {
		if (LOG_en) Log.d (TAG, "onDisabled");
		timeUpdate(ctx, false);
		sIds = new int[]{};
		
		super.onDisabled(ctx);
	}
}
