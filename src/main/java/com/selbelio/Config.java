/*
 * Holds process-wide static settings. A static initializer loads locale weekday and month names
 * and the API level once. init runs ConfigData.init and starts AlarmService on every call, and it
 * captures display metrics from the first Activity context it receives. The weekday helpers order
 * Calendar day constants starting from the calendar's first day of the week. convStrDimToPx uses
 * the stored densities, which keep their defaults until init has seen an Activity.
 */
package com.selbelio;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.selbelio.service.AlarmService;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Config {
	public static final boolean LOG_en = false;
	public static final boolean LOGD_en = true;
	public static final String TAG = "Config";
	
	public static String[] AmPm = { "am","pm" };
	
	/**
	 * Defaults that remain until init reads an Activity's display metrics.
	 */
	public static float DisplayDensity = 1;
	public static float ScaledDensity = 1;
	public static int DisplayDPI = 160;
	
	public static String WeekDays[];
	public static String ShortWeekDays[];
	public static String Months[];
	public static String ShortMonths[];
	
        
	private static boolean sInitialized = false;
	public final static synchronized boolean isInitialized()
	{ return sInitialized; }
	
static int ApiLevel;	
	
public static synchronized void init(Context context)
	{
			// These two calls run on every init, even when the class is already initialized.
			ConfigData.init(context);
			AlarmService.start(context, false); // initial start
		
		// Only the first call with an Activity context fills the metrics; later calls and other
		// contexts keep the existing values.
		if(mMetrics==null && context instanceof Activity){ // prefer to create from Activity context
			mMetrics = new DisplayMetrics();
			Activity a = (Activity)context;
			a.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			DisplayDensity = mMetrics.density;
			ScaledDensity = mMetrics.scaledDensity;
			DisplayDPI    = mMetrics.densityDpi;
		}
		
		sInitialized = true;
	}
	
	
	public static DisplayMetrics getMetrics()
	{ return mMetrics; }
	
	static DisplayMetrics mMetrics;
	
	static{
		// Fallback used if reading SDK_INT throws.
		ApiLevel = 3;
		try{
			ApiLevel = Build.VERSION.SDK_INT;
		}catch(Throwable e){}
		// The weekday arrays are indexed by Calendar DAY_OF_WEEK values and the month arrays by
		// Calendar.MONTH values.
		DateFormatSymbols sym = new DateFormatSymbols();
		WeekDays = sym.getWeekdays();
		ShortWeekDays = sym.getShortWeekdays();
		Months = sym.getMonths();
		ShortMonths = sym.getShortMonths();
	}
	
	public static String[] getWeekDayNames(Calendar cal, boolean shortweekdays)
	{
        String[] names = new String[7];		
        int minday = cal.getActualMinimum(Calendar.DAY_OF_WEEK);
        int maxday = cal.getActualMaximum(Calendar.DAY_OF_WEEK);                
        // Walks forward from the first day and wraps from the maximum to the minimum. With Monday
        // first this gives Monday through Saturday, then Sunday.
        int day = cal.getFirstDayOfWeek();
        for(int i=0;i<names.length;i++){
        	names[i] = shortweekdays ? ShortWeekDays[day] : WeekDays[day];
        	if(++day>maxday) day = minday;
        }		
        
        return names;
	}
	
	public static int[] getWeekDays(Calendar cal)
	{
        int[] names = new int[7];		
        int minday = cal.getActualMinimum(Calendar.DAY_OF_WEEK);
        int maxday = cal.getActualMaximum(Calendar.DAY_OF_WEEK);                
        int day = cal.getFirstDayOfWeek();
        for(int i=0;i<names.length;i++){
        	names[i] = day;
        	if(++day>maxday) day = minday;
        }		
        
        return names;
	}
	
	/**
	 * Sets bit i for each day constant; days 1 to 7 give 0xFE, which is 254.
	 */
	public static int getWeekDaysMask(Calendar cal)
	{
        int minday = cal.getActualMinimum(Calendar.DAY_OF_WEEK);
        int maxday = cal.getActualMaximum(Calendar.DAY_OF_WEEK);
        int m = 0;
        for(int i=minday;i<=maxday;i++){
        	m |= (1<<i);
        }
        return m;
	}
	
    public static float convStrDimToPx(CharSequence sdim, float def)
    {
    	float result = def;
    	if(sdim!=null){
	    	int i;
	    	String valid_char = "0123456789.";
	    	// Stops at the first character that is not a digit or a dot; if there is no leading
	    	// number, def is returned unchanged. Text such as "1.2.3" makes parseFloat throw to
	    	// the caller.
	    	for(i=0;i<sdim.length() && valid_char.indexOf(sdim.charAt(i)) >=0 ;i++){}
	    	if(i>0){
		    	CharSequence unit = sdim.subSequence(i, sdim.length());
		    	result = Float.parseFloat(sdim.subSequence(0,i).toString());
		    	
		    	if("dp".contentEquals(unit)){
		    		result *= DisplayDensity;
		    	}else
		    	if("mm".contentEquals(unit)){
		    		// The mm and pt factors equal 160/25.4 and 160/72, so every unit assumes 160
		    		// px per inch at density 1. For example, "10dp" at density 2 gives 20.
		    		result *= 6.2992126f * DisplayDensity;
		    	}else
		    	if("in".contentEquals(unit)){
		    		result *= 160 * DisplayDensity;
		    	}else
		    	if("pt".contentEquals(unit)){
		    		result *= 2.22222f * DisplayDensity;
		    	}else
		    	if("px".contentEquals(unit)){
		    		// nothing to do
		    	}else 
		    	{ // "sp" and other
		    		// A missing or unknown unit is scaled like sp, so "12" alone counts as 12sp.
		    		result *= ScaledDensity;
		    	}
	    	}
    	}
    	return result;    	
    }
}
