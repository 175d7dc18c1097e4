/*
 * Edits an alarm's repeat days through a bound layout of seven weekday checkboxes and three
 * shortcut boxes: all days, working days and a single non-repeating day. attach must supply the
 * alarm before onBindView, which labels the boxes, wires their listeners and loads the alarm's Day
 * bitmask into them. Each click ends in update, which rebuilds Day and Active with get and passes
 * Day to the change listener. Two flags stop the listeners from re-entering each other and from
 * writing back while the boxes load.
 */
package com.selbelio.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selbelio.Config;
import com.selbelio.ConfigData;
import com.selbelio.R;

import java.util.Calendar;

public class WDaysPreference extends Preference {
    ConfigData.AlarmData mAlarm;
    
    /**
     * Slot i lines up with sDayIds[i], the label names[i], mDayIds[i] and bit position
     * mDayIndexes[i].
     */
    CheckBox[] mDayCheck = new CheckBox[7];
    CheckBox   mAllDayCheck;
    CheckBox   mOneDayCheck;
    CheckBox   mWorkDayCheck;
    int[]      mDayIds;
    int[]      mDayIndexes;
    
    public WDaysPreference(Context context) {
        super(context);
        init();
    }

    public WDaysPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WDaysPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    	mDayIndexes = Config.getWeekDays(Calendar.getInstance());
    }

    private void update()
    {
    	if(onChangeLock == false) {
		    get(mAlarm);
		    OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
		    if(listener != null) {
				// The listener's return value is ignored, because get has already changed mAlarm.
				listener.onPreferenceChange(this, mAlarm.Day);
		    }
    	}
    }

    public void attach(ConfigData.AlarmData alarm) {
    	mAlarm = alarm;
    }

    /**
     * Builds the bitmask from scratch, so unchecked days are cleared; for example, if only boxes 0
     * and 2 are checked and their indexes are 1 and 3, Day becomes 2|8 = 10. Before onBindView the
     * boxes are null, giving Day 0 and Active false.
     */
    public void get(ConfigData.AlarmData alarm) {
    	alarm.Day = 0;
    	for(int i=0; i<mDayCheck.length; i++) {
    		if(mDayCheck[i] != null && mDayCheck[i].isChecked()) {
    			alarm.Day |= (1<<mDayIndexes[i]);
    		}
    	}
    	// Any selected day makes the alarm active; with no days it is active only while the
    	// one-day box is checked.
    	alarm.Active = false;
    	if(alarm.Day != 0) {
    		alarm.Active = true;
    	}
    	else if(mOneDayCheck != null) {
    		alarm.Active = mOneDayCheck.isChecked();
    	}
    }

    private boolean isWorkingDay(int index) {
    	boolean rc;
    	// Sunday and Saturday are free days, all others working days; mDayIds is only set in
    	// onBindView.
    	switch(mDayIds[index])
    	{
    	case Calendar.SUNDAY:
    	case Calendar.SATURDAY:
    		rc = false;
    		break;
    	default:
    		rc = true;
    		break;
    	}
    	return rc;
    }

    /**
     * Shared by all four listeners: the first one to fire sets it, and the others, triggered by
     * its setChecked calls, return at once, so update runs once per click.
     */
    boolean mCheckListenerLock = false;
    boolean onChangeLock = false;
    
    CompoundButton.OnCheckedChangeListener mDayCheckListener = new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	if(mCheckListenerLock == false)
	    	{
		    	mCheckListenerLock = true;
		    	int		free_cnt, working_cnt;
		    	boolean	all;
		    	all = true;
		    	free_cnt = working_cnt = 0;
		    	// all stays true only when every box is checked, and the working-day box is set
		    	// only for exactly the five working days with no weekend day.
		    	for(int i=0; i<mDayCheck.length; i++)
		    	{
		    		// A checked day clears the one-day choice; the lock keeps that box's listener
		    		// from undoing the days.
		    		if(mDayCheck[i].isChecked())
		    			mOneDayCheck.setChecked(false);
		    		else
		    			all = false;
		    		if(mDayCheck[i].isChecked())
		    		{
		    			if(isWorkingDay(i)) working_cnt++;
		    			else free_cnt++;
		    		}
		    	}
			    mAllDayCheck.setChecked(all);
			    mWorkDayCheck.setChecked(working_cnt==5 && free_cnt==0);
			    update();
		    	mCheckListenerLock = false;
	    	}
	    }
    };
    
	private static final int sDayIds[] = {
		R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7
	};
	private static final int sTextIds[] = {
		R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7
	};
	private static final int sAllDayId = R.id.checkBox8;
	private static final int sWorkDayId = R.id.checkBox9;
	private static final int sOneDayId = R.id.checkBox10;
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Calendar cl = Calendar.getInstance();
        String[] names = Config.getWeekDayNames(cl, true);
        mDayIds = Config.getWeekDays(cl);
        for(int i=0; i<sDayIds.length; i++) {
        	CheckBox cb = (CheckBox) view.findViewById(sDayIds[i]);
        	cb.setOnCheckedChangeListener(mDayCheckListener);
        	mDayCheck[i] = cb;
        	TextView tv = (TextView) view.findViewById(sTextIds[i]);
        	tv.setText(names[i]);
        }
        
        mAllDayCheck = (CheckBox) view.findViewById(sAllDayId);
        mAllDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if(mCheckListenerLock == false) {
		    		mCheckListenerLock = true;
			    	for(CheckBox cb : mDayCheck) {
			    		cb.setChecked(isChecked);
			    	}
				    // Only checking clears the other two shortcuts; unchecking just empties the
				    // seven day boxes.
				    if(isChecked) {
				    	mOneDayCheck.setChecked(false);
				    	mWorkDayCheck.setChecked(false);
				    }
				    update();
		    		mCheckListenerLock = false;
		    	}
		    }
        });
        
        mOneDayCheck = (CheckBox) view.findViewById(sOneDayId);
        mOneDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if(mCheckListenerLock == false) {
		    		mCheckListenerLock = true;
			    	// Checking it empties the other boxes, so get takes Active from this box;
			    	// unchecking it changes only this box, so with no days the alarm turns
			    	// inactive.
			    	if(isChecked) {
				    	for(CheckBox cb : mDayCheck) {
				    		cb.setChecked(false);
				    	}
				    	mWorkDayCheck.setChecked(false);
				    	mAllDayCheck.setChecked(false);
				    }
				    update();
		    		mCheckListenerLock = false;
		    	}
		    }
        });

        mWorkDayCheck = (CheckBox) view.findViewById(sWorkDayId);
        mWorkDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if(mCheckListenerLock == false) {
		    		mCheckListenerLock = true;
			    	for(int i=0; i<mDayIds.length; i++) {
			    		// Checking gives the five working days; unchecking, by the XOR with true,
			    		// checks Saturday and Sunday and clears the rest.
			    		mDayCheck[i].setChecked(isWorkingDay(i) ^ (!isChecked));
			    	}
				    mAllDayCheck.setChecked(false);
				    mOneDayCheck.setChecked(false);
				    update();
		    		mCheckListenerLock = false;
		    	}
		    }
        });
        
        // Without this, each setChecked below fires the day listener, whose update calls get and
        // overwrites mAlarm.Day with only the boxes set so far, spoiling the later iterations.
        onChangeLock = true;
        for(int i=0; i<mDayCheck.length; i++) {
        	mDayCheck[i].setChecked((mAlarm.Day & (1 << mDayIndexes[i])) != 0);
    	}
        // Mirrors get: checked only for an active alarm with no repeat days.
        mOneDayCheck.setChecked(mAlarm.Day == 0? mAlarm.Active: false);
        onChangeLock = false;
    }
}
