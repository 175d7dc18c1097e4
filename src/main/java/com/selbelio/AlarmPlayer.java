/*
 * Picks the sound for an alarm and wraps it in a Handler-based controller. Calling start posts a
 * message that begins playback, an optional volume ramp, vibration and a bright-screen wake lock,
 * while a delayed message stops everything after the timeout. Stopping, by timeout or by stop,
 * runs the StopNotification callback once and undoes these side effects. Subclasses supply the
 * actual sound through the onStart, onStop and onChangeVolume hooks.
 */
package com.selbelio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.selbelio.sound.VibratorControl;

public class AlarmPlayer {
	static final String TAG = "AlarmPlayer";
	private static final boolean LOG_en = false;	
	
	public interface StopNotification {
	   	 void onStop(long alarm_id);
	   	 void onTimeout(long alarm_id);
	}

	long mAlarmId;
	/**
	 * The running alarm's sound settings, or the normal-alarm defaults when the id is not running.
	 */
	final ConfigData.SoundData mSound;
	
	
	protected AlarmPlayer(long alarm_id) {
		mAlarmId = alarm_id;
		ConfigData.RunningAlarm alm = ConfigData.findRunningAlarm(mAlarmId);
		mSound = alm != null ? alm.Sound : ConfigData.NormalAlarm;
	}
	
	
    /**
     * Retries MediaPlayer.create roughly every millisecond until it returns a player or timeout ms
     * pass; an interrupt ends the retries early. Returns null on failure.
     */
    private static MediaPlayer createPlayer(Context context, Uri uri, int resid, int timeout) {
		long start = System.currentTimeMillis();
		
		MediaPlayer mp = null;
		
		do {
			if (uri != null) mp = MediaPlayer.create(context, uri);
			else mp = MediaPlayer.create(context, resid);
			if (mp != null) break;
			try { Thread.sleep(1); }
			catch (InterruptedException e) {
				break;
			}
		}
		while (System.currentTimeMillis() - start < timeout);
		return mp;
	}

	
	public static Controller getController(Context context, long alarm_id) {
		AlarmPlayer aplayer = new AlarmPlayer(alarm_id);
		ConfigData.SoundData sound = aplayer.mSound;
		Controller result = null;
		try {
			int index = -1;
			if (sound.PathList != null && sound.PathList.length > 0) {
				index = 0;
				if (sound.PathList.length > 1) {
					// A single configured path is always used; with several, one is chosen at
					// random, so three paths give index 0, 1 or 2.
					index = (int)(Math.random() * sound.PathList.length);
				}
			}
			
			if (index >= 0) {
		    	String path = sound.PathList[index];
				MediaPlayer mp = createPlayer(context, Uri.parse(path), 0, 5000);
				if (mp != null) {
		    		result = aplayer.new PlayerController(mp, context);
		    	}
			}
			else {
				// With no configured paths, the bundled silent resource plays, so the timeout,
				// vibration and wake lock still run.
				MediaPlayer mp = createPlayer(context, null, R.raw.silent, 5000);
				if (mp != null) result = aplayer.new PlayerController(mp, context);
			}
			
		} catch (Throwable e) {
			Log.e(TAG, "Can't create configured alarm controller.", e);
			result = null;
		}
		
        if (result == null) {
			// Any failure above falls back to the bundled default alarm sound, with a longer wait
			// for the player.
			MediaPlayer mp = createPlayer(context, null, R.raw.defalarm, 10000);
			if (mp != null) result = aplayer.new PlayerController(mp, context);
        }
        
        if (result == null) {
			// Last resort: a controller with no sound that still times out, vibrates and wakes the
			// screen.
			result = aplayer.new Controller(context);
		}
        
        if (result != null) {
        	if (aplayer.mSound.AlarmUpVolume) {
        		// Rising volume starts at 0 and reaches the configured volume halfway through the
        		// alarm time.
        		result.setParams(sound.AlarmTime, 0f, sound.AlarmTime / 2, sound.Volume);
        	}
        	else {
        		result.setParams(sound.AlarmTime, aplayer.mSound.Volume);
        	}
        	
        	// Parsed as an integer with 0 as the default; a negative value leaves vibration off.
        	if (sound.Vibration != null) result.setVibration(context, Utils.parseInt(sound.Vibration, 0));
        }
        
        return result;
	}
	
	
	/**
	 * Because it is a Handler, all start, ramp and stop work runs on the looper of the thread that
	 * created it.
	 */
	public class Controller extends Handler {
		protected static final int MSG_TIME_STOP = 1;
		protected static final int MSG_START = 2;
		protected static final int MSG_UPDATE_VOLUME = 3;
		Context mContext;
		
		long mTimeout = 5000;
		float mStartVolume = 0.5f;
		float mMaxVolume = 0.5f;
		long mMaxVolumeTime = 0;
		long mStartTime = 0;
		
		boolean mPlaying = false;
		StopNotification mStopNotification = null;
		VibratorControl mVibrator = null;
		int mVibration = -1;
		
		protected PowerManager.WakeLock mWakeLock = null;
		
		
		public Controller(Context context) {
	         mPlaying = true;
	         mContext = context;
	         // If start is never called, the controller still stops itself after a minute; onStart
	         // replaces this with the configured timeout.
	         sendEmptyMessageDelayed(MSG_TIME_STOP, 60 * 1000);
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				onStop();
			}
			finally {
				super.finalize();
			}
		}
		
		
		public final void start() {
	        sendEmptyMessage(MSG_START);
		}

		
		public final void stop() {
			removeMessages(MSG_TIME_STOP);
			onStop();
		}
		
		
		/**
		 * Fixed volume: start and max are equal and the ramp time is 0, so onStart schedules no
		 * ramp messages.
		 */
		public final void setParams(long timeout, float volume) {
			mTimeout = timeout;
			mMaxVolume = volume;
			mStartVolume = volume;
			mMaxVolumeTime = 0;
		}
		
		
		public final boolean isPlaying() {
	    	return mPlaying;
	    }
	  
		public final void setOnStopNotification(StopNotification notif) {
	    	mStopNotification = notif;
	    }
		
		
		public final void setParams(long timeout, float start_volume, long max_vol_time, float max_volume) {
			mTimeout = timeout;
			mStartVolume = start_volume;
			mMaxVolume = max_volume;
			mMaxVolumeTime = max_vol_time;
		}
		

		public final void setVibration(Context context, int vibration) {
			if (vibration >= 0) {
				mVibrator = new VibratorControl(context);
				mVibration = vibration;
			}
		}
		
		
		protected void onChangeVolume(float volume) {}
		

		protected void onStart() {
			onChangeVolume(mStartVolume);

			mStartTime = System.currentTimeMillis();
			// Schedules the ramp only when it has a length and a change to make; onCalcVolume then
			// keeps rescheduling itself.
			if (mMaxVolumeTime > 0 && mStartVolume != mMaxVolume) {
				sendEmptyMessageDelayed(MSG_UPDATE_VOLUME, 100);
			}
			
			removeMessages(MSG_TIME_STOP);
			sendEmptyMessageDelayed(MSG_TIME_STOP, mTimeout);
			if (mVibration >= 0) {
				mVibrator.start(mVibration);
			}
			
			try { 
				// ACQUIRE_CAUSES_WAKEUP turns the screen on bright. Failures are only logged, so
				// playback still starts.
				mWakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Alarm" );
				mWakeLock.acquire();
			}
			catch (Throwable e) {
				Log.e(TAG, "Error while Screen on", e);
			}
			
			mPlaying = true;
		}

		
		protected void onStop() {
			mPlaying = false;
	        removeMessages(MSG_UPDATE_VOLUME);
	        removeMessages(MSG_TIME_STOP);	        
	        // The callback is dropped after its first call, so repeated stops notify only once.
	        if (mStopNotification != null) {
	        	mStopNotification.onStop(mAlarmId);
	        	mStopNotification = null;
	        }
	        
			if (mVibration >= 0) mVibrator.stop();
			
			try {
				if (mWakeLock != null) {
					mWakeLock.release();
					mWakeLock = null;
				}
			}
			catch (Throwable e) {
				Log.e(TAG, "Error while Screen off", e);
			}
		}
		
		
		/**
		 * Linear ramp example with start 0, max 0.8 and ramp time 30000 ms. At 15000 ms, tx is
		 * 0.5, giving 0.4, and another update is scheduled 100 ms later. From 30000 ms, tx clamps
		 * to 1, giving 0.8, and the updates stop.
		 */
		protected float onCalcVolume() {
			long t = System.currentTimeMillis() - mStartTime;
			float tx = (float)t / mMaxVolumeTime;
			if (tx > 1) tx = 1;
			else sendEmptyMessageDelayed(MSG_UPDATE_VOLUME, 100);
			return mStartVolume + (mMaxVolume - mStartVolume) * tx;
		}
		
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_START:  onStart(); break;
				case MSG_TIME_STOP: 
					// onTimeout fires first; onStop then delivers the onStop callback as well.
					if (mStopNotification != null) mStopNotification.onTimeout(mAlarmId);
					onStop();
                    break;
					
				case MSG_UPDATE_VOLUME: onChangeVolume(onCalcVolume());
					break;

                default: super.handleMessage(msg);
            }
		}
	}
	
	
	/**
	 * Plays a Ringtone. The base onChangeVolume does nothing, so ramp steps leave the ringtone's
	 * volume unchanged.
	 */
	public class RingController extends Controller {
		protected Ringtone mRingtone;
		
		public RingController(Ringtone ringtone, Context context) {
			super(context);
			mRingtone = ringtone;
		}

		protected void onChangeVolume(float volume) {
			super.onChangeVolume(volume);
		}

		
		protected void onStop() {
			mRingtone.stop();
			super.onStop();
		}

		
		protected void onStart() {
			super.onStart();
			mRingtone.play();
		}
	}
	

	public class PlayerController extends Controller {
		/**
		 * Raises the music stream to maximum while playing and restores the level read at
		 * construction on stop. The ramp scales the player's own volume within that level.
		 */
		AudioManager mAudioManager = null;
		protected MediaPlayer mPlayer;
		protected int mInitVolume = -1;
		
		
		public PlayerController(MediaPlayer player, Context context) {
			super(context);
			mPlayer = player;
			mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			mInitVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	
		protected void onChangeVolume(float volume) {
			mPlayer.setVolume(volume, volume);
			super.onChangeVolume(volume);
		}

		
		protected void onStop() {
			try {
				// Errors here are logged so the base cleanup, including notification and wake-lock
				// release, still runs.
				mPlayer.stop();
				mPlayer.release();
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitVolume, 0);
			}
			catch (Throwable e) {
				Log.e(TAG, "Error while onStop()", e);
			}
			
			super.onStop();
		}

		
		protected void onStart() {
			super.onStart();
			mPlayer.setLooping(true);
			mPlayer.start();
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
	}
	
}
