/*
 * Edits one alarm, chosen by the index extra, on a preference screen backed by a private copy
 * mAlarm taken with ConfigData.cloneAlarm. onPreferenceChange applies each edit to the copy
 * instead of storing it as a preference, and onResume pushes the copy back into the widgets. OK
 * saves the copy with changeAlarm, Delete removes the alarm and Cancel saves nothing; each reports
 * its outcome through the index and type extras. The copy survives recreation by being serialized
 * into the instance state under the key state.
 */
package com.selbelio.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selbelio.ConfigData;
import com.selbelio.ConfigData.AlarmData;
import com.selbelio.R;
import com.selbelio.Utils;
import com.selbelio.persistent.PersistentInputBuffer;
import com.selbelio.persistent.PersistentOutputBuffer;
import com.selbelio.sound.SelectSoundActivity;

public class AlarmTimeSetActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	

	static final String TAG = "AlarmTimeSetActivity";
	private static final boolean LOG_en = false;
	private static final boolean LOGD_en = true;
	public static final int TYPE_OK = 0;
	public static final int TYPE_CANCEL = 1;
	public static final int TYPE_DELETE = 2;
	
	/** Индекс будильника, для которого проводится настройка. */
	int mIndex;
	AlarmData mAlarm;
	WDaysPreference mDays;
	TimePreference mTime;
	EditTextPreference mDescription;
	ListPreference mType;
	
	
	/**
	 * An index outside 0 to count-1 is replaced by a newly created alarm. The new index is written
	 * back into the launching intent, so a recreated activity reads that same alarm instead of
	 * creating another. With 3 alarms, index 3 or -1 leads to newAlarm.
	 */
	private void checkIndex() {
		
		int index = mIndex;

		if (index < 0 || index >= ConfigData.getAlarmCount()) {
			mIndex = index = ConfigData.newAlarm();
			Log.e(TAG, "checkIndex() create new alarm at index=" + index);
			getIntent().putExtra("index", index);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.alarm_time_set);
        setContentView(R.layout.alarm_time_set_layout);
        
        Bundle b = getIntent().getExtras();
        // getInt returns 0 when the extra is absent.
        mIndex = b.getInt("index");
        
        checkIndex();
        
        // The result is preset to OK, so leaving without a button still makes the caller reload
        // the alarm at this index, which checkIndex has made valid.
        setActivityResult(mIndex, TYPE_OK);
        
        // Настройки для текущего будильника
        mAlarm = ConfigData.cloneAlarm(mIndex);

        mDays = (WDaysPreference)findPreference("rep_days");
        mDays.setOnPreferenceChangeListener(this);
        mTime = (TimePreference)findPreference("time");
        mTime.setActivity(this);
        mTime.setOnPreferenceChangeListener(this);
        mDescription = (EditTextPreference)findPreference("description");
        mDescription.setOnPreferenceChangeListener(this);
        mType = (ListPreference)findPreference("alarm_type");    
        mType.setOnPreferenceChangeListener(this);
        
        // Кнопка ОК
        Button btn = (Button)findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checked again just before saving, so changeAlarm gets an index in range.
				checkIndex();
				ConfigData.changeAlarm(AlarmTimeSetActivity.this, mIndex, mAlarm);
				setActivityResult(mIndex, TYPE_OK);
				finish();
			}
		});

        // Кнопка Отменить
        btn = (Button)findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setActivityResult(mIndex, TYPE_CANCEL);
				finish();
			}
		});
        
        // Кнопка Удалить будильник
        btn = (Button)findViewById(R.id.delete);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mAlarm is not saved; on TYPE_DELETE the caller removes the row at mIndex.
				ConfigData.deleteAlarm(AlarmTimeSetActivity.this, mIndex);
				setActivityResult(mIndex, TYPE_DELETE);
				finish();
			}
		});

        // restoreState runs here and again from onRestoreInstanceState. Both happen before
        // onResume, which then shows the restored copy.
        restoreState(savedInstanceState);
    }
    
    private void restoreState(Bundle savedInstanceState) {
		// Получаем сохраненное состояние
        if (savedInstanceState != null) {
			try {
				PersistentInputBuffer pi = new PersistentInputBuffer(savedInstanceState, "state");
				// An empty buffer leaves the fresh clone in place. A read error is logged, and the
				// clone is kept, because mAlarm is assigned only after a full read.
				if (pi.leftBytes() > 0) {
					AlarmData alarm = new AlarmData();
					alarm.read(0, pi);
					checkIndex();
					mAlarm = alarm;
				}
			} catch (Throwable ex) {
				Log.e(TAG, "Can't read saved state", ex);
			} 
        }
    }
    
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The widgets are refilled from mAlarm on every resume, including after the sound picker
		// returns.
		mDays.attach(mAlarm);
		mTime.setTime(mAlarm.Hour, mAlarm.Minute);
		mDescription.setText(mAlarm.Text);
		mDescription.setSummary(mAlarm.Text);
		setAlarmType(mAlarm.Sound.Type);
	}

	private final void setActivityResult(int index, int type) {
        Intent res_int = new Intent();
        res_int.putExtra("index", index);
        res_int.putExtra("type", type);
        // The code is RESULT_CANCELED on every path. AlarmSetActivity ignores it and acts on the
        // type extra.
        setResult(RESULT_CANCELED, res_int);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		PersistentOutputBuffer po = new PersistentOutputBuffer();
		try {
			// Only mAlarm is saved. mIndex comes back from the intent extra, which checkIndex may
			// have rewritten.
			mAlarm.write(po);
			po.put(outState, "state");
		} catch (Throwable ex) {
			Log.e(TAG, "Can't save state", ex);
		}
		super.onSaveInstanceState(outState);
	}
	
	private final void setAlarmType(CharSequence type) {
		
		// The entry values and names share positions, so the index found for the value also picks
		// the display name for the summary. The value string from the list, not the argument,
		// becomes mAlarm.Sound.Type.
		CharSequence[] values = mType.getEntryValues();
		CharSequence[] names = mType.getEntries();
		int index = Utils.searchInArray(values, type, 0);
		mType.setSummary(getResources().getString(R.string.alarm_type_summary, names[index]));
		String sd = values[index].toString();
		mType.setValue(sd);
		mAlarm.Sound.Type = sd;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		if (preference == mTime) {
			mAlarm.Hour = mTime.getHour();
			mAlarm.Minute = mTime.getMinute();
		} else if (preference == mDescription) {
			String s = ((CharSequence)newValue).toString();
			mDescription.setSummary(s);
			mDescription.setText(s);
			mAlarm.Text = s;
		} else if (preference == mType) {
			CharSequence key = (CharSequence)newValue;
			// The user type opens the sound picker. The type is applied only when the picker
			// returns, in onActivityResult.
			if (ConfigData.SoundData.getTypeIndex(key) == ConfigData.SoundData.TYPE_USER_INDEX) {
				// Настройка звука пользователя
				SelectSoundActivity.start(this, SelectSoundActivity.class, mAlarm);
			} else {
				setAlarmType(key);
			}
		}

		// Returning false keeps Android from storing the new value as a shared preference. Only
		// mAlarm keeps the edit, and the widgets are updated by hand above.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_CANCELED is taken as a chosen sound. Only its Sound part
		// replaces that of mAlarm, and the type becomes TYPE_USER.
		if (resultCode != RESULT_CANCELED) {
			AlarmData ad = AlarmData.create(data, SelectSoundActivity.ALARM_KEY);
			mAlarm.Sound = ad.Sound;
			setAlarmType(ConfigData.SoundData.TYPE_USER);
		}
	}
}
