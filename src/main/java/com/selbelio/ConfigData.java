/*
 * Keeps the alarm clock's whole state in static fields shared across the app: display and screen
 * settings, the list of configured alarms, the alarms now ringing, and the sound presets they can
 * refer to. init or readConfig loads the binary config file, falling back to defaultConfig; each
 * later change calls postWriteConfig, which saves through writeConfig on a background thread.
 * processAlarms, called with the current day and time, turns due alarms into RunningAlarm entries
 * with notifications; the snooze, sleep and remove methods then advance or drop them. getNextAlarm
 * and planNextAlarm compute the next alarm time and arm or cancel AlarmReceiver. A few colour
 * filter helpers for drawing sit alongside.
 */
package com.selbelio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import com.selbelio.persistent.PersistentInput;
import com.selbelio.persistent.PersistentInputBuffer;
import com.selbelio.persistent.PersistentInputFile;
import com.selbelio.persistent.PersistentOutput;
import com.selbelio.persistent.PersistentOutputBuffer;
import com.selbelio.persistent.PersistentOutputFile;
import com.selbelio.service.AlarmReceiver;
import com.selbelio.service.AlarmService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class ConfigData  {
	final static String TAG = "ConfigData";
	private static final boolean LOGD_en = true;
	private static final boolean LOG_en = false;
	
	
	public static final int CHARGE_SCREEN_OFF = 0;
	public static final int CHARGE_SCREEN_ON = 1;
	public static final int CHARGE_SCREEN_SCREEN_SAVER_S = 2;
	public static final int CHARGE_SCREEN_SCREEN_SAVER_M = 3;
	public static final int CHARGE_SCREEN_SCREEN_SAVER_L = 4;
	
	public static final int PORTRAIT_MONTH = 0;
	public static final int PORTRAIT_NO_MONTH = 1;
	public static final int PORTRAIT_VERTICAL = 2;
	
	public static final int ScreenOnTime_System = -1; 
	
	/**
	 * The file starts with MAGIC and ends with its bitwise complement (MAGIC ^ -1); readConfig
	 * checks both, so a file that was cut short or is out of step is rejected.
	 */
	private static final int MAGIC = 0x5D333EE3;
	/**
	 * Files with a higher version are refused; lower versions are read, with defaults for fields
	 * they lack.
	 */
	private static final int VERSION = 5;	
	
	/**
	 * Configured alarms, guarded by the class lock held by the synchronized methods; readConfig
	 * and defaultConfig replace the list rather than clear it.
	 */
	private static ArrayList<AlarmData> mAlarms = new ArrayList<AlarmData>();
	/**
	 * Alarms now ringing or waiting to ring again, matched to configured alarms by Id.
	 */
	private static ArrayList<RunningAlarm> mRun = new ArrayList<RunningAlarm>();
	
	public static SoundData NormalAlarm;
	public static SoundData LoudestAlarm;
	public static SoundData NightAlarm;
	public static SoundData SilentAlarm;
	public static SoundData VibrationAlarm;
	
	private static float sScreenBrightness = 0.5f; // 0-1
	private static final float DEFAULT_BRIGHTNESS = 0.5f;

	public static boolean ShowSeconds = false;
	private static boolean sSystem12Hour = false; 
	/**
	 * This is false when the class loads; it only picks up the system setting found by init
	 * through defaultConfig, or from the saved file.
	 */
	public static boolean Mode12Hour = sSystem12Hour;
	public static boolean SetFlightMode = false;
	public static boolean AMOLEDoptim = false;
	public static boolean AMOLEDquestion = true;
	public static boolean BacklightDimming = true;

	public static int ScreenOnTime = 10*60*1000; // default 10 min
	public static boolean StartOnPlug = false;
	public static boolean ShowBattery = true;
	public static boolean ShowSun = true;
	public static int PortraitMode = 0;
	public static int ScreenOnIfCharge = CHARGE_SCREEN_ON;
	
	private static final int DEFAULT_DISPLAY_COLOR = 0xff0080ff;
	public static int DisplayColor = DEFAULT_DISPLAY_COLOR;
	
	/**
	 * Stays null until readConfig runs; init uses it as the loaded marker, and writeConfig needs
	 * it set.
	 */
	private static String sConfPath = null;
	
	/**
	 * Set by planNextAlarm to the time of the next planned alarm, or both -1 when none is active.
	 */
	public static int PlanAlarm_Hour = -1;
	public static int PlanAlarm_Minute = -1;
	
	/**
	 * Any failure while asking for the system clock format is treated as 24-hour. The config is
	 * read only on the first call, because readConfig sets sConfPath.
	 */
	public static void init(Context context) {
		try {
			sSystem12Hour = DateFormat.is24HourFormat(context)==false;
		} catch (Throwable e) {
			Log.e(TAG, "Error while DateFormat.is24HourFormat", e);
			sSystem12Hour = false;
		}
		if (sConfPath == null) {
			readConfig(context);
		}
	}
	
	private static final String getConfName(Context context) {
		// The file lives in the app's private files directory.
		return context.getFileStreamPath("data.cfg").getAbsolutePath();
	}
	
	private static Thread mPostWriteThread = null;
	private static boolean mPostWriteFlag = false;

	/**
	 * Set by every postWriteConfig and readConfig and cleared by getChangedAlarms(true), so a
	 * reader can tell whether the alarms changed since it last looked.
	 */
	private static boolean sAlarmsChanged = true;

	/**
	 * Each RGB channel is scaled by its share of color times mult. Bits 8-15 of add are added to
	 * red and green, and bits 0-7 to blue. Alpha becomes the average of the three source channels.
	 * For example, color 0xff0080ff with mult 1 gives r=0, g=128/255≈0.502 and b=1.
	 */
	public static ColorFilter getFilter(int color, float mult, int add) {
		final float r = (float)((color >> 16) & 0xFF) * mult / 255f;
		final float g = (float)((color >>  8) & 0xFF) * mult / 255f;
		final float b = (float)((color >>  0) & 0xFF) * mult / 255f;
		
		final float add_g = (add >> 8) & 0xff, add_rb =  add & 0xff;
		
		return new ColorMatrixColorFilter(new float[]
		{ 
			r,0,  0,  0, add_g,
			0,g,  0,  0, add_g,
			0,0,  b,  0, add_rb,
			0.333333f, 0.333333f, 0.333333f, 0.0f, 0
		});
	}
	
	/**
	 * The multiplier is half of each channel and the offset is one sixteenth of it. For
	 * 0xff0080ff: (x>>1)&0x7f7f7f = 0x00407f and (x>>4)&0x0f0f0f = 0x00080f, so green becomes
	 * g*0x40/255+8 and blue becomes b*0x7f/255+15. Masking per byte stops bits from one channel
	 * spilling into the next.
	 */
	public static ColorFilter getBackgroundFilter(int bgcolor) {
		return new LightingColorFilter(
			(((bgcolor >> 1) & 0x7f7f7f)), // mul
			((bgcolor >> 4) & 0xf0f0f));// add
	}
	
	/**
	 * Saturation and value are scaled in HSV space and capped at 1; hue is kept.
	 */
	public static int changeColorSV(int color, float multsat, float multvalue) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[1] = Math.min(hsv[1] * multsat, 1.0f);
		hsv[2] = Math.min(hsv[2] * multvalue, 1.0f);
		return Color.HSVToColor(hsv);
	}	

	/**
	 * Write config to file; increment VERSION when the format changes.
	 */
	public static final synchronized void writeConfig() {
		// The file is closed on leaving the block, also when a write fails.
		try (PersistentOutput file = new PersistentOutputFile(sConfPath)) {
			// The write order below must match readConfig field by field. SilentAlarm is not part
			// of the file.
			file.writeInt(MAGIC);
			file.writeInt(VERSION);
			int i, cnt;
			cnt = mAlarms.size();
			// readConfig rejects counts above 255.
			file.writeInt(cnt);
			for (i=0; i<cnt; i++) {
				AlarmData ad;
				ad = mAlarms.get(i);
				ad.write(file);
			}
			NormalAlarm.write(file);
			LoudestAlarm.write(file);
			NightAlarm.write(file);
			VibrationAlarm.write(file);
			file.writeInt(Mode12Hour ? 1 : 0);
			file.writeFloat(sScreenBrightness);
			file.writeInt(DisplayColor);
			file.writeInt(SetFlightMode ? 1 : 0);
			file.writeInt(ScreenOnTime);
			file.writeInt(ScreenOnIfCharge);
			file.writeInt(StartOnPlug ? 1 : 0);
			file.writeBoolean(AMOLEDoptim);
			file.writeBoolean(AMOLEDquestion);
			file.writeBoolean(BacklightDimming);
			file.writeBoolean(ShowBattery);
			file.writeBoolean(ShowSun);
			file.writeBoolean(ShowSeconds);
			file.writeInt(PortraitMode);

			// If a write fails, the exception is only printed; a file left incomplete fails
			// readConfig's checks, and defaults are used.
			file.writeInt(MAGIC ^ -1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write config after 1 second.
	 */
	public static final synchronized void postWriteConfig() {
		// Each call clears the flag, so the thread sleeps another second. The write happens 1 to 2
		// seconds after the last call in a burst, and only one thread is started for the whole
		// burst.
		mPostWriteFlag = false;
		sAlarmsChanged = true;
		if (mPostWriteThread==null) {
			mPostWriteFlag = false;
			mPostWriteThread = new Thread(new Runnable() { public void run() {				
				for (;;) {
					if (mPostWriteFlag) break;
					try {
						mPostWriteFlag = true;
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
				// The field is cleared before writing, so a call that arrives during the write
				// starts a new thread.
				mPostWriteThread = null;
				writeConfig();
			}});
			mPostWriteThread.start();
		}
	}	
	


	public static final synchronized boolean readConfig(Context context) {
		boolean result = false;
		PersistentInput file = null;
		sAlarmsChanged = true;
		try {
			// Defaults are applied first so that fields an older file version lacks keep sensible
			// values. sConfPath is set even when reading fails, so a later writeConfig still has a
			// path.
			defaultConfig(context);
			sConfPath = getConfName(context);
			file = new PersistentInputFile(sConfPath);
			
			int i, cnt, tver;
			if (file.readInt() != MAGIC) throw new IOException(); // check magic number
			tver = file.readInt(); // version
			if (VERSION < tver) throw new IOException();
			cnt = file.readInt();
			// Any bit above the low 8 rejects the count, so at most 255 alarms are read.
			if ((cnt & (~0xFF))!=0) throw new IOException();
			mAlarms = new ArrayList<AlarmData>();
			for (i=0; i<cnt; i++) {
				AlarmData ad;
				ad = new AlarmData();
				ad.read(tver, file);
				mAlarms.add(ad);
			}
			// The presets are rebuilt before being read, so SilentAlarm keeps its defaults.
			defaultAlarms(context);
			NormalAlarm.read(file);
			// Presets are marked TYPE_USER so SoundData.write stores their full settings rather
			// than only a type name.
			NormalAlarm.Type = SoundData.TYPE_USER;
			LoudestAlarm.read(file);
			LoudestAlarm.Type = SoundData.TYPE_USER;
			NightAlarm.read(file);
			NightAlarm.Type = SoundData.TYPE_USER;
			VibrationAlarm.read(file);
			VibrationAlarm.Type = SoundData.TYPE_USER;
			

			
			Mode12Hour = file.readInt() != 0;
			sScreenBrightness = file.readFloat();
			DisplayColor = file.readInt();

			SetFlightMode = file.readInt() != 0;
			ScreenOnTime = file.readInt();
			if (tver < 2) {
				// Version 1 stored a single on/off flag for the charging screen.
				ScreenOnIfCharge = file.readBoolean() ? CHARGE_SCREEN_ON : CHARGE_SCREEN_OFF;
				StartOnPlug = false;
				AMOLEDoptim = false;
			} else {
				int chargeScreenMode = file.readInt();
				// An unknown stored mode falls back to CHARGE_SCREEN_ON.
				ScreenOnIfCharge = CHARGE_SCREEN_ON;
				switch (chargeScreenMode) {
				case CHARGE_SCREEN_OFF:
				case CHARGE_SCREEN_ON:
				case CHARGE_SCREEN_SCREEN_SAVER_S:
				case CHARGE_SCREEN_SCREEN_SAVER_M:
				case CHARGE_SCREEN_SCREEN_SAVER_L:
					ScreenOnIfCharge = chargeScreenMode;
					break;
				}
				
				StartOnPlug = file.readInt() != 0;
				AMOLEDoptim = file.readBoolean();
				AMOLEDquestion = file.readBoolean();
				BacklightDimming = file.readBoolean();
			}
			
			if (tver < 3) {
				ShowBattery = true;
				ShowSun = true;
				ShowSeconds = false;
			} else {
				ShowBattery = file.readBoolean();
				ShowSun = file.readBoolean();
				ShowSeconds = file.readBoolean();
			}
			if (tver < 4) {
				// Before version 4 the value read above is not used; the question is asked again.
				AMOLEDquestion = true;
			}
			PortraitMode = tver >= 5 ? file.readInt() : PORTRAIT_MONTH;
			
			if (file.readInt() != (MAGIC ^ -1)) throw new IOException();
			
			file.close();
			file = null;
			result = true;
		} catch (Throwable e) {
			Log.e(TAG, "Can't read config", e);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Throwable e) {
					Log.e(TAG, "Can't close config file", e);
				}
			}
		}
		// Any failure, including a bad magic, a newer version or a missing trailer, resets
		// everything, so the state is never left half loaded.
		if (!result) defaultConfig(context);
		return result;
	}
	
	private static final void defaultAlarms(Context context) {
		NormalAlarm = new SoundData(context);
		NormalAlarm.Volume = 0.8f;
		NormalAlarm.AlarmUpVolume = true;

		LoudestAlarm = new SoundData(context);
		LoudestAlarm.Volume = 1f;
		LoudestAlarm.Vibration = "0";
		LoudestAlarm.AlarmMaxCount = 10;
		LoudestAlarm.AlarmTime = 3*60*1000; // 3 mins
		LoudestAlarm.AlarmPause = 1*60*1000;

		NightAlarm = new SoundData(context);
		NightAlarm.Volume = 0.5f;
		NightAlarm.AlarmUpVolume = true;
		NightAlarm.AlarmMaxCount = 5;
		NightAlarm.AlarmTime = 5*60*1000;
		NightAlarm.AlarmPause = 5*60*1000;
		
		SilentAlarm = new SoundData(context);
		SilentAlarm.Volume = 0f;
		
		VibrationAlarm = new SoundData(context);
		VibrationAlarm.Volume = 0f;
		VibrationAlarm.Vibration = "0";
		
		// predefined alarms keep their own sound settings
		NormalAlarm.Type = SoundData.TYPE_USER;
		LoudestAlarm.Type = SoundData.TYPE_USER;
		NightAlarm.Type = SoundData.TYPE_USER;
		VibrationAlarm.Type = SoundData.TYPE_USER;
	}
	
	public static final synchronized void defaultConfig(Context context) {
		mAlarms = new ArrayList<AlarmData>();
		sScreenBrightness = DEFAULT_BRIGHTNESS;
		ShowSeconds = false;
		Mode12Hour = sSystem12Hour;
		SetFlightMode = false;
		ScreenOnTime = 10*60*1000;
		ScreenOnIfCharge = CHARGE_SCREEN_ON;
		DisplayColor = DEFAULT_DISPLAY_COLOR;
		StartOnPlug = false;
		AMOLEDoptim = false;
		AMOLEDquestion = true;
		BacklightDimming = true;
		ShowBattery = true;
		ShowSun = true;
		ShowSeconds = false;
		PortraitMode = PORTRAIT_MONTH;
		defaultAlarms(context);
	}

    /**
     * An out-of-range stored value is clamped to 0.01..1, and the clamped value is saved back. For
     * example, 1.5 becomes 1 and schedules a write.
     */
    public static final synchronized float getScreenBrightness() {
    	float result = sScreenBrightness;
    	if (result < 0.01f) result = 0.01f;
    	if (result > 1) result = 1;
    	if (sScreenBrightness != result) setScreenBrightness(result); 
    	return result;
    }
    public final static synchronized void setScreenBrightness(float b) {
    	if (sScreenBrightness != b) {
	    	sScreenBrightness = b;
	        postWriteConfig();
    	}
    }
	
	/**
	 * The new alarm has the defaults set by AlarmData's constructor; the returned value is its
	 * index.
	 */
	public final static synchronized int newAlarm() {
		AlarmData adata = new AlarmData();
		mAlarms.add(adata);
		return mAlarms.size()-1;
	}

	public final static synchronized int getAlarmCount() {
		return mAlarms.size();
	}
	
	public final static synchronized  AlarmData cloneAlarm(int index) {
		AlarmData result = null;
		try {
			// An out-of-range index appends a new default alarm and clones that, so the list grows
			// by one.
			if (index < 0 || index >= mAlarms.size()) index = ConfigData.newAlarm();
			result = mAlarms.get(index).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * 
	 * @param clear - clear flag after get
	 */
	public final static synchronized boolean getChangedAlarms(boolean clear) {
		boolean result = sAlarmsChanged;
		if (clear) sAlarmsChanged = false;
		return result;
	}
	
	public final static synchronized void changeAlarm(Context context, int index, AlarmData newdata) {
		// A negative index becomes size minus index, which is always past the end. For example,
		// with 3 alarms, -1 becomes 4; the next line appends an alarm at index 3 and the set
		// replaces it.
		if (index < 0) index = mAlarms.size() - index; // for index = -1 returns new alarm
		if (index < 0 || index >= mAlarms.size()) index = ConfigData.newAlarm();
		// A fresh Id separates the edited alarm from any RunningAlarm started under the old Id.
		newdata.Id = System.currentTimeMillis(); 
		mAlarms.set(index, newdata);
		postWriteConfig();
		// update pending alarm
		AlarmService.updateAlarmPlan(context);
	}
	
	public final static synchronized void deleteAlarm(Context context, int index) {
		// An out-of-range index is ignored, but the next alarm is planned and the config saved
		// anyway.
		if (index >= 0 && index < mAlarms.size()) mAlarms.remove(index);
		planNextAlarm(context);
		postWriteConfig();
	}	
	
	public final static synchronized RunningAlarm findRunningAlarm(long id) {
		for (RunningAlarm i : mRun) {
			if (i.Id == id) return i;
		}
		return null;
	}
		
	/**
	 * Return next running alarm
	 * @return RunningAlarm or null 
	 */
	public final static synchronized RunningAlarm getRunningAlarm() {
		RunningAlarm result = null;
		removeExpiredAlarms();
		long mintime, tt, time;
		Calendar cl = Calendar.getInstance();
		time = cl.getTimeInMillis();
		mintime = time;
		for (RunningAlarm i : mRun) {
			tt = i.NextTime();
			if (tt < mintime) {
				mintime = tt;
				result = i;
			}
		}
		if (result != null) {
			result.LastTime = time;
			result.Snooze = false;
			result.CallProgress = false;
			Log.d(TAG, "getRunningAlarm() return alarm id=" + result.Id);
		}
		
		return result;
	}
	
	public final static synchronized int countRunningAlarms() {
		return mRun.size();
	}

	private static final void removeExpiredAlarms() {
		// Iterates over a copy, because removeRunnigAlarm changes mRun.
		for (RunningAlarm i : new ArrayList<RunningAlarm>(mRun)) {
			if (i.isExpired()) removeRunnigAlarm(i.Id);
		}
	}
	
	public final static synchronized void removeRunnigAlarm(long id) {
		int i, len, found;
		len = mRun.size();
		if (len > 0) {
			i = found = 0;
			// After a removal, i stays put, because the next element has moved into slot i; every
			// entry with this Id is removed and its notification cancelled.
			while (i<len) {
				if (mRun.get(i).Id == id) {
					mRun.get(i).cancelNotify();
					mRun.remove(i);
					found ++;
					len--;
				} else
					i++;
			}
			if (found == 0) Log.e(TAG, "removeRunnigAlarm() id=" + id + " not found");
			if (found > 1) Log.e(TAG, "removeRunnigAlarm() id=" + id + " removed " + found + " alarms");
		} else {
			Log.e(TAG, "removeRunnigAlarm() mRun is empty");
		}
	}
	
	public final static synchronized void expireRunnigAlarm(long id) {
		int len;
		len = mRun.size();

		if (len > 0) {
			for (RunningAlarm ra :mRun) {
				if (ra.Id == id) {
					// Returning right after the removal means the for-each loop never steps on
					// after mRun has changed.
					if (ra.isExpired()) removeRunnigAlarm(id);
					return;
				}
			}
			Log.e(TAG, "expireRunnigAlarm() id=" + id + " not found");
		} else {
			Log.e(TAG, "expireRunnigAlarm() mRun is empty");
		}
	}
	
	public final static synchronized void sleepRunnigAlarm(long id) {
		int len;
		Log.e("xxx", "sleepRunnigAlarm(" + id + ")");
		len = mRun.size();		
		if (len > 0) {
			for (RunningAlarm ra : mRun) {
				if (ra.Id==id) {
					// State counts how many times the alarm has rung. With AlarmMaxCount 5, the
					// sixth call makes State 6 > 5, and expireRunnigAlarm removes it.
					ra.State++;	
					ra.LastTime = Calendar.getInstance().getTimeInMillis();
					expireRunnigAlarm(id);
					return;
				}
			}
			Log.e(TAG, "sleepRunnigAlarm() id=" + id + " not found");
		} else {
			Log.e(TAG, "sleepRunnigAlarm() mRun is empty");
		}
	}
	
	/**
	 * With call_progress the alarm's NextTime becomes LastTime, so it is due again as soon as the
	 * clock moves past now. Otherwise it waits AlarmSnooze milliseconds. Unlike its neighbours,
	 * this method does not take the class lock.
	 */
	public static final void snoozeRunningAlarm(Context context, long id, boolean call_progress) {
		for (RunningAlarm ra : mRun) {
			if (ra.Id == id) {
				ra.LastTime = Calendar.getInstance().getTimeInMillis();
				if (call_progress)
					ra.CallProgress = true;
				else
					ra.Snooze = true;
				ra.showNotify(context);
			}
		}		
	}
	
	/**
	 * day is the bit index tested in each alarm's Day mask; bits 1..7 hold Calendar.SUNDAY to
	 * SATURDAY, as AlarmData.toString shows.
	 */
	public final static synchronized void processAlarms(Context context, int day, int hour, int minute) {
		boolean startnew = false;
		int cnt = mAlarms.size();
		for (int i=0; i<cnt; i++) {
			AlarmData ad = mAlarms.get(i);
			boolean daycheck = false;
			// Day 0 marks a one-shot alarm: it is deactivated when it rings at its time, and the
			// change is saved.
			if (ad.Day == 0) {
				if (ad.Active && (minute == ad.Minute) && (hour == ad.Hour)) {
					ad.Active = false; // once only
					daycheck = true;
					postWriteConfig();
				}
			} else
				if (ad.Active && (ad.Day & (1<<day)) != 0)
					daycheck = true;
			if (daycheck) {
				if ((minute == ad.Minute) && (hour == ad.Hour)) {
					AlarmData adata = ad;
					RunningAlarm exisiting = null;
					// An alarm already ringing under the same Id is not started twice, but
					// startnew is still set, so the alarm service is started again.
					for (RunningAlarm ra :mRun) {
						if (ra.Id == adata.Id) {
							exisiting = ra; 
						}
					}
					if (exisiting == null) {
						RunningAlarm ra = new RunningAlarm(adata);
						ra.showNotify(context);
						mRun.add(ra);
						Log.d(TAG, "Start Alarm " +
								"hour=" + adata.Hour + " " +
								"minute=" + adata.Minute + " " +
								"index=" + i + " " +
								"mRunIndex=" + (mRun.size()-1) );
					}
					startnew = true;
				}
			}
		}
		if (startnew) {
			AlarmService.startAlarmAsync(context);
		}
		// restart next alarm
		AlarmService.updateAlarmPlan(context);
	}
		
	/**
	 * Each alarm's time is counted in minutes from midnight today. A repeating alarm is pushed
	 * forward a day at a time until it is later than now and falls on a set day bit; d wraps from
	 * the last day of the week to the first. For example, on Monday (2) at 22:00 (1320), a 07:00
	 * weekday alarm starts at 420, moves to 1860 on Tuesday and stops. Adding 1860/1440 = 1 day to
	 * today at 07:00 gives tomorrow. On ties, the lower index wins.
	 */
	public static final synchronized int getNextAlarm(Calendar calendar) {
		int result = -1, cnt, minute, hour, day, mintime, time;
		int maxday, minday;
		cnt = mAlarms.size();
		minute = calendar.get(Calendar.MINUTE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		day = calendar.get(Calendar.DAY_OF_WEEK);
		time = hour*60 + minute;
		maxday = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);
		minday = calendar.getActualMinimum(Calendar.DAY_OF_WEEK);
		// Larger than any reachable result; t never exceeds eight days, 11520 minutes.
		mintime = 1000000;
		for (int i=0; i<cnt; i++) {
			AlarmData ad = mAlarms.get(i);
			if (ad.Active) {
				int t = ad.Hour*60 + ad.Minute;
				if (ad.Day == 0) {					
					// A one-shot alarm (Day 0) rings today if its time is still ahead, otherwise
					// tomorrow.
					if (t <= time) t += 24*60;
				} else {
					int d = day; // current day
					while (t <= time || !((ad.Day & (1<<d)) != 0)) {
						t += 24*60;
						d++;
						if (d > maxday) d = minday;
					}
				}
				if (t < mintime) {
					result = i;
					mintime = t;
				}
			}
		}
		if (result >= 0) {
			// update calendar to next occurring alarm
			AlarmData ad = mAlarms.get(result);
			// The calendar keeps today's date and is moved to the alarm's time of day, then
			// forward by the whole days counted in mintime.
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.HOUR_OF_DAY, ad.Hour);
			calendar.set(Calendar.MINUTE, ad.Minute);
			calendar.add(Calendar.DATE, mintime/(24*60)); // mintime - minutes			
		}
		return result;
	}
	
	public static final synchronized void planNextAlarm(Context context) {
		Calendar cl = Calendar.getInstance();
		int i = getNextAlarm(cl);
		if (i >= 0) {
			PlanAlarm_Hour = cl.get(Calendar.HOUR_OF_DAY);
			PlanAlarm_Minute = cl.get(Calendar.MINUTE);
			AlarmReceiver.startAlarmWait(context, cl);
		} else {
			PlanAlarm_Hour = -1;
			PlanAlarm_Minute = -1;
			AlarmReceiver.stopAlarmWait(context);
		}
	}
	
	/**
	 * The array holds the stored AlarmData objects themselves, not clones, so changing one changes
	 * the configured alarm.
	 */
	public final static synchronized AlarmData[] getAlarmList() {
		int len = mAlarms.size();
		AlarmData[] result = new AlarmData[len];
		if (len > 0)
			mAlarms.toArray(result);
		return result;
	}

	/**
	 * One configured alarm. Day is a bit mask of week days, and 0 means ring once. Id links the
	 * alarm to its RunningAlarm and is replaced by changeAlarm.
	 */
	public static class AlarmData implements Cloneable {
		/**
		 * Computed on first use and reused while it is nonzero; new alarms start with this mask.
		 */
		private static int sAllDayMask = 0;
		
		public boolean Active = true;
		public int Hour;
		public int Minute;
		public int Day;
		public String Text;
		public ConfigData.SoundData Sound;
		public long Id;

		public AlarmData() {
			Hour = 8;
			Minute = 30;
			Day = 0; // once only
			Text = "Alarm";
			Sound = new SoundData();
			// Ids come from the clock in milliseconds, so they follow creation time.
			Id = System.currentTimeMillis();
			if (sAllDayMask == 0) 
				sAllDayMask = Config.getWeekDaysMask(Calendar.getInstance());
			Day = sAllDayMask;
		}
		
        public void write(PersistentOutput file) throws IOException {
			// Every record starts with its own format number 1; read refuses any other.
			file.writeInt(1); // version
			file.writeLong(Id);
			file.writeBoolean(Active);
			file.writeInt(Hour);
			file.writeInt(Minute);
			file.writeInt(Day);
			Sound.write(file);
			file.writeString(Text);        	
        }
        
        public void read(int fversion, PersistentInput file) throws IOException {
        	int tver;
			tver = file.readInt(); // version
			if (tver != 1) throw new IOException("Invalid data version");
			Id = file.readLong();
			Active = file.readBoolean();
			Hour = file.readInt();
			Minute = file.readInt();
			Day = file.readInt();
			Sound.read(file);
			Text = file.readString();        	
        }
        
        /**
         * Serializes the alarm into a buffer stored under name in a Bundle or Intent. It returns
         * false, after logging, if writing fails or intent is of any other type.
         */
        public boolean put(Object intent, String name) {
        	boolean result = false;
        	try {
	            PersistentOutputBuffer file = new PersistentOutputBuffer();
	        	write(file);
	        	if (intent instanceof Bundle)
	        		file.put((Bundle)intent, name);
	        	else if (intent instanceof Intent)
	        		file.put((Intent)intent, name);
	        	else
	        		throw  new IOException("Put AlarmData to unsupported class (" + intent.getClass().getName() + ")");
	            file.close();
	        	result = true;
        	} catch (IOException e) {
				Log.e(TAG, "Can't write alarm to bundle", e);
			}
        	return result;
        }
        
        /**
         * Reverses put. The constructor's defaults are overwritten by read, and null is returned
         * after logging on any read failure or unsupported holder.
         */
        public static AlarmData create(Object intent, String name) {
        	AlarmData result = null;
        	try {
	            PersistentInputBuffer file = new PersistentInputBuffer();
	        	if (intent instanceof Intent)	        		
	        		file.setFrom((Intent)intent, name);
	        	else if (intent instanceof Bundle)
	        		file.setFrom((Bundle)intent, name);
	        	else
	        		throw  new IOException("Read AlarmData from unsupported class (" + intent.getClass().getName() + ")");
	        	result = new AlarmData();
	            result.read(0, file);
	            file.close();
        	} catch (IOException e) {
				Log.e(TAG, "Can't create AlarmData", e);
				result = null;
			}
        	return result;
        }
                
    	public AlarmData clone() throws CloneNotSupportedException {
    		// super.clone copies the fields; Sound is cloned so the copy can change its sound
    		// settings without touching this alarm. SoundData.clone copies fields too, so the
    		// PathList array is the same object in both.
    		AlarmData result = (AlarmData) super.clone();
    		result.Id = Id;
    		result.Active = Active; 
    		result.Text =  Text.toString();
    		result.Day = Day;
    		result.Sound = (SoundData) Sound.clone();
    		return result;
    	}
    	
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append(Hour); s.append(':'); s.append(Minute); s.append(" [");
			// Bits 1..7 (Calendar.SUNDAY to SATURDAY) are shown, one mark per day.
			for (int d=1; d<=7; d++) 
				s.append(((Day & (1<<d)) != 0 ? '*' : '.') );
			s.append(']'); s.append("mode=");
			return s.toString();
		}

    }

	/**
	 * Sound settings of an alarm. Type is either one of the preset names, which resolve to the
	 * shared static presets through getSound, or TYPE_USER, meaning the fields here are used. Only
	 * TYPE_USER stores its full settings in the file.
	 */
	public static class SoundData implements Cloneable {
		public static final String SOUND_DEFAULT = "sound:default";
		public static final String SOUND_RINGTONE = "sound:ringtone";
		public static final String SOUND_MELODY = "sound:melody";
		public static final String SOUND_MODES[] = {
			SoundData.SOUND_DEFAULT,
			SoundData.SOUND_RINGTONE,
			SoundData.SOUND_MELODY
		};
		
		public static final String TYPE_SILENT = "sound:silent";
		public static final String TYPE_NORMAL = "sound:normal";
		public static final String TYPE_LOUDEST = "sound:loudest";
		public static final String TYPE_NIGHT = "sound:night";
		public static final String TYPE_VIBRATION = "sound:vibration";
		public static final String TYPE_USER = "sound:user";
		public static final String SOUND_TYPES[] = {
			SoundData.TYPE_NORMAL,
			SoundData.TYPE_NIGHT,
			SoundData.TYPE_LOUDEST,
			SoundData.TYPE_VIBRATION,
			SoundData.TYPE_USER,
			SoundData.TYPE_SILENT
		};
		public static final int TYPE_NORMAL_INDEX = 0;
		public static final int TYPE_NIGHT_INDEX = 1;
		public static final int TYPE_LOUDEST_INDEX = 2;
		public static final int TYPE_VIBRATION_INDEX = 3;
		public static final int TYPE_USER_INDEX = 4;
		public static final int TYPE_SILENT_INDEX = 5;
		
		/**
		 * Bundled alarm sounds, listed as raw resource ids.
		 */
		public static final int[] RESOURCE_SOUND_LIST = {
			R.raw.defalarm,
			R.raw.beep1,
			R.raw.beep2,
			R.raw.beep3,
			R.raw.beep4,
			R.raw.beep5,
			R.raw.longbeep,
			R.raw.ding,
			R.raw.klakson1,
			R.raw.klakson2,
			R.raw.klakson3,
			R.raw.siren1,
			R.raw.siren2,
			R.raw.space1,
			R.raw.space2,
			R.raw.train
		};
		
		public String Type = TYPE_NORMAL;
		public String Mode = SOUND_RINGTONE;
		public String[] PathList = null;
		public float Volume = 1f;
		/**
		 * Times are in milliseconds.
		 */
		public int AlarmTime = 60*1000; 	// play audio
		public int AlarmPause = 5*60*1000; 	// pause between play
		public int AlarmSnooze = 10*60*1000; 	// pause for snooze
		/**
		 * A RunningAlarm expires once its ring count exceeds this.
		 */
		public int AlarmMaxCount = 5;
		public String Vibration = null;
		public boolean AlarmUpVolume = true;
		
		public static int getModeIndex(CharSequence mode) {
			return Utils.searchInArray(SOUND_MODES, mode, 0);
		}
		public static int getTypeIndex(CharSequence type) {
			return Utils.searchInArray(SOUND_TYPES, type, TYPE_NORMAL_INDEX);
		}
		
		public void write(PersistentOutput file) throws IOException {
			file.writeString(Type);
			if (Type.equals(TYPE_USER)) {
				file.writeString(Mode);
				if (PathList == null) {
					file.writeInt(0);
				} else {
					file.writeInt(PathList.length);
					for (String s : PathList) file.writeString(s);
				}
				file.writeFloat(Volume);
				// A null Vibration is stored as an empty string; read turns it back into null.
				file.writeString( Vibration == null ? "" : Vibration);
				file.writeInt(AlarmTime);
				file.writeInt(AlarmPause);
				file.writeInt(AlarmSnooze);
				file.writeInt(AlarmMaxCount);
				file.writeBoolean(AlarmUpVolume);
			}
		}
		
		public void read(PersistentInput file) throws IOException {
			// The index from getTypeIndex selects an entry of SOUND_TYPES, so Type holds the same
			// String instance as the constant. This is what lets the == test on the next line
			// match TYPE_USER.
			Type = SOUND_TYPES[getTypeIndex(file.readString())];
			if (Type == TYPE_USER) {
				// Mode is also taken from the array, so any stored value maps to one of
				// SOUND_MODES.
				Mode = SOUND_MODES[getModeIndex(file.readString())];
				int cnt = file.readInt();
				if (cnt == 0) {
					PathList = null;
				} else {
					PathList = new String[cnt];
					for (int i=0; i<PathList.length; i++) {
						PathList[i] = file.readString();
					}
				}
				Volume = file.readFloat();
				String s = file.readString().trim();
				if (s.length() < 1) s = null;
				Vibration = s;
				AlarmTime = file.readInt();
				AlarmPause = file.readInt();
				AlarmSnooze = file.readInt();
				AlarmMaxCount = file.readInt();
				AlarmUpVolume = file.readBoolean();
			} else {
				// Preset types reset sound source and volume here; the timing fields keep their
				// current values.
				Mode = SOUND_DEFAULT;
				PathList = null;
				Vibration = null;
				Volume = 1f;
			}
		}
		
		public SoundData() {}
		public SoundData(Context context) {
			defaultSound(context);
		}

    	public Object clone() throws CloneNotSupportedException {
    		return super.clone();
    	}
    	
    	/**
    	 * If cloning fails, the same object is returned, so callers may get a shared instance.
    	 */
    	public Object cloneNoThrow() {
    		Object result = this;
    		try {
    			result = clone();
    		} catch (CloneNotSupportedException e) {
    			Log.e(TAG, "Clone error", e);
    		}
    		return result;
    	}
    	
    	/**
    	 * A TYPE_USER sound resolves to a private clone of itself. A preset name resolves to the
    	 * shared preset object, so later preset edits reach it. A null or unknown Type becomes
    	 * TYPE_NORMAL and resolves to NormalAlarm.
    	 */
    	public SoundData getSound() {
    		SoundData result = this;
    		if (Type == null) Type = ConfigData.SoundData.TYPE_NORMAL;
    		if (Type.equals(ConfigData.SoundData.TYPE_USER)) {
    			try {
    				result = (SoundData) clone();
    			} catch (CloneNotSupportedException e) {
    				Log.e(TAG, "Clone error", e);
    			}
    		} else
    			if (Type.equals(ConfigData.SoundData.TYPE_NORMAL)) {
    				result = NormalAlarm;
    			} else if (Type.equals(ConfigData.SoundData.TYPE_NIGHT)) {
    				result = NightAlarm;
    			} else if (Type.equals(ConfigData.SoundData.TYPE_LOUDEST)) {
    				result = LoudestAlarm;
    			} else if (Type.equals(ConfigData.SoundData.TYPE_SILENT)) {
    				result = SilentAlarm;
    			} else if (Type.equals(ConfigData.SoundData.TYPE_VIBRATION)) {
    				result = VibrationAlarm;
    			}
    			else {  // default
    				result = NormalAlarm;
    				Type = ConfigData.SoundData.TYPE_NORMAL;
    			}
    		return result;
    	}
    	
    	/**
    	 * The default is one entry pointing at the bundled defalarm sound of this app's package;
    	 * Mode keeps SOUND_RINGTONE.
    	 */
    	public void defaultSound(Context context) {
    		PathList = new String[] { 
    			"android.resource://" + context.getPackageName() + "/raw/defalarm",
    		};
    	}
	}
	
	/**
	 * State of one alarm while it rings, snoozes or pauses. Id matches the AlarmData it came from,
	 * and Sound is resolved once at creation through getSound. Each instance gets its own
	 * notification id from a shared counter, so several ringing alarms show separate
	 * notifications.
	 */
	public static class RunningAlarm {
		private static final String ALARM_TAG = "ALARM";
		private static int sNotifyId = 1188;
				
		public int Mode = 0;
		public int State = 0;
		/**
		 * Starting at 0 makes a new alarm's NextTime fall long before now, so getRunningAlarm
		 * returns it at once.
		 */
		public long LastTime = 0;
		public boolean Snooze = false;
		public boolean CallProgress = false;
		public String Text;
		public final long Id;
		public SoundData Sound;
		private Notification mNotification;
		private NotificationManager mNotificationManager;
		private int mNotifyId;
		
		protected RunningAlarm(AlarmData data) {
			Log.e("xxx", "RunningAlarm(" + data.Id + ")");
			Mode = 0;
			State = 0;
			LastTime = 0;
			Snooze = false;
			CallProgress = false;			
			Text = data.Text;
			Id = data.Id;
			Sound = data.Sound.getSound();
			mNotifyId = newNotify();
		}
		
		/**
		 * Next ring time in milliseconds. Snooze waits AlarmSnooze, a call in progress makes it
		 * due at LastTime, and otherwise it waits AlarmPause. For example, LastTime 0 with
		 * AlarmPause 300000 gives 300000.
		 */
		public final long NextTime() {
			return Snooze ? LastTime + Sound.AlarmSnooze : (CallProgress ? LastTime : LastTime + Sound.AlarmPause); 
		}
		
		public final boolean isExpired() {
			return State > Sound.AlarmMaxCount;
		}
		
		public void finallize() {
			cancelNotify();
		}
		
		private static synchronized int newNotify() {
			return sNotifyId++;
		}
		
		@SuppressWarnings("deprecation")
		public final void showNotify(Context context) {
			// Notify
			Log.e("xxx", "showNotify(" + Id + ") notify id=" + mNotifyId);
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
			int icon = R.drawable.bell; 
			long when = System.currentTimeMillis();

			// A new Notification is built on each call; posting under the same mNotifyId replaces
			// the previous one.
			mNotification = new Notification(icon, Text, when);
			CharSequence contentTitle = context.getString(R.string.app_name);

			Intent notificationIntent = new Intent(context, AlarmDialogActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// The action carries the Id, so the intents of different alarms do not match each
			// other. Otherwise, with request code 0, PendingIntent.getActivity would hand back one
			// shared PendingIntent.
			notificationIntent.setAction("silent:" + Id);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 
					0, 	// int requestCode
					notificationIntent,
					0);  // int flags

			// Swiping the notification away opens the same alarm dialog as tapping it.
			mNotification.deleteIntent = contentIntent;
			mNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 
			// Turning off the default lights lets the custom LED colour and blink pattern set
			// below take effect.
			mNotification.defaults &= ~Notification.DEFAULT_LIGHTS;
			mNotification.ledARGB = 0xffffff00;
			mNotification.ledOffMS = 500;
			mNotification.ledOnMS = 125;

			mNotification.when = System.currentTimeMillis();
			mNotification.setLatestEventInfo(context, contentTitle, Text, contentIntent);
			mNotificationManager.notify(mNotifyId, mNotification);
		}
		
		public final void cancelNotify() {
			// Only a notification this instance posted is cancelled; mNotification being null
			// means none is showing.
			if (mNotification != null && mNotificationManager != null) {
				Log.e("xxx", "cancelNotify(" + Id + ") notify id=" + mNotifyId);
				mNotificationManager.cancel(mNotifyId);
			}
			if (mNotification != null) {
				mNotification = null;
				System.gc();
			}
		}
	}
}
