/*
 * A time preference that bypasses DialogPreference's own dialog and opens a CClockDialog from the
 * Activity given to setActivity. That Activity must be set before the dialog is shown. The chosen
 * hour and minute become the title, formatted as 12- or 24-hour according to ConfigData at
 * construction time. A confirmed result is passed to the change listener as an int array {hour,
 * minute}. Nothing is persisted here.
 */
package com.selbelio.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.selbelio.CClockDialog;
import com.selbelio.ConfigData;
import com.selbelio.Utils;

public class TimePreference extends DialogPreference {
	
	static final private boolean LOGD_en = true;
	static final private boolean LOG_en = false;
		
	static final String TAG = "TimePreference";
			
	protected int mHour;
	protected int mMinute;
	protected boolean m12hour;

	Activity mActivity;
	
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The 12-hour choice is captured once, so later changes to ConfigData.Mode12Hour do not
		// affect existing instances.
		m12hour = ConfigData.Mode12Hour;
	}

	public TimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m12hour = ConfigData.Mode12Hour;
	}

	public void setTime(int hour, int minute) {
    	mHour = hour;
    	mMinute = minute;
    	// The formatted time replaces the title, so the title shows the selected time.
    	String s = Utils.convTimeToString(hour, minute, m12hour);
    	setTitle(s);
    }
    
    public int getHour() {
    	return mHour;
    }
    
    public int getMinute() {
    	return mMinute;
    }
    
    public void setActivity(Activity activity) {
    	mActivity = activity;
    }
	
	/**
	 * Shows the clock dialog for the current time and returns it.
	 * 
	 * @return The shown CClockDialog.
	 */
	@Override
	public Dialog getDialog() {
		CClockDialog dialog =  CClockDialog.show(mActivity);
		dialog.setTime(mHour, mMinute);
		dialog.setResultInterface(new CClockDialog.ResultInterface() {
			public void onResult(int result, int hour, int minute) {
				Log.d(TAG, "Alarm result=" + result + " hour=" + hour + " minute=" + minute);
				// Only a result of 1 is handled. Without a listener, the time is not even updated
				// locally.
				if (result == 1) {
					Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
					if (listener != null) {
						setTime(hour, minute);
						int[] newval = { hour, minute };
						listener.onPreferenceChange(TimePreference.this, newval);
					}
				}
			}
        });
        return dialog;
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// Replaces the standard dialog entirely, and the saved state bundle is not used.
		getDialog();
	}
}
