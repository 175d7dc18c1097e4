/*
 * Static helpers that change window and system settings: screen brightness through the window
 * attributes, button backlight through the buttonBrightness field of WindowManager.LayoutParams,
 * found by reflection when it exists, and airplane mode through Settings.System followed by a
 * broadcast. The helpers that return a value report success as a boolean, and setAirplaneMode
 * returns nothing; all three setters log any Throwable instead of throwing it. The nested
 * BatteryState copies the battery broadcast into public fields and forwards each update to its
 * listener. Its constructor reads the current state once; start and stop register and unregister
 * for later updates.
 */
package com.selbelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class HardwareControl {
	static final String TAG = "HardwareControl";
	
	private static final boolean LOGD_en = true;
	private static final boolean LOG_en = false;	
	
	public static final int BUTTONS_LIGHT_OFF = -1;
	public static final int BUTTONS_LIGHT_SYSTEM = 0;
	public static final int BUTTONS_LIGHT_ON = 1;	
	
	/**
	 * Returns true once the attributes are applied; a negative value asks Android for the default
	 * brightness.
	 */
	public static final boolean setBrightness(Window window, float brightness){
		boolean rc = false;
		try{
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightness;
            window.setAttributes(lp);
            rc = true;
		}catch(Throwable t){
			Log.e(TAG, "setBrightness error:", t);
		}
		return rc;
	}	
	
	
	public static final boolean setButtonsLight(Window window, int lightmode){
		boolean rc = false;
		try{
			// try reflection
			Field buttonBrightness=null;
			try{
				// When the field is absent, the method returns false and leaves the window
				// untouched.
				buttonBrightness = WindowManager.LayoutParams.class.getField("buttonBrightness");
			}catch(NoSuchFieldException ex){}					
			if(buttonBrightness!=null){
	            WindowManager.LayoutParams lp = window.getAttributes();
	            buttonBrightness = lp.getClass().getDeclaredField("buttonBrightness");
	            // Maps OFF to 0, SYSTEM to -1 and ON to 1.0; any other mode keeps this initial -1,
	            // the system default.
	            float bBr = BUTTONS_LIGHT_OFF;
	            switch(lightmode){
				case BUTTONS_LIGHT_OFF :
					bBr = 0;
					break;
				case BUTTONS_LIGHT_SYSTEM : 
					bBr = -1; // system default
					break;
				case BUTTONS_LIGHT_ON		: 
					bBr = 1.0f;
					break;	
				}
	            
	            buttonBrightness.setFloat(lp, bBr);
	            window.setAttributes(lp);
	            rc = true;
            }
		}catch(Throwable t){
			Log.e(TAG, "setButtonsLight error:", t);
		}
		return rc;
	}
	
	public static final boolean isAirplaneMode(Context context) {
	    // A missing setting counts as off.
	    return Settings.System.getInt(context.getContentResolver(),
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static final void setAirplaneMode(Context context, boolean on){
		try {
			// Writes and broadcasts only when the state actually changes, so repeated calls do
			// nothing; any exception is logged.
			if(isAirplaneMode(context)!=on){
				Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
			    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			    intent.putExtra("state", on);
	            context.sendBroadcast(intent);
			}	
		}catch(Throwable t){
			Log.e(TAG, "setAirplaneMode() error:", t);
		}
	}
	
	
	public static interface BatteryListener{
		void onChange(BatteryState bs);
	}
	
	/**
	 *  Listen and report battery params
	 */
	public static class BatteryState
	{
		private static final String TAG="BatteryState";
	    public float Capacity;    // 0-1
	    public int Temp;
	    public int Voltage;
	    public int Charging;
	    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // For example, level 45 and scale 100 give 0.45; a missing level gives -0.01.
                Capacity = (float)level / scale;
                Temp     = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                Voltage  = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // Plug type, with 0 when not plugged in.
                Charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                if(mBatteryListener!=null)
                	mBatteryListener.onChange(BatteryState.this);
            }
        };
        
		BatteryListener mBatteryListener;
		/**
		 * Tracks registration so that stop unregisters only what start registered.
		 */
		protected boolean mStart = false;
        private Context mContext;
        
	    public BatteryState(Context context, BatteryListener l){
	       mBatteryListener = l; 
	       mContext = context;
           IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
           // Registering a null receiver only returns the current sticky battery intent, which is
           // fed through onReceive. This notifies the listener once, synchronously, before the
           // constructor returns.
           Intent batteryStatus = mContext.registerReceiver(null, ifilter);
           if(batteryStatus!=null)
        	   batteryReceiver.onReceive(mContext, batteryStatus); // fetch initial state
	    }

	    public void start(){    	
	    	// Unregisters first so that repeated start calls never hold two registrations.
	    	stop(); // remove before
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
            mContext.registerReceiver(batteryReceiver, ifilter);
            mStart = true;       
	    }
	    
	    public void stop(){
	    	if(mStart){ // remove Receiver only if was started
		    	try{
	    			mContext.unregisterReceiver(batteryReceiver);
	    			// mStart stays true if unregistering throws.
	    			mStart=false;
		    	}catch(Throwable t){
		    		Log.e(TAG, "Error while unregisterReceiver", t);
		    	}
	    	}
	    }
	    
	}
}
