/*
 * Keeps a clock screen lit on a timer and dims or blanks it afterwards, with the brightness set
 * from config and changed by vertical drags. On resume, onSetIntent and onStartView register a
 * battery receiver and call updateScreenOn. That call sets window flags, takes a wake lock and
 * schedules MSG_DISPLAY_OFF, which later shows a screensaver, blanks the screen or leaves it on,
 * depending on charging and config. startUpdate drives MSG_DISPLAY_UPDATE redraws aligned to
 * period boundaries through the same handler. Nested classes lay out digit bitmaps for the time,
 * lay out a month grid as positioned text, and turn touches on registered areas into down, move
 * and click callbacks.
 */
package com.selbelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selbelio.Utils.FloatExpandableBuffer;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Subclasses customise it through getView, getScreenSaver, onBatteryState, onSetIntent,
 * onStartView and onStopView; the rest of the screen-on and brightness logic is final.
 */
public class DisplayClockAcivity extends Activity {
    static final String TAG = "DisplayClockAcivity";

    private static final boolean LOGD_en = true;
    private static final boolean LOG_en = false;
    private static final int SCREENSAVER_PERIOD = 5 * 60000;

    /**
     * What-codes for mHandler. Every send of MSG_DISPLAY_OFF and MSG_BUTTON_LIGHT_OFF removes
     * pending copies first, so only the newest delay counts.
     */
    private static final int MSG_DISPLAY_UPDATE = 0;
    private static final int MSG_DISPLAY_OFF = 1;
    private static final int MSG_BUTTON_LIGHT_OFF = 3;


    /**
     * Non-null only between the acquire in updateScreenOn and releaseWakeLock.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * True while updateScreenOn's window flags are in force; setBrightness does nothing while it
     * is false.
     */
    private boolean mScreenLocked = false;
    /**
     * Lets resetButtonLight switch the button light on only once per on-period, while still
     * restarting its 15 s off timer each time.
     */
    private boolean mButtonLight = false;



    /**
     * Holds one child at a time, either the clock view or the screensaver; every swap calls
     * removeAllViews before adding.
     */
    FrameLayout mLayout;

    /**
     * Null while the screensaver is shown, so update ticks skip the redraw.
     */
    ClockView mView = null;
    View mScreenSaver = null;
    /**
     * True from onResume to onPause; TouchView.dispatchDraw paints plain black while it is false.
     */
    private boolean mViewStarted = false;
    /**
     * Milliseconds between refresh ticks; 0 stops the tick from rescheduling itself.
     */
    protected int mUpdatePeriod = 0;
    /**
     * Last plugged state seen; only AC or USB counts as charging, so other plug types read as not
     * charging.
     */
    protected boolean mCharging = false;
    protected int mUpdateCounter = 0;


    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level becomes a fraction of the scale, e.g. level 45 of scale 100 gives 0.45; a
            // missing scale defaults to 100.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int maxlevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int charge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            boolean ch = (charge == BatteryManager.BATTERY_PLUGGED_AC || charge == BatteryManager.BATTERY_PLUGGED_USB);
            onBatteryState((float) level / (float) maxlevel, ch);
            // Only a change in plugged state acts. With StartOnPlug, plugging in restarts the
            // screen-on timer and unplugging closes the activity; otherwise either change restarts
            // the timer.
            if (mCharging != ch) {
                mCharging = ch;
                if (ConfigData.StartOnPlug) {
                    if (mCharging)
                        updateScreenOn();
                    else
                        finish();
                } else {
                    updateScreenOn();
                }
            }
        }
    };


    boolean mScreenOnOff = false;

    /**
     * Registered in onStartView together with the battery receiver, and unregistered with it in
     * onStopView; its handler only posts a runnable with an empty body.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * Acts only when no screensaver is up. It detaches the clock view and nulls mView, so update
     * ticks stop redrawing it until stopScreenSaver builds a new one.
     */
    private final void showScreensaver() {
        if (mScreenSaver == null) {
            mLayout.removeAllViews();
            if (mView != null) {
                mView.setVisibility(View.INVISIBLE);
                mView = null;
            }
            mScreenSaver = getScreenSaver(this);
            mLayout.addView(mScreenSaver);
            mLayout.bringChildToFront(mScreenSaver);
        }
    }


    /**
     * Builds a new clock view through getView instead of reusing the old one. mScreenSaver is
     * cleared first, so the updateScreenOn call at the end does not call back into this method.
     */
    protected final void stopScreenSaver() {
        if (mScreenSaver != null) {
            mScreenSaver = null;
            mLayout.removeAllViews();
            mLayout.addView(mView = getView(this));
            updateScreenOn();
        }
    }


    public void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_DISPLAY_UPDATE:
                // The brightness is reapplied on every tick, so a brightness changed in config
                // takes effect at the next refresh.
                setBrightness(ConfigData.getScreenBrightness());
                mUpdateCounter++;
                if (mView != null) {
                    mView.refreshTime();
                }
                // The next tick lands 5 ms past the next multiple of the period: with a 60000 ms
                // period and t % 60000 = 42000, p = 60000 - 42000 + 5 = 18005 ms.
                if (mUpdatePeriod > 0) {
                    long t = System.currentTimeMillis();
                    // schedule the next refresh just after the next period boundary
                    long p = mUpdatePeriod - t % mUpdatePeriod + 5;
                    Log.d(TAG, "Update period=" + p + " time ms=" + (t % 60000));
                    mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_UPDATE, p);
                }
                break;
            case MSG_BUTTON_LIGHT_OFF:
                // Fires 15 s after the last resetButtonLight call and turns the button light off
                // again.
                HardwareControl.setButtonsLight(getWindow(), -1);
                mButtonLight = false;
                break;
            case MSG_DISPLAY_OFF:
                // Without a charger the CHARGE_SCREEN_OFF branch is always taken. Only while
                // charging does the ScreenOnIfCharge setting choose between a screensaver,
                // blanking, or leaving the screen on.
                int x = ConfigData.ScreenOnIfCharge;
                if (!mCharging) {
                    x = ConfigData.CHARGE_SCREEN_OFF;
                }
                switch (x) {
                    case ConfigData.CHARGE_SCREEN_SCREEN_SAVER_S:
                    case ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M:
                    case ConfigData.CHARGE_SCREEN_SCREEN_SAVER_L:
                        showScreensaver();
                        break;
                    case ConfigData.CHARGE_SCREEN_OFF:
                        // Brightness 0 is applied while mScreenLocked is still true, because
                        // releaseWakeLock clears that flag and setBrightness then ignores calls.
                        // The release is posted, so it runs after this message is handled.
                        setBrightness(0);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                releaseWakeLock();
                            }
                        });
                        break;
                    default:
                        // Any other setting keeps the screen lit; an AMOLED-optimised display
                        // still swaps to the screensaver.
                        if (ConfigData.AMOLEDoptim) {
                            showScreensaver();
                        }
                }
                break;
        }
    }

    /**
     * Hook for subclasses; level is a fraction from 0 to 1 and charging follows the AC-or-USB
     * rule.
     */
    protected void onBatteryState(float level, boolean charging) {

    }

    /**
     * Applies the answer to the first-run display-type dialog. AMOLED selects green digits, caps
     * the screen-on time at 600000 ms and turns always-on while charging into the medium
     * screensaver. It also clears BacklightDimming, so setBrightness dims with a black overlay.
     * The config is saved, the question flag cleared, and the activity restarts itself so onCreate
     * runs again with the new settings.
     */
    private final void setTypeOfDisplay(boolean amoled) {
        isShowingDialog = false;
        ConfigData.AMOLEDoptim = amoled;
        ConfigData.BacklightDimming = !amoled;
        if (amoled) {
            ConfigData.DisplayColor = Color.GREEN;
            if (ConfigData.ScreenOnTime > 600000)
                ConfigData.ScreenOnTime = 600000;
            if (ConfigData.ScreenOnIfCharge == ConfigData.CHARGE_SCREEN_ON)
                ConfigData.ScreenOnIfCharge = ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M;
        }
        ConfigData.AMOLEDquestion = false;
        ConfigData.postWriteConfig();
        Intent intent = new Intent(this, this.getClass());
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config.init runs before the view is built because ClockView's constructor reads the
        // screen brightness from ConfigData.
        Config.init(this);
        mLayout = new FrameLayout(this);
        mLayout.addView(mView = getView(this));
        setContentView(mLayout);

        // The dialog cannot be cancelled, so the only way out is one of the two buttons, each of
        // which calls setTypeOfDisplay. While it is up, isShowingDialog keeps setBrightness at 0.5
        // or more.
        if (ConfigData.AMOLEDquestion) {
            isShowingDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_display_type_text).setTitle(R.string.dialog_display_type_caption)
                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.dialog_display_type_amoled, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setTypeOfDisplay(true);
                        }
                    })
                    .setNegativeButton(R.string.dialog_display_type_lcd, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setTypeOfDisplay(false);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }


    public boolean isStarted() {
        return mViewStarted;
    }

    @Override
    protected void onPause() {
        // The flag is cleared before teardown, so any draw during or after onStopView paints
        // black.
        mViewStarted = false;
        onStopView();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both onSetIntent and onStartView call updateScreenOn. Its flag and wake-lock steps act
        // only once, so the second call just restarts the off timer.
        onSetIntent(getIntent());
        mViewStarted = true;
        onStartView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSetIntent(intent);
    }

    /**
     * Clearing mScreenLocked makes updateScreenOn add the window flags again; the wake lock, if
     * still held, is kept rather than taken twice.
     */
    protected void onSetIntent(Intent intent) {
        mScreenLocked = false;
        updateScreenOn();
    }

    protected void onStartView() {
        IntentFilter filterScreen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filterScreen);
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the last broadcast. Feeding it
        // straight to the receiver sets mCharging now instead of waiting for the next battery
        // event.
        Intent intent = registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            mBatteryReceiver.onReceive(this, intent);
        }
        // Resetting the flag makes resetButtonLight switch the light on again even if it believed
        // the light was already on.
        mButtonLight = false;
        resetButtonLight();
        updateScreenOn();
    }

    /**
     * Unregisters the receivers registered in onStartView and drops the screen lock that its
     * updateScreenOn took. Unregistering a receiver that is not registered throws, so this must
     * only follow onStartView, as the onResume and onPause pairing does.
     */
    protected void onStopView() {
        stopUpdate();
        unregisterReceiver(mBatteryReceiver);
        unregisterReceiver(mScreenReceiver);
        // Without this, an off message still pending from updateScreenOn could fire after pause
        // and blank the screen or show the screensaver.
        mHandler.removeMessages(MSG_DISPLAY_OFF);
        releaseWakeLock();
    }

    /**
     * Factory hook; the activity calls it in onCreate and whenever the screensaver is dismissed.
     */
    protected ClockView getView(Context context) {
        return new ClockView(context);
    }

    /**
     * Factory hook for the view swapped in when the screen times out; the default is an empty
     * View.
     */
    protected View getScreenSaver(Context context) {
        return new View(context);
    }

    /**
     * Runs one tick at once and then aligned ticks every period; a period of 0 gives a single
     * refresh.
     */
    public void startUpdate(int period) {
        mUpdatePeriod = period;
        mHandler.removeMessages(MSG_DISPLAY_UPDATE);
        mHandler.sendEmptyMessage(MSG_DISPLAY_UPDATE);
    }

    public void stopUpdate() {
        mUpdatePeriod = 0;
        mHandler.removeMessages(MSG_DISPLAY_UPDATE);
    }


    protected class ClockView extends TouchView {
        public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        public ClockView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public ClockView(Context context) {
            super(context);
            init(context);
        }

        /**
         * Uses the activity's setBrightness, which only has an effect once updateScreenOn has set
         * mScreenLocked.
         */
        private void init(Context context) {
            setBrightness(ConfigData.getScreenBrightness());
            setDrawingCacheEnabled(false);
        }

        public void refreshTime() {
            // postInvalidate only schedules a redraw, so the tick handler never draws directly.
            postInvalidate();
        }

        public void onClearCache() {
        }

        /**
         * Brightness at finger-down; every drag step is computed from it rather than from the
         * previous step.
         */
        float mTouchBright;

        @Override
        protected void onDown(float x, float y, int id) {
            mTouchBright = ConfigData.getScreenBrightness();
        }

        // vertical drag changes the brightness on a power curve; it is saved when the finger is lifted
        @Override
        protected void onMove(float dx, float dy, int id, int srcid, boolean last) {
            // The 0.01 floor keeps pow from raising zero to a negative power. On a 1.8 power curve
            // with density 1 (sens 36), b = 0.25 gives x = 2.16. Dragging 36 px down gives x =
            // 3.16 and b = 0.13, while 36 px up gives x = 1.16 and b = 0.77.
            float b = Math.max(0.01f, mTouchBright);
            final float coef = 1.8f;
            float sens = 20.0f*Config.DisplayDensity*coef;
            float x = (float)Math.pow(b,-1.0f/coef);
            // x is kept above zero so the pow below stays finite; the result is then clamped to
            // 0.01..1.
            x = Math.max(x+dy/sens,1e-10f);
            Log.e(TAG,"x="+x);
            b = (float)Math.pow(x, -coef);
            b = Math.max(0.01f,Math.min(1,b));
            setBrightness(b);
            if (LOGD_en) Log.d(TAG, "Set Window brightness " + b);
            // Only the move reported on finger-up saves to config; earlier moves change only the
            // window.
            if (last) {
                ConfigData.setScreenBrightness(b);
            }
        }
    }

    /**
     * Does nothing unless the screen is held on. With backlight dimming, the overlay colour is 0
     * (fully transparent) and the backlight gets the full value. Without it, a black overlay does
     * the dimming while the backlight stays within 0.1..0.5. For example, b = 0.25 gives alpha 250
     * - 0.5 * 255 = 122 and backlight 0.25, while b = 1 gives alpha 0 and backlight 0.5.
     */
    public final void setBrightness(float bright) {
        if (mScreenLocked) {
            if (isShowingDialog) {
                bright = Math.max(0.5f, bright);
            }
            int fgcolor;
            if (ConfigData.BacklightDimming) {
                fgcolor = 0;
            } else {
                // dim with a translucent black foreground instead of the backlight
                fgcolor = Math.max((int) (250 - Math.sqrt(bright) * 255), 0);
                bright = Math.max(Math.min(bright, 0.5f), 0.1f);
            }
            try {
                HardwareControl.setBrightness(this.getWindow(),bright);
                WindowManager.LayoutParams params = this.getWindow().getAttributes();
                params.screenBrightness = bright;
                // dimAmount works with the FLAG_DIM_BEHIND flag set in updateScreenOn and is the
                // inverse of the brightness.
                params.dimAmount = (float) (1.0 - bright);
                this.getWindow().setAttributes(params);
            } catch (Throwable t) {
                Log.e(TAG, "Error while setting backlight", t);
            }
            try {
                if (mLayout != null) {
                    if (fgcolor == Color.WHITE)
                        mLayout.setForeground(null);
                    else
                        mLayout.setForeground(new ColorDrawable(fgcolor << 24));
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error while setting foreground dimming color", t);
            }
        }
    }

    /**
     * Each call pushes the 15 s off timer back, so the buttons stay lit while events keep
     * arriving.
     */
    private final void resetButtonLight() {
        mHandler.removeMessages(MSG_BUTTON_LIGHT_OFF);
        mHandler.sendEmptyMessageDelayed(MSG_BUTTON_LIGHT_OFF, 15 * 1000);
        if (!mButtonLight) {
            HardwareControl.setButtonsLight(getWindow(), 0);
            mButtonLight = true;
        }
    }

    /**
     * After this, setBrightness calls are ignored until updateScreenOn runs again. FLAG_DIM_BEHIND
     * is not cleared here.
     */
    protected final void releaseWakeLock() {
        mScreenLocked = false;
        if (mWakeLock != null) {
            Log.d(TAG, "Unlock display backlight");
            mWakeLock.release();
            mWakeLock = null;
        }
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    protected final void updateScreenOn() {
        // Any screensaver is dismissed first, so each call brings the clock view back.
        int time = ConfigData.ScreenOnTime;
        if (mScreenSaver != null)
            stopScreenSaver();
        Log.d(TAG, "Lock screen backlight. time=" + time);
        try {
            // A configured time below 30000 ms is raised to it, e.g. 10000 becomes 30000.
            if (time < 30000) time = 30000;
            if (time > 0) {
                if (!mScreenLocked) {
                    mScreenLocked = true;
                    this.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
                setBrightness(ConfigData.getScreenBrightness());
                // Acquired once with no timeout; it is held until releaseWakeLock.
                if (mWakeLock == null) {
                    mWakeLock = ((PowerManager) (getSystemService(Context.POWER_SERVICE)))
                            .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Wake Lock");
                    mWakeLock.acquire();
                }
                // Replacing the pending off message means each call restarts the full timeout,
                // which is how touches keep the screen on.
                mHandler.removeMessages(MSG_DISPLAY_OFF);
                mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_OFF, time);
            } else {
                releaseWakeLock();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error while lock scrren backlight", t);
        }
    }

    /**
     * True while the display-type dialog is up; setBrightness then keeps at least half brightness.
     */
    private boolean isShowingDialog = false;
    private long mUpdateTime = 0;

    /**
     * Called on every touch event and acts at most once per 3 s. With mUpdateTime starting at 0,
     * touches at 0, 1000 and 3500 ms after the first act at the first and at 3500 ms.
     */
    protected final void onEventUpdate() {
        long t = System.currentTimeMillis();
        if (mUpdateTime + 3000 < t) {
            resetButtonLight();
            updateScreenOn();
            mUpdateTime = t;
        }
    }

    /**
     * Draws HH:MM, with optional small seconds, as bitmap glyphs in one row. The digit codes index
     * the table in getDigitResourceId. Layout is cached in the rect fields until the size, the
     * seconds flag or the hour changes.
     */
    public static class DigitalTimeDisplay {
        protected static final int DIGIT_0 = 0;
        protected static final int DIGIT_1 = 1;
        protected static final int DIGIT_2 = 2;
        protected static final int DIGIT_3 = 3;
        protected static final int DIGIT_4 = 4;
        protected static final int DIGIT_5 = 5;
        protected static final int DIGIT_6 = 6;
        protected static final int DIGIT_7 = 7;
        protected static final int DIGIT_8 = 8;
        protected static final int DIGIT_9 = 9;
        protected static final int DIGIT_DP = 10;
        protected static final int DIGIT_COL = 11;
        protected static final int DIGIT_HIDE = 12;
        protected static final int DIGIT_AM = 13;
        protected static final int DIGIT_PM = 14;
        protected static final int DIGIT_1_12 = 15;

        protected static final int DIGIT_COUNT = 16;
        /**
         * Number of cache slots per digit code; draw uses slot 0 for hours and minutes and slot 1
         * for seconds.
         */
        protected static final int CACHE_COUNT = 3;


        Resources mResources = null;
        Rect mDisplayRect = new Rect();
        protected int[] mDigitResources;

        /**
         * Target rectangles filled by calcPosition and read by draw.
         */
        protected Rect mH10 = new Rect();
        protected Rect mH1 = new Rect();
        protected Rect mM10 = new Rect();
        protected Rect mM1 = new Rect();
        protected Rect mS10 = new Rect();
        protected Rect mS1 = new Rect();
        protected Rect mDp = new Rect();
        protected Rect mAmPm = new Rect();


        protected boolean mShowSeconds = false;
        /**
         * Taken from ConfigData when the object is built.
         */
        protected boolean mShow12h = ConfigData.Mode12Hour;

        protected boolean mCalcPosition = true;


        /**
         * Pixel extents of the last layout or draw, exposed publicly; -1 until the first layout.
         */
        public float LastDrawTop = -1;
        public float LastDrawHeight = -1;
        public float LastDrawRight = -1;
        public float LastDrawLeft = -1;


        protected DigitDrawable[][] mDigits = new DigitDrawable[CACHE_COUNT][DIGIT_COUNT];

        /**
         * When false, the colon codes use the xdph glyph, and 12-hour tens are drawn as a plain
         * digit instead of the 1_12 glyph.
         */
        protected boolean mExtendet = true;

        public DigitalTimeDisplay(Resources resources) {
            mResources = resources;
        }

        public void setRect(Rect rc, boolean showSecond, boolean show12hour) {
            // Layout is only marked stale when the rect or the seconds flag changes, so calling
            // this every frame is cheap.
            if (mShowSeconds != showSecond || !Utils.isRectEqual(rc, mDisplayRect)) {
                mDisplayRect.set(rc);
                mShowSeconds = showSecond;
                mCalcPosition = true;
            }
        }

        protected int getDigitResourceId(int digit) {
            if (mDigitResources == null) {
                // Built on first use; the array index is the digit code, so a code outside 0..15
                // throws. Codes 10 and 11 share one glyph.
                mDigitResources = new int[]{
                        R.drawable.x0, R.drawable.x1, R.drawable.x2,
                        R.drawable.x3, R.drawable.x4, R.drawable.x5,
                        R.drawable.x6, R.drawable.x7, R.drawable.x8,
                        R.drawable.x9, R.drawable.xdp, R.drawable.xdp,
                        R.drawable.xsp, R.drawable.xam, R.drawable.xpm,
                        R.drawable.x1_12};
            }
            if (!mExtendet)
                switch (digit) {
                    case DIGIT_DP:
                        return R.drawable.xdph;
                    case DIGIT_COL:
                        return R.drawable.xdph;
                }
            return mDigitResources[digit];
        }

        protected boolean cacheableDigit(int d, int idx) {
            return d >= 0 && d < DIGIT_COUNT && idx >= 0 && idx < CACHE_COUNT;
        }

        protected void loadDigitDrawable(int d, int idx) {
            int resid = getDigitResourceId(d);
            // Only a positive resource id inside the cache range gets stored.
            if (resid > 0 && cacheableDigit(d, idx)) {
                mDigits[idx][d] = DigitDrawable.create(mResources, resid);
            }
        }

        /**
         * Loads lazily into slot idx. An idx outside 0..2 builds a fresh uncached drawable on
         * every call.
         */
        protected DigitDrawable getDigit(int d, int idx) {
            if (cacheableDigit(d, idx)) {
                if (mDigits[idx][d] == null) {
                    loadDigitDrawable(d, idx);
                }
                return mDigits[idx][d];
            }

            return DigitDrawable.create(mResources, getDigitResourceId(d));
        }


        protected final void drawDigit(Canvas c, Rect r, int d, boolean zero, int idx) {
            // zero suppresses a leading 0 by drawing the blank glyph; e.g. hour 7 in 24-hour mode
            // draws its tens digit as DIGIT_HIDE.
            if (zero && d == 0) {
                d = DIGIT_HIDE;
            }

            final DigitDrawable ddrw = getDigit(d, idx);
            ddrw.setBounds(r);
            ddrw.draw(c);
        }


        protected float mLeftDdrw8 = 0;
        protected float mLeftDdrw1 = 0;


        /**
         * Widths are counted in digit widths. The 24-hour row is 1 + 1 + 0.5 colon + 1 + 1 = 4.5,
         * and 12-hour also sums to 4.5 (0.5 AM/PM + 0.5 + 1 + 0.5 + 2); seconds add two half-width
         * cells. A 900x300 rect with aspect ratio 0.5 first gives height 400, so height falls to
         * 300, width to 675, digit width to 150, and the row is centred 112 px from the left.
         */
        public void calcPosition(int hour) {
            DigitDrawable ddrw8 = getDigit(DIGIT_8, 0);
            mLeftDdrw8 = ddrw8.RelativeCoords[0];

            DigitDrawable ddrw1 = getDigit(DIGIT_1, 0);
            mLeftDdrw1 = ddrw1.RelativeCoords[0];

            // Digit 8's aspect ratio, width over height, sizes every cell.
            float ar = ddrw8.getAspectRatio();


            float width_mult = 4.5f;
            if (mShowSeconds)
                width_mult += 1.0f;

            float width = (float) mDisplayRect.width();
            float height = width / width_mult / ar;

            if (height > mDisplayRect.height()) {
                height = mDisplayRect.height();
                width = height * ar * width_mult;
            }

            float left = mDisplayRect.left + (mDisplayRect.width() - width) / 2.0f;
            float top = mDisplayRect.top + (mDisplayRect.height() - height) / 2.0f;

            float digit_width = width / width_mult;

            LastDrawTop = top;
            LastDrawHeight = height;

            if (mShow12h) {
                mAmPm.set((int) left, (int) top, (int) (left + digit_width / 2), (int) (top + height));
                left += digit_width / 2;
                mH10.set((int) left, (int) top, (int) (left + digit_width / 2), (int) (top + height));
                left += digit_width / 2;
                mH1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
                left += digit_width;
            } else {
                mH10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
                left += digit_width;
                mH1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
                left += digit_width;
            }

            mDp.set((int) left, (int) top, (int) (left + digit_width / 2), (int) (top + height));
            left += digit_width / 2;

            mM10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
            left += digit_width;
            mM1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
            left += digit_width;

            Rect r = mM1;

            if (mShowSeconds) {
                // seconds are half size and aligned to the bottom of the large digits
                height /= 2.0f;
                // ym is the empty strip below the glyph ink in a half-height cell. With H = 300, h
                // = 150 and bottom 0.91, ym = 13.5 and the seconds cells start 136.5 px lower.
                float ym = height * (1.0f - ddrw8.RelativeCoords[3]);
                top += height - ym;
                digit_width /= 2.0f;
                mS10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
                left += digit_width;
                mS1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + height));
                left += digit_width;
                r = mS1;
            }

            // The right edge of the ink in the last cell, using digit 8's right coordinate; e.g. a
            // cell at 712 that is 150 wide gives 712 + 127.5.
            LastDrawRight = r.left + r.width() * ddrw8.RelativeCoords[2];

        }

        /**
         * A change of hour forces a new layout, because the portrait layout places the hour digits
         * by their value.
         */
        private int mLastDrawHour = -1;

        public void draw(Canvas c, Calendar calendar) {

            // In 12-hour mode this is Calendar.HOUR (0..11), so calcPosition sees 0 for twelve
            // o'clock.
            int x = calendar.get(mShow12h ? Calendar.HOUR : Calendar.HOUR_OF_DAY);

            if (mCalcPosition || x != mLastDrawHour) {
                mLastDrawHour = x;
                calcPosition(x);
                mCalcPosition = false;
            }

            if (mShow12h) {
                // AM_PM 0 is AM.
                drawDigit(c, mAmPm, calendar.get(Calendar.AM_PM) == 0 ? DIGIT_AM : DIGIT_PM, false, 0);
                LastDrawLeft = mAmPm.left;
                x = calendar.get(Calendar.HOUR);
                // Calendar.HOUR gives 0 at noon and midnight, shown as 12. With the extended
                // glyphs the tens cell is the 1_12 glyph for 10..12 and blank otherwise.
                x = x == 0 ? 12 : x;
                if (mExtendet)
                    drawDigit(c, mH10, x > 9 ? DIGIT_1_12 : DIGIT_HIDE, false, 0);
                else
                    drawDigit(c, mH10, x / 10, true, 0);
            } else {
                x = calendar.get(Calendar.HOUR_OF_DAY);
                drawDigit(c, mH10, x / 10, true, 0);
                // Uses digit 1's left ink offset while the tens digit is 1 or hidden (hour below
                // 20), and digit 8's otherwise. For hours below 10 the value is overwritten just
                // below.
                LastDrawLeft = mH10.left + mH10.width() * (x < 20 ? mLeftDdrw1 : mLeftDdrw8);
            }
            drawDigit(c, mH1, x % 10, false, 0);
            // With the tens cell blank, the visible left edge comes from the units cell.
            if (x < 10 && !mShow12h)
                LastDrawLeft = mH1.left + mH1.width() * (x == 1 ? mLeftDdrw1 : mLeftDdrw8);

            drawDigit(c, mDp, DIGIT_COL, false, 0);

            x = calendar.get(Calendar.MINUTE);
            drawDigit(c, mM10, x / 10, false, 0);
            drawDigit(c, mM1, x % 10, false, 0);

            if (mShowSeconds) {
                x = calendar.get(Calendar.SECOND);
                // Seconds use cache slot 1, separate from the drawables used for hours and
                // minutes.
                drawDigit(c, mS10, x / 10, false, 1);
                drawDigit(c, mS1, x % 10, false, 1);
            }
        }


        public void clearCache() {
            // Dropping the cache forces new drawables, whose constructor reads
            // ConfigData.DisplayColor again for the colour filter.
            mDigits = new DigitDrawable[CACHE_COUNT][DIGIT_COUNT];
        }
    }

    /**
     * Lays the time out in two rows, hours above minutes, with a thin bar between them in place of
     * the colon. It turns off the extended glyphs, so leading zeros are blanked and the colon
     * codes use the bar glyph.
     */
    static class DigitalTimeDisplay_Portrait extends DigitalTimeDisplay {

        public DigitalTimeDisplay_Portrait(Resources res) {
            super(res);
            mExtendet = false;
        }

        public void calcPosition(int hour) {
            DigitDrawable ddrw8 = getDigit(DIGIT_8, 0);
            mLeftDdrw8 = ddrw8.RelativeCoords[0];

            DigitDrawable ddrw1 = getDigit(DIGIT_1, 0);
            mLeftDdrw1 = ddrw1.RelativeCoords[0];

            float ar = ddrw8.getAspectRatio();


            // Two digit widths per row; seconds add one more (two half cells). Without seconds,
            // 12-hour mode adds half a width for AM/PM.
            float width_mult = 2.0f;
            if (mShowSeconds)
                width_mult += 1.0f;
            else if (mShow12h) {
                width_mult += 0.5f;
            }


            float width = (float) mDisplayRect.width();
            // The total height is 2.1 digit heights: two rows plus a 0.1 gap. A 600x1000 rect with
            // aspect ratio 0.5 and two widths first gives 1260, so height falls to 1000, width to
            // 476, and each digit is 238 wide and 476 tall.
            float height = 2.1f * width / width_mult / ar;

            if (height > mDisplayRect.height()) {
                height = mDisplayRect.height();
                width = height * ar * width_mult / 2.1f;
            }

            float left = mDisplayRect.left + (mDisplayRect.width() - width) / 2.0f;
            float disp_left = left;
            float top = mDisplayRect.top + (mDisplayRect.height() - height) / 2.0f;

            float digit_width = width / width_mult;

            LastDrawTop = top;
            LastDrawHeight = height;

            float digit_height = height / 2.1f;


            // hours on the upper row, minutes on the lower row
            if (mShow12h) {
                mH10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
                // For a one-digit hour the units cell starts half a digit in, overlapping the
                // blank tens cell so the single digit sits nearer the middle. Twelve o'clock (0)
                // shows as 12 and keeps full width.
                left += (hour == 0 || hour > 9) ? digit_width : digit_width / 2.0f;
                mH1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
                left += digit_width;
                // AM/PM always goes after the two-digit column, whatever the hour's width.
                left = disp_left + 2 * digit_width;
                mAmPm.set((int) left, (int) top, (int) (left + digit_width / 2), (int) (top + digit_height));
            } else {
                mH10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
                left += (hour > 9) ? digit_width : digit_width / 2.0f;
                mH1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
                left += digit_width;
            }
            left = disp_left;
            float dp_top = top + digit_height;
            // The separator spans both columns just below the hour row and is one twentieth of the
            // total height tall.
            mDp.set((int) left, (int) dp_top, (int) (left + 2 * digit_width), (int) (dp_top + height / 20.0f));

            // The minutes row is aligned to the bottom of the layout, leaving the 0.1-height gap
            // under the hours.
            top += height - digit_height;

            mM10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
            left += digit_width;
            mM1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
            left += digit_width;


            Rect r = mM1;
            if (mShowSeconds) {
                digit_height /= 2.0f;
                // Half-height seconds beside the minutes are lifted by 0.2 of their height in
                // 12-hour mode. Otherwise they are lifted by half their height plus the empty
                // strip under digit 8's ink.
                if (mShow12h) {
                    float ym = digit_height * -0.2f;
                    top += ym;
                } else {
                    float ym = digit_height * (1.0f - ddrw8.RelativeCoords[3]);
                    top -= digit_height * 0.5f + ym;
                }

                digit_width /= 2.0f;
                mS10.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
                left += digit_width;
                mS1.set((int) left, (int) top, (int) (left + digit_width), (int) (top + digit_height));
                left += digit_width;
                r = mS1;
            }
            LastDrawRight = r.left + r.width() * ddrw8.RelativeCoords[2];

        }

    }

    /**
     * A scaled bitmap glyph that carries its ink bounds, looked up by resource id, and is tinted
     * with ConfigData.DisplayColor when created.
     */
    protected static class DigitDrawable extends ScaledBitmapDrawable {


        // resource id followed by left, top, right, bottom of the glyph in millionths of the image size
        static int[][] sMetrics = new int[][]{
                {R.drawable.x0, 135000, 93333, 850000, 910000},
                {R.drawable.x1, 710000, 93333, 850000, 910000},
                {R.drawable.x1_12, 420000, 93333, 850000, 720000},
                {R.drawable.x2, 135000, 93333, 850000, 910000},
                {R.drawable.x3, 135000, 93333, 850000, 910000},
                {R.drawable.x4, 135000, 93333, 850000, 910000},
                {R.drawable.x5, 135000, 93333, 850000, 910000},
                {R.drawable.x6, 135000, 93333, 850000, 910000},
                {R.drawable.x7, 135000, 93333, 850000, 910000},
                {R.drawable.x8, 135000, 93333, 850000, 910000},
                {R.drawable.x9, 135000, 93333, 850000, 910000},
                new int[5]
        };

        public static final int LEFT_COORD = 0;
        public static final int TOP_COORD = 1;
        public static final int RIGHT_COORD = 2;
        public static final int BOTTOM_COORD = 3;

        /**
         * Ink bounds as fractions of the image, indexed by the *_COORD constants.
         */
        public float[] RelativeCoords = new float[4];

        public DigitDrawable(Resources res, int resid) {
            super(res, resid);
            for (int[] i : sMetrics)
                if (i[0] == resid || i[0] == 0) {
                    for (int x = 0; x < 4; x++)
                        RelativeCoords[x] = i[x + 1] / 1000000.0f;
                    break;
                }
            setAntiAlias(true);
            setFilterBitmap(true);
            setColorFilter(ConfigData.getFilter(ConfigData.DisplayColor, 1.5f, 0));
        }

        public static DigitDrawable create(Resources res, int resid) {
            return new DigitDrawable(res, resid);
        }

        Bitmap mBitmap = null;
        protected float mAspectRatio = 1;


        public void draw(Canvas c, Rect r) {
            setBounds(r);
            draw(c);
        }
    }


    /**
     * Draws a month grid: the month name, weekday captions, a rule, then rows of day numbers with
     * days outside the month in a dimmer italic and today boxed. calcRects does all layout into
     * positioned-text arrays whenever the bounds or the day change, so draw only paints.
     */
    protected static class MonthDrawable extends Drawable {
        /**
         * Seven copies of this three-character sample must fit across the width; the text is
         * shrunk until they do.
         */
        private static final String MEASURE_SAMLE = "MMI";
        private static final float FONT_HEIGHT_SCALE = 0.9f;
        protected static final int OUT_MONTH_PAINT = 0;
        protected static final int IN_MONTH_PAINT = 1;
        protected static final long DayMilis = 24 * 60 * 60 * 1000;


        protected ColorFilter mColorFilter = null;
        protected int mAlpha = 255;
        protected Paint mPaint = new Paint();
        protected Rect mAuxRect = new Rect();
        protected float mTextSize = 8;
        protected float mLineHeight = 10;
        protected float mColumnWidth = 15;

        protected DateFormat mDateFormat = null;
        protected RectF mTodayRect = new RectF();


        protected float[] mOutMonthCoords;
        protected String mOutMonthText;
        protected float[] mInMonthCoords;
        protected String mInMonthText;
        protected float[] mCaptionCoords;
        protected String mCaptionText;
        protected String mMonthName;

        protected float mMonthTop;
        protected float mMonthLeft;
        /**
         * Day of month last laid out; -1 makes the first setDate lay out.
         */
        protected int mLastDay = -1;

        public MonthDrawable() {
            mCalendar = Calendar.getInstance();
        }

        protected Calendar mCalendar;


        @Override
        public void draw(Canvas c) {
            // Assumes calcRects has run, through setBounds or setDate, because the text and
            // coordinate fields start null.
            mPaint.reset();

            // Corner radius is 15% of the shorter side of today's box.
            final float r = Math.min(mTodayRect.width(), mTodayRect.height()) * 0.15f;

            mPaint.setColor(ConfigData.changeColorSV(ConfigData.DisplayColor, 1.0f, 0.15f));
            mPaint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(mTodayRect, r, r, mPaint);

            mPaint.setColor(ConfigData.DisplayColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * Config.DisplayDensity);
            c.drawRoundRect(mTodayRect, r, r, mPaint);

            setPaint(OUT_MONTH_PAINT, mTextSize);
            c.drawPosText(mOutMonthText, mOutMonthCoords, mPaint);

            setPaint(IN_MONTH_PAINT, mTextSize);
            c.drawText(mMonthName, mMonthLeft, mMonthTop, mPaint);
            c.drawPosText(mInMonthText, mInMonthCoords, mPaint);
            c.drawPosText(mCaptionText, mCaptionCoords, mPaint);

            c.drawLine(mLineLeft, mLineY, mLineRight, mLineY, mPaint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            mAlpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mColorFilter = cf;
        }

        public final void setDateFormat(DateFormat fmt) {
            mDateFormat = fmt;
        }

        /**
         * Each call resets the paint. The colour is forced opaque by OR-ing in 0xFF000000, and
         * days outside the month get a lower-saturation shade.
         */
        protected void setPaint(int type, float textSize) {
            mPaint.reset();
            mPaint.setTextSize(textSize);
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setDither(true);
            mPaint.setAntiAlias(true);

            mPaint.setColor(ConfigData.DisplayColor | 0xFF000000);
            switch (type) {
                case OUT_MONTH_PAINT:
                    mPaint.setColor(ConfigData.changeColorSV(ConfigData.DisplayColor, 0.6f, 0.5f) | 0xFF000000);
                    mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
                    break;
                case IN_MONTH_PAINT:
                    mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
                    break;
            }
        }

        float mLineY;
        float mLineLeft;
        float mLineRight;

        // lays out the month name, weekday captions and day numbers as positioned text
        protected void calcRects() {
            Rect r = getBounds();

            // Nine row heights cover the month name (row 1), captions (2.5), the first week (4)
            // and five more weeks, so up to six week rows fit.
            float rh = (float) (r.height()) / 9.0f;
            mTextSize = rh * FONT_HEIGHT_SCALE;
            setPaint(IN_MONTH_PAINT, mTextSize);
            mAuxRect.set(0, 0, 0, 0);
            mPaint.getTextBounds(MEASURE_SAMLE, 0, MEASURE_SAMLE.length(), mAuxRect);
            final float w3 = mPaint.measureText(MEASURE_SAMLE);
            final float w21 = w3 * 7;

            // If seven samples are too wide, the row height is scaled down, e.g. width 280 and
            // sample row 350 scale it by 0.8.
            if (w21 > r.width()) {
                rh *= (float) (r.width()) / w21;
                mTextSize = rh * FONT_HEIGHT_SCALE;
                setPaint(IN_MONTH_PAINT, mTextSize);
                mPaint.getTextBounds(MEASURE_SAMLE, 0, MEASURE_SAMLE.length(), mAuxRect);
            }

            float rw = (float) (r.width());
            float cw = rw / 7.0f;

            // A glyph taller than the row shrinks it by the ratio, e.g. row 40 with glyphs 50 high
            // becomes 32.
            if (mAuxRect.height() > rh)
                rh *= rh / mAuxRect.height();

            mTextSize = rh * FONT_HEIGHT_SCALE;


            mLineHeight = rh;
            mColumnWidth = cw;


            Calendar calendar = mCalendar;
            // The loop below walks this calendar day by day, so the time is saved and restored at
            // the end.
            long savetime = calendar.getTimeInMillis();
            int today = calendar.get(Calendar.DAY_OF_MONTH);


            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            mMonthName = "";
            if (mDateFormat != null)
                mMonthName = mDateFormat.format(calendar.getTime());

            String[] daynames = Config.getWeekDayNames(calendar, true);

            int[] day_idx = Config.getWeekDays(calendar);

            // step back to the day before the first cell of the first week row
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Taking x as the 1st's position in the week order, stepping back x + 1 days means the
            // loop's first increment lands on the first cell of the 1st's row; e.g. position 2
            // steps back 3 days.
            int x = Utils.getIndex(calendar.get(Calendar.DAY_OF_WEEK), day_idx);
            calendar.add(Calendar.DAY_OF_MONTH, -(x + 1));

            FloatExpandableBuffer inbuff = new FloatExpandableBuffer(128);
            StringBuilder intext = new StringBuilder();

            FloatExpandableBuffer outbuff = new FloatExpandableBuffer();
            StringBuilder outtext = new StringBuilder();

            FloatExpandableBuffer capbuff = new FloatExpandableBuffer();
            StringBuilder captext = new StringBuilder();

            int step = 0;
            float width;

            int column = -1;

            float top = r.top + mLineHeight;

            // Scratch space for per-character widths from getTextWidths.
            float[] wdts = new float[64];

            setPaint(IN_MONTH_PAINT, mTextSize);
            width = mPaint.measureText(mMonthName);
            mMonthTop = top;
            mMonthLeft = r.left + (r.width() - width) / 2.0f;


            top = (float) (top + mLineHeight * 1.5);

            x = 0;
            while (x < 7) {
                // drawPosText needs one x,y pair per character, so each caption is centred in its
                // column and its characters are placed one by one.
                captext.append(daynames[x]);
                mPaint.getTextWidths(daynames[x], wdts);
                width = 0;
                for (int i = 0; i < daynames[x].length(); i++)
                    width += wdts[i];
                float up = r.left + (x + 0.5f) * cw - 0.5f * width;
                for (int i = 0; i < daynames[x].length(); i++) {
                    capbuff.put(up);
                    capbuff.put(top);
                    up += wdts[i];
                }
                x++;
            }

            // The rule sits half a row below the captions' baseline and spans all seven columns.
            mLineY = 0.5f * mLineHeight + top;
            mLineLeft = r.left;
            mLineRight = mLineLeft + 7 * cw;

            top += 1.5f * mLineHeight;

            // step 0: previous month, 1: current month, 2: next month
            while (true) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                // column starts at -1 so the first cell is column 0; each wrap moves the baseline
                // down one row.
                column++;
                if (column >= 7) {
                    column = 0;
                    top += mLineHeight;
                }
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String dayStr = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));


                switch (step) {
                    case 0:
                    case 1:
                        // Each day 1 seen advances the step: the first ends the leading days of
                        // the previous month, the next starts the trailing month. If the month
                        // starts in column 0, the very first cell moves to step 1, so there are no
                        // leading days.
                        if (day == 1)
                            step++;
                        break;
                }
                // Stops once a new row would start inside the next month, so the last row is
                // filled but no extra row is added. A month that ends in column 6 gets no trailing
                // days.
                if (step == 2 && column == 0)
                    break;

                FloatExpandableBuffer buff = inbuff;
                StringBuilder text = intext;

                switch (step) {
                    case 0:
                    case 2:
                        buff = outbuff;
                        text = outtext;
                        break;
                    default:
                        // Today's box pads the day's text bounds by 3 dp on each side, with the
                        // baseline as its lower edge before padding.
                        if (day == today) {
                            mPaint.getTextBounds(dayStr, 0, dayStr.length(), mAuxRect);

                            float tw = mPaint.measureText(dayStr);
                            float tl = r.left + (column + 0.5f) * cw - 0.5f * tw;
                            float hb = Config.DisplayDensity * 3.0f;
                            mTodayRect.set(tl - hb, top - mAuxRect.height() - hb, tl + tw + hb, top + hb);
                        }
                }

                text.append(dayStr);
                width = 0;
                // Day strings are one or two characters. Clearing both widths first stops a
                // one-digit day from reusing the second width left by the previous call; a second
                // position is only pushed when that width is non-zero.
                wdts[0] = wdts[1] = 0;
                mPaint.getTextWidths(dayStr, wdts);
                width = wdts[0] + wdts[1];
                float left = (r.left + (column + 0.5f) * cw - 0.5f * width);

                buff.put(left);
                buff.put(top);
                if (wdts[1] != 0) {
                    left += wdts[1];
                    buff.put(left);
                    buff.put(top);
                }

            }

            // mCalendar is the same object the loop moved, so this puts it back on the date given
            // to setDate.
            mCalendar.setTimeInMillis(savetime);
            mOutMonthCoords = outbuff.toArray();
            mOutMonthText = outtext.toString();


            mInMonthCoords = inbuff.toArray();
            mInMonthText = intext.toString();

            mCaptionCoords = capbuff.toArray();
            mCaptionText = captext.toString();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            Rect r = getBounds();
            // Layout is redone only when the bounds really change.
            if (r.left != left || r.right != right || r.top != top || r.bottom != bottom) {
                super.setBounds(left, top, right, bottom);
                calcRects();
            }
        }

        @Override
        public void setBounds(Rect bounds) {
            // Routed through the int overload so the change check and relayout apply here too.
            setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        /**
         * Copies the time into its own calendar, so the caller's calendar is not kept. Only the
         * day of month is compared; it returns true when it laid out again.
         */
        public final boolean setDate(Calendar calednar) {
            int day = calednar.get(Calendar.DAY_OF_MONTH);
            if (mLastDay != day) {
                mLastDay = day;
                mCalendar.setTimeInMillis(calednar.getTimeInMillis());
                calcRects();
                return true;
            }
            return false;
        }


    }

    /**
     * A view whose touch areas are kept in three parallel arrays (rect, optional drawable, id) of
     * equal length. It follows one gesture from down to up and reports it through the onDown,
     * onMove and onClick hooks.
     */
    protected class TouchView extends View {


        /**
         * Set once the finger strays more than 32 dp from the down point in either axis, and kept
         * until the finger lifts.
         */
        boolean mMoveMode = false;

        float mDownX = -1;
        float mDownY = -1;
        long mDownTime = -1;
        /**
         * Id of the area pressed at finger-down, drawn highlighted; -1 when none.
         */
        long mDownId = -1;

        Rect[] mTouchAreas = new Rect[0];
        Drawable[] mDrawables = new Drawable[0];
        int[] mTouchIds = new int[0];

        public TouchView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public TouchView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public TouchView(Context context) {
            super(context);
            init();
        }

        private final void init() {
        }

        /**
         * Each call copies all three arrays one entry longer. The Rect is stored by reference, so
         * setTouchArea later changes the caller's object as well.
         */
        public final void addTouchArea(int resId, Rect area, Drawable draw, ColorFilter cf) {
            int len = mTouchAreas.length;
            Rect[] newarea = new Rect[len + 1];
            Drawable[] newdraw = new Drawable[len + 1];
            int[] newid = new int[len + 1];
            if (len > 0) {
                System.arraycopy(mTouchAreas, 0, newarea, 0, len);
                System.arraycopy(mDrawables, 0, newdraw, 0, len);
                System.arraycopy(mTouchIds, 0, newid, 0, len);
            }
            newarea[len] = area;
            newdraw[len] = draw;
            if (draw != null) {
                draw.setBounds(area);
                if (cf != null) {
                    draw.setColorFilter(cf);
                }
            }
            newid[len] = resId;
            mTouchAreas = newarea;
            mDrawables = newdraw;
            mTouchIds = newid;
        }


        /**
         * Updates every entry with this id in place, including the bounds of its drawable; the
         * colour filter changes only when cf is non-null.
         */
        public void setTouchArea(int resId, int left, int top, int right, int bottom, ColorFilter cf) {
            for (int i = 0; i < mTouchAreas.length; i++) {
                if (mTouchIds[i] == resId) {
                    Rect r = mTouchAreas[i];
                    r.left = left;
                    r.right = right;
                    r.top = top;
                    r.bottom = bottom;
                    Drawable d = mDrawables[i];
                    if (d != null) {
                        d.setBounds(r);
                        if (cf != null) {
                            d.setColorFilter(cf);
                        }
                    }
                }
            }
        }

        public void setTouchArea(int resId, Rect area, ColorFilter cf) {
            setTouchArea(resId, area.left, area.top, area.right, area.bottom, cf);
        }

        /**
         * Every entry with this id needs a non-null drawable, since the filter is set without a
         * null check.
         */
        public void setColorFilter(int resId, ColorFilter cf) {
            for (int i = 0; i < mTouchAreas.length; i++) {
                if (mTouchIds[i] == resId) {
                    mDrawables[i].setColorFilter(cf);
                }
            }
        }


        protected void onClick(float fingerX, float fingerY, int resId) {
        }

        protected void onDown(float fingerX, float fingerY, int resId) {
        }

        protected void onMove(float deltaX, float deltaY, int resIdLast, int resIdFirst, boolean up) {
        }

        // exact hit first, otherwise the first area within a finger-sized border
        private int getAreaId(float x, float y) {
            int resId = -1;
            int ix = (int) x;
            int iy = (int) y;
            final int len = mTouchAreas.length;

            for (int i = 0; i < len; i++) {
                // Entries with a negative id are never hit. The loop does not stop, so the last
                // exact match wins.
                if (mTouchIds[i] >= 0 && mTouchAreas[i].contains(ix, iy))
                    resId = mTouchIds[i];
            }

            if (resId < 0) {
                // e.g. at density 2 the fallback border is 88 px around each area, and there the
                // first match wins.
                final int border = (int) (44.0f * Config.DisplayDensity);
                for (int i = 0; i < len; i++) {
                    if (mTouchIds[i] >= 0)
                        if (Utils.containWithBorder(mTouchAreas[i], ix, iy, border)) {
                            resId = mTouchIds[i];
                            break;
                        }
                }
            }

            return resId;
        }

        private final void doDown() {
            int resId = getAreaId(mDownX, mDownY);
            // Only a hit is highlighted, but onDown always runs, with -1 when no area was hit.
            if (resId >= 0) {
                mDownId = resId;
                invalidate();
            }
            onDown(mDownX, mDownY, resId);
        }

        private final void doUp() {
            // A lift within 1 s of the down counts as a click, reported for the area under the
            // down point.
            if (System.currentTimeMillis() - mDownTime < 1000) {
                onClick(mDownX, mDownY, getAreaId(mDownX, mDownY));
            }
        }

        private final void doMove(final float x, final float y, boolean up) {
            // Deltas are measured from the down point, with the area ids under the current point
            // and under the down point.
            onMove(x - mDownX, y - mDownY, getAreaId(x, y), getAreaId(mDownX, mDownY), up);
        }

        private final void endCursor() {
            if (mDownId > -1) {
                mDownId = -1;
                invalidate();
            }
        }

        public boolean onTouchEvent(MotionEvent event) {
            // Every event pushes back the screen-off timer through the 3 s throttle in
            // onEventUpdate.
            onEventUpdate();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mDownTime = System.currentTimeMillis();
                    mMoveMode = false;
                    doDown();
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    if (mMoveMode) {
                        doMove(event.getX(), event.getY(), true);
                    }
                    endCursor();
                    break;
                case MotionEvent.ACTION_UP:
                    if (mMoveMode) {
                        // A drag reports its final move with up = true instead of a click, which
                        // is when ClockView saves the brightness.
                        doMove(event.getX(), event.getY(), true);
                    } else
                        doUp();
                    mMoveMode = false;
                    endCursor();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // e.g. at density 1.5 the finger must move more than 48 px before the gesture
                    // counts as a drag.
                    float tapdist = 32.0f * Config.DisplayDensity;
                    float xdist = event.getX() - mDownX;
                    if (Math.abs(xdist) > tapdist)
                        mMoveMode = true;
                    float ydist = event.getY() - mDownY;
                    if (Math.abs(ydist) > tapdist)
                        mMoveMode = true;

                    if (mMoveMode) {
                        doMove(event.getX(), event.getY(), false);
                        endCursor();
                    }
                    break;
            }
            // Returning true for all events keeps the rest of the gesture coming to this view.
            return true;
        }


        /**
         * Paint for the pressed-area highlight; setColorFilter below tints only this paint.
         */
        Paint mPaint = new Paint();

        protected void setColorFilter(ColorFilter cf) {
            mPaint.setColorFilter(cf);
        }

        protected void dispatchDraw(Canvas c) {
            if (isStarted()) {
                try {
                    super.dispatchDraw(c);
                    final int len = mDrawables.length;
                    for (int i = 0; i < len; i++) {
                        final Drawable d = mDrawables[i];
                        if (d != null) {
                            // Each drawable has its own try, so one failing drawable is logged and
                            // the rest still draw.
                            try {
                                // highlight the pressed area
                                if (mTouchIds[i] == mDownId) {
                                    // A half-transparent grey rectangle is painted under the
                                    // pressed area's drawable.
                                    mPaint.setColor(0x80808080);
                                    c.drawRect(mTouchAreas[i], mPaint);
                                }
                                d.draw(c);
                            } catch (Throwable t) {
                                Log.e(TAG, "dispatchDraw() - Error while drawing drawable id=" + mTouchIds[i], t);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchDraw() - Error while drawing", t);
                }
            } else
                c.drawColor(Color.BLACK);
        }
    }


}
