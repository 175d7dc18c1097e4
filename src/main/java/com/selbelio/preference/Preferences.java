/*
 * Settings screen that loads its layout from XML, then copies each current value from the static
 * ConfigData fields into the matching widget. It installs a change listener that writes the new
 * value back to ConfigData and calls postWriteConfig. The screen-on time and charger screen mode
 * can trigger a confirmation dialog before they are applied. Turning on AMOLED optimisation forces
 * backlight dimming off, moves the charger mode away from CHARGE_SCREEN_ON and caps screen-on
 * time, then updates those list widgets to match. The colour list is filled at runtime with tinted
 * copies of a demo bitmap.
 */
package com.selbelio.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.selbelio.ConfigData;
import com.selbelio.R;

public class Preferences extends PreferenceActivity {
	
	static final String TAG = "Preferences";
	
    /**
     * One entry per colour choice. The index of each entry is also its row position in the colour
     * list built in onCreate.
     */
    public static final int[] DisplayColors = new int[] {
		0xffffffff,
		0xffff0000,
		0xffff8040,         	
		0xffffff00,
		0xff00ff00,     	
		0xff00ffaa,	
		0xff80ffff,
		0xff0080ff,
		0xff0000ff,
		0xffaa00ff,
		0xffff00ff,
		0xffff00aa
	};
    
    /**
     * These three arrays are parallel: row i shows PortraitModeBitmaps[i] and stores
     * PortraitModeValues[i], while the labels stay blank.
     */
    public static final int[] PortraitModeBitmaps = new int[] {
    	R.drawable.display_demo_cal,
    	R.drawable.display_demo_no_cal,
    	R.drawable.display_demo_port
    };
    public static final String[] PortraitModeValues = new String[] {
    	"0",
    	"1",
    	"2"
    };
    public static final String[] PortraitModeNames = new String[] {
    	"",
    	"",
    	"",
    };
    
    @SuppressWarnings("deprecation")
	private final void updateListSummary(Preference pref, int idx, int resid) {
    	String strs[];

    	strs = getResources().getStringArray(resid);
    	if (idx >= 0 && idx < strs.length)
            pref.setSummary(strs[idx]);
    }
    
    protected final void AMOLEDWarning(DialogInterface.OnClickListener oklist,
    		DialogInterface.OnClickListener cancellist) {
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A null cancel listener is replaced by one that only dismisses the dialog. Because the
		// dialog is not cancelable, the user must pick yes or no.
		if (cancellist == null)
			cancellist = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
			};
		
	   	builder.setMessage(R.string.amoled_warning_dialog_text)
	   	       .setTitle(R.string.amoled_optim_dialog_title)
	   	       .setCancelable(false)
	   	       .setIcon(android.R.drawable.ic_dialog_alert)
	   	       .setPositiveButton(R.string.yes, oklist)
	   	       .setNegativeButton(R.string.no, cancellist);
	   	AlertDialog alert = builder.create();
	   	alert.show();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        int idx;
        
        final ListPreference ScreenOnTime_lpref = (ListPreference) findPreference("screen_on_time");
        // A stored time that matches no list value falls back to the first entry.
        idx = ScreenOnTime_lpref.findIndexOfValue(Integer.toString(ConfigData.ScreenOnTime));
        if (idx < 0) idx = 0;
        ScreenOnTime_lpref.setValueIndex(idx);
        updateListSummary(ScreenOnTime_lpref, idx, R.array.screen_on_summary);
        ScreenOnTime_lpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String v = newValue.toString();
				final int t = Integer.parseInt(v);
				// Values up to 10*60*1000 = 600000 ms are applied at once, and anything longer
				// first shows the warning. This branch does not check AMOLEDoptim. Returning true
				// below stores the longer value in the list before the user answers.
				if (t <= 10*60*1000) {
					ConfigData.ScreenOnTime = t;
					int idx = ScreenOnTime_lpref.findIndexOfValue(v);
					updateListSummary(ScreenOnTime_lpref, idx, R.array.screen_on_summary);					
					ConfigData.postWriteConfig();
				} else {
					AMOLEDWarning(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ConfigData.ScreenOnTime = t;
							int idx = ScreenOnTime_lpref.findIndexOfValue(v);
							ScreenOnTime_lpref.setValueIndex(idx);
							updateListSummary(ScreenOnTime_lpref, idx, R.array.screen_on_summary);							
							ConfigData.postWriteConfig();
                            dialog.cancel();
                        }					
					},
					new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
			            	// Answering "no" resets both ConfigData and the list to the 600000 ms
			            	// entry, undoing the value the list already stored.
			            	int t = 10*60*1000;
							ConfigData.ScreenOnTime = t;
							int idx = ScreenOnTime_lpref.findIndexOfValue(Integer.toString(t));
							ScreenOnTime_lpref.setValueIndex(idx);							
							updateListSummary(ScreenOnTime_lpref, idx, R.array.screen_on_summary);
							ConfigData.postWriteConfig();
	                       dialog.cancel();
	                   }
					});
				}
				return true;
			}
		});
        
        final ListPreference BacklightDimming_lpref = (ListPreference) findPreference("backlight_modex");
        // List index 0 means dimming on and index 1 means off. The listener below maps value "0"
        // back to true.
        idx = (ConfigData.BacklightDimming ? 0 : 1);
        BacklightDimming_lpref.setValueIndex(idx);
        updateListSummary(BacklightDimming_lpref, idx, R.array.backlight_mode_summary);
        BacklightDimming_lpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String v = newValue.toString();
				final int t = Integer.parseInt(v);
				ConfigData.BacklightDimming = (t == 0);
				ListPreference lpref = (ListPreference) preference;
				updateListSummary(preference, lpref.findIndexOfValue(v), R.array.backlight_mode_summary);
				ConfigData.postWriteConfig();
				return true;
			}        	
        });
        
        final ListPreference ScreenMode_lpref = (ListPreference) findPreference("charger_screen_mode");
        idx = ScreenMode_lpref.findIndexOfValue(Integer.toString(ConfigData.ScreenOnIfCharge));
        if (idx < 0) idx = 0;
        ScreenMode_lpref.setValueIndex(idx);
        updateListSummary(ScreenMode_lpref, idx, R.array.charger_allways_on_texts);        
        ScreenMode_lpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final String v = newValue.toString();
				final int t = Integer.parseInt(v);
				// Only the combination of AMOLED optimisation with CHARGE_SCREEN_ON needs
				// confirmation, and every other choice is saved immediately. setValueIndex(t) uses
				// the parsed value as a list position, so the list's values must equal their
				// positions.
				if (!ConfigData.AMOLEDoptim || t != ConfigData.CHARGE_SCREEN_ON) {
					ConfigData.ScreenOnIfCharge = t;
					ScreenMode_lpref.setValueIndex(t);
					updateListSummary(ScreenMode_lpref, ScreenMode_lpref.findIndexOfValue(v), R.array.charger_allways_on_texts);
					ConfigData.postWriteConfig();
				} else {
					AMOLEDWarning(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ConfigData.ScreenOnIfCharge = t;
							ScreenMode_lpref.setValueIndex(t);
							updateListSummary(ScreenMode_lpref, ScreenMode_lpref.findIndexOfValue(v), R.array.charger_allways_on_texts);							
							ConfigData.postWriteConfig();
                            dialog.cancel();
                        }					
					}, null);
					// The list keeps the old mode until "yes" selects the new one.
					return false;
				}
				return true;
			}
		});
        
        // Each checkbox below follows the same pattern: show the ConfigData flag, then on change
        // store the Boolean and request a config write.
        final CheckBoxPreference startOnPlugBox = (CheckBoxPreference) findPreference("charger_start");
        startOnPlugBox.setChecked(ConfigData.StartOnPlug);
        startOnPlugBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.StartOnPlug = ((Boolean)newValue).booleanValue();
				ConfigData.postWriteConfig();
				return true;
			}
        });
        
        final CheckBoxPreference hour12Box = (CheckBoxPreference) findPreference("hour12");
        hour12Box.setChecked(ConfigData.Mode12Hour);
        hour12Box.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.Mode12Hour = ((Boolean)newValue).booleanValue();
				ConfigData.postWriteConfig();
				return true;
			}
        });
        
        final CheckBoxPreference flightModeBox = (CheckBoxPreference) findPreference("flight_mode");
        flightModeBox.setChecked(ConfigData.SetFlightMode);
        flightModeBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.SetFlightMode = ((Boolean)newValue).booleanValue();
				ConfigData.postWriteConfig();
				return true;
			}
        });
        
        final CheckBoxPreference showBatteryBox = (CheckBoxPreference) findPreference("show_battery");
        showBatteryBox.setChecked(ConfigData.ShowBattery);
        showBatteryBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.ShowBattery = ((Boolean)newValue).booleanValue();
				ConfigData.postWriteConfig();
				return true;
			}
        });
                
        final CheckBoxPreference showSunBox = (CheckBoxPreference) findPreference("show_sun");
        showSunBox.setChecked(ConfigData.ShowSun);
        showSunBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.ShowSun = ((Boolean)newValue).booleanValue();
				ConfigData.postWriteConfig();
				return true;
			}
        });
                
        final CheckBoxPreference showSecondsBox = (CheckBoxPreference) findPreference("show_seconds");
        showSecondsBox.setChecked(ConfigData.ShowSeconds);
        showSecondsBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.ShowSeconds = ((Boolean)newValue).booleanValue();
				ConfigData.postWriteConfig();
				return true;
			}
        });
        
        Bitmap srcbmp = BitmapFactory.decodeResource(getResources(), R.drawable.display_demo);
        Paint paint = new Paint();
		
        Bitmap displays[] = new Bitmap[DisplayColors.length];
        String values[] = new String[DisplayColors.length];
        String names[] = new String[DisplayColors.length];
        Bitmap.Config cfg;
        
        for (int i = 0; i < DisplayColors.length; ++i) {
        	// getConfig can return null for decoded formats with no public Bitmap.Config. In that
        	// case ARGB_8888 is used for the copy.
        	cfg = srcbmp.getConfig();
        	if (cfg == null)
        		cfg = Bitmap.Config.ARGB_8888;
        	Bitmap bmp = Bitmap.createBitmap(srcbmp.getWidth(),
        			srcbmp.getHeight(), cfg);
    		Canvas canvas = new Canvas(bmp);
    		// Filling with opaque black first makes any transparent areas of the demo bitmap
    		// appear black behind the tinted copy.
    		canvas.drawColor(0xff000000);
    		paint.setColorFilter(ConfigData.getFilter(DisplayColors[i], 1.0f, 0));
    		canvas.drawBitmap(srcbmp, 0, 0, paint);
    		displays[i] = bmp;
    		// The entry value is the colour in unsigned hex. For example, 0xffffffff becomes
    		// "ffffffff" rather than the signed decimal "-1".
    		values[i] = Integer.toHexString(DisplayColors[i]);
    		names[i] = "";
        }
        
        ImageListPreference displayPref = (ImageListPreference) findPreference("imageList");
        displayPref.setBitmaps(displays);
        displayPref.setEntryValues(values);
        displayPref.setEntries(names);
        // The current colour is matched by the same hex form used for the entry values. A colour
        // not in DisplayColors falls back to the first entry.
        String s = Integer.toHexString(ConfigData.DisplayColor);
        idx = displayPref.findIndexOfValue(s);
        if (idx < 0) idx = 0;
        displayPref.setValueIndex(idx);
        displayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Parsing through long is needed because "ffffffff" is 4294967295, which overflows
				// Integer.parseInt. The int cast then restores -1, which equals 0xffffffff.
				ConfigData.DisplayColor = (int) Long.parseLong((String)newValue, 16);
				ConfigData.postWriteConfig();
				return true;
			}        	
        });
        
        final ImageListPreference portraitPref = (ImageListPreference) findPreference("portrait_list");
        // Portrait rows use drawable resource ids and their own row layout instead of generated
        // bitmaps.
        portraitPref.setItemLayoutId(R.layout.portrait_list_item);
        portraitPref.setResources(PortraitModeBitmaps);
        portraitPref.setEntryValues(PortraitModeValues);
        portraitPref.setEntries(PortraitModeNames);
        // The values are matched as hex strings. For 0, 1 and 2, hex and decimal are the same, so
        // "2" finds the third entry.
        idx = portraitPref.findIndexOfValue(Integer.toHexString(ConfigData.PortraitMode));
        // Config file may have values not supported by this particular release of application
        if (idx < 0) idx = 0;
        portraitPref.setValueIndex(idx);
        portraitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ConfigData.PortraitMode = (int) Long.parseLong((String)newValue, 16);
				ConfigData.postWriteConfig();
				return true;
			}
        });
        
        final CheckBoxPreference amoledOptimBox = (CheckBoxPreference) findPreference("amoled_optim");
        amoledOptimBox.setChecked(ConfigData.AMOLEDoptim);
        amoledOptimBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean amoledInfoRequired = false;
				boolean v = ((Boolean)newValue).booleanValue();
				ConfigData.AMOLEDoptim = v;
				// Enabling the option rewrites any conflicting settings, both in ConfigData and in
				// their list widgets. Disabling it only stores the flag.
				if (v) {
					// The info dialog is needed if dimming was on before being forced off, or if
					// either check below changes a value.
					amoledInfoRequired = ConfigData.BacklightDimming;
					// update backlight mode to off
					ConfigData.BacklightDimming = false;
					BacklightDimming_lpref.setValueIndex(1);
					updateListSummary(BacklightDimming_lpref, 1, R.array.backlight_mode_summary);
					int m = Integer.parseInt(ScreenMode_lpref.getValue());
					switch (m) {
					case ConfigData.CHARGE_SCREEN_ON:
						amoledInfoRequired = true;
						// option "always on while charging" still available - forbid
						ConfigData.ScreenOnIfCharge = ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M;
						// Index 3 is assumed to be the list row for CHARGE_SCREEN_SCREEN_SAVER_M,
						// given the value-equals-position layout used by the charger list.
						ScreenMode_lpref.setValueIndex(3);
						updateListSummary(ScreenMode_lpref, 3, R.array.charger_allways_on_texts);
						break;						
					}
					if (ConfigData.ScreenOnTime > 10*60*1000) {
						amoledInfoRequired = true;
						// option "screen on time" > 10 minutes - forbid
						ConfigData.ScreenOnTime = 10*60*1000;
						int idx = ScreenOnTime_lpref.findIndexOfValue(Integer.toString(10*60*1000));
						ScreenOnTime_lpref.setValueIndex(idx);
						updateListSummary(ScreenOnTime_lpref, idx, R.array.screen_on_summary);
					}
				}
				// A single write covers the flag and every value forced above.
				ConfigData.postWriteConfig();
				if (amoledInfoRequired) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this); 
					builder.setMessage(R.string.amoled_optim_dialog_text).
						setTitle(R.string.amoled_optim_dialog_title).
						setCancelable(false).
						setIcon(android.R.drawable.ic_dialog_alert).
						setPositiveButton(R.string.dialog_display_type_amoled, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				return true;
			}        	
        });
    }
}
