/*
 * Shows an analog clock face for picking a time and keeps it in step with an hour editor and a
 * minute editor inside a dialog. init must run first: it finds the editors and the AM/PM, plus and
 * minus buttons in the dialog, swaps in 12-hour face bitmaps when needed, and loads the current
 * time. Dragging on the outer ring picks the hour, and moving away from that hour mark switches to
 * minute tracking, while a translucent overlay shows the pending time. Lifting the finger commits
 * the time through setTime, which writes the editors and redraws the hands. Plus and minus buttons
 * step the minutes and repeat while held.
 */
package com.selbelio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CClockView extends View implements View.OnClickListener {


    
    private static final boolean LOG_en = false;
    private static final boolean LOGD_en = true;
    
    static final        String          TAG = "CClockView";
    
    TimeNumberEdit mEditHour;
    TimeNumberEdit mEditMinutes;
    PlusMinusHandler mPlusMinusHandler;
    LinearLayout mTimeLayout;   
    FrameLayout mTimeFrameLayout;   
    
    
    float               mCenterX;
    float               mCenterY;   
    float               mRadius;
    float               mCenterRadius;
    
    /**
     * 12-hour mode is read once from ConfigData when the view is created. init uses it to choose
     * the hour limit, the AM/PM button and the face bitmaps.
     */
    boolean             m12hour = ConfigData.Mode12Hour;
    Button              mAmPmButton;
    
    
    protected final static int          BACKGROUND_BITMAP   = 0;
    protected final static int          AM_INDEX            = 0;
    protected final static int          PM_INDEX            = 1;
    /**
     * Bitmap slots come in AM/PM pairs. Each drawing index (BACKGROUND_BITMAP, MINUTE_BITMAP,
     * HOUR_BITMAP, CENTER_BITMAP) is a base, and getBitmap adds mFaceMode (0 or 1) to pick the
     * half, so the PM hour hand is slot 5. init replaces the face and centre ids in 12-hour mode.
     */
    protected         int[]             mBitmapId           = {  
                                                                    R.drawable.hours_0, // AM clock face
                                                                    R.drawable.hours_24, // PM clock face
                                                                    R.drawable.minute_hand_am, // am minute hand
                                                                    R.drawable.minute_hand_am, // pm minute hand
                                                                    R.drawable.hour_hand_am, // am hour hand
                                                                    R.drawable.hour_hand_am, // pm hour hand
                                                                    R.drawable.center_p12, // am circle in center
                                                                    R.drawable.center_m12, // pm circle on center
                                                               };     
    
    protected final static int          MINUTE_BITMAP       = 2;
    protected final static int          HOUR_BITMAP         = 4;
    protected final static int          CENTER_BITMAP       = 6;
    
    /**
     * These arrays cache decoded bitmaps and their sizes, parallel to mBitmapId. A slot is decoded
     * again whenever a different size is asked for.
     */
    protected               Bitmap[]    mBitmap             = new Bitmap[mBitmapId.length];
    protected               Rect[]      mBitmap_Rect        = new Rect[mBitmapId.length];

    /**
     * Holds which half of the day is shown, AM_INDEX or PM_INDEX. The AM/PM button, the centre
     * circle and minute drags across twelve all toggle it.
     */
    protected               int         mFaceMode           = AM_INDEX;
    
    /**
     * mDrawRect holds the view size from onLayout. mAuxRect is scratch space reused by each
     * drawing step.
     */
    Rect                mDrawRect           = new Rect();
    Rect                mAuxRect            = new Rect();
    RectF               mAuxRectF           = new RectF();
    Paint               mPaint              = new Paint();
    TimeDrawable        mTimeDrawable       = new TimeDrawable();
    
    
    protected final static float        sPI2        = (float) (Math.PI*2);
    /**
     * Adding a quarter turn plus a full turn to an atan2 result moves zero to twelve o'clock and
     * keeps the sum positive (see getClockAngle).
     */
    protected final static float        sPI2_5      = (float) (Math.PI/2 + Math.PI*2);

    /**
     * One hour step is 30 degrees and one minute step is 6 degrees. The half steps are added
     * before dividing, so an angle rounds to the nearest mark instead of truncating.
     */
    protected final static float        sHourAngle  = sPI2/(12);
    protected final static float        sHourAngleHalf  = sHourAngle/2;
    protected final static float        sMinuteAngle = sPI2/(12*5);
    protected final static float        sMinuteAngleHalf = sMinuteAngle/2;

    
    // (0..2*PI) - rotation when touch events
    private float                       mLastFi  = 0f;


    private static final int TOUCH_MODE_IDLE = 0x01;
    private static final int TOUCH_MODE_HOUR = 0x02;
    private static final int TOUCH_MODE_MINUTE = 0x03;
    
    
    /**
     * Touch state machine: it stays IDLE until a press lands on the hour ring, is HOUR while the
     * hour is chosen, and becomes MINUTE once the finger leaves the hour mark. ACTION_UP or
     * ACTION_CANCEL returns it to IDLE.
     */
    private int                         mTouchMode = TOUCH_MODE_IDLE;
    /**
     * mTouchHour carries the minutes as a fraction, so 2:30 is held as 2.5 and the hour hand sits
     * between marks.
     */
    private float                       mTouchHour = 0f;        // (0..12)
    private float                       mTouchMinute = 0f;      // (0..60)
    /**
     * Holds the angle at which the hour was picked, which startMinute measures distance from.
     * onTouchHour sets it before TOUCH_MODE_HOUR can be reached.
     */
    private float                       mHourFi = -1000f;       // (0..2*PI) - rotation when touch events
    
    public CClockView(Context context) {
        super(context);
    }

    public CClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    /**
     * Looks up an editor in the dialog and prepares it for focused numeric entry. findViewById
     * must find the id, or the calls that follow fail.
     */
    protected TimeNumberEdit createEditor(Dialog dialog, int id) {
        TimeNumberEdit ret = (TimeNumberEdit)dialog.findViewById(id);
        ret.setVisibility(View.VISIBLE);
        ret.setFocusableInTouchMode(true);
        ret.setFocusable(true);
        ret.setGravity(Gravity.CENTER);
        ret.setRawInputType(InputType.TYPE_CLASS_PHONE);
        return ret;
    }
    
    /**
     * Must run before setTime, drawing or any touch, because those use the editors and layouts
     * found here. The clock starts at the device's current time.
     */
    public void init(CClockDialog dialog) {

        mEditHour = createEditor(dialog, R.id.edit_hours);
        mEditHour.setMaster(this);
        mEditHour.setMax(m12hour ? 12 : 23, 1);
        
        mEditMinutes = createEditor(dialog, R.id.edit_minutes);
        mEditMinutes.setMaster(this);
        mEditMinutes.setMax(59, 2);
        
        Button btn = (Button)dialog.findViewById(R.id.am_pm_button);
        if(m12hour) {
            mAmPmButton = btn;
            mAmPmButton.setOnClickListener(this);
            // In 12-hour mode, the 12-hour face and centre bitmaps replace the 24-hour ones in
            // both the AM and PM slots.
            mBitmapId[AM_INDEX] = R.drawable.hours_am;
            mBitmapId[PM_INDEX] = R.drawable.hours_pm;
            mBitmapId[CENTER_BITMAP+AM_INDEX] = R.drawable.center_am;
            mBitmapId[CENTER_BITMAP+PM_INDEX] = R.drawable.center_pm;
        }
        else {
            btn.setVisibility(View.GONE);
        }
        
        // Plus and minus buttons are optional in the layout. Each one found is wired to the same
        // handler, which reads its step from the button tag.
        mPlusMinusHandler = new PlusMinusHandler();
        btn = (Button)dialog.findViewById(R.id.plus_button);
        if(btn != null) {
            mPlusMinusHandler.handleButton(btn);
        }
        
        btn = (Button)dialog.findViewById(R.id.minus_button);
        if(btn != null) {
            mPlusMinusHandler.handleButton(btn);
        }

        mTimeLayout = (LinearLayout) dialog.findViewById(R.id.text_time_layout);
        mTimeFrameLayout = (FrameLayout) dialog.findViewById(R.id.text_frame_layout);
        // The overlay drawable sits on top of the text frame and is shown only while dragging.
        mTimeFrameLayout.setForeground(mTimeDrawable);

        setFocusable(true);
        setFocusableInTouchMode(true);
        
        Calendar cl = Calendar.getInstance();
        setTime(cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE));
    }
    
    @Override
    
    public void onClick(View v) {
        if(v == mAmPmButton) {
            // The half is flipped before updateAnalog so that getTimeHour reads the editor text in
            // the new half; for example, "3" becomes 15 after switching to PM.
            mFaceMode = (mFaceMode == AM_INDEX) ? PM_INDEX : AM_INDEX;
            updateAnalog();
            updateAmPmButton();
        }

    }
    
    
    protected void updateAmPmButton() {
        if(mAmPmButton != null)
            mAmPmButton.setText(Config.AmPm[mFaceMode == AM_INDEX ? 0 : 1]);
    }
    
    
    /**
     * Rebuilds the hand positions from the editor text; for example, 14:30 gives mTouchHour 2.5
     * and mTouchMinute 30. This method only ever switches the face to PM, never back to AM.
     */
    protected void updateAnalog() {
        int hour = getTimeHour();
        int minute = getTimeMinute();
        if(Utils.isHour24PM(hour)) {
            mFaceMode = PM_INDEX;
        }
        mTouchHour = hour % 12 + minute / 60.f;
        mTouchMinute = minute;
        invalidate();
    }
    
    /**
     * Takes an hour in 0..23 and sets the editors, the half of day and the AM/PM label. While a
     * drag is active, the analog values set by the touch are kept; otherwise updateAnalog
     * recomputes them from the text and adds the minute fraction.
     */
    public void setTime(int newHour24, int newMinute) {
        mEditHour.setText(Utils.convHourToString(newHour24, m12hour));
        mEditMinutes.setText(Utils.convMinuteToString(newMinute));
        mTouchHour = newHour24 > 11 ? newHour24-12 : newHour24;
        mTouchMinute = newMinute;
        mFaceMode = Utils.isHour24PM(newHour24) ? PM_INDEX : AM_INDEX;
        updateAmPmButton();
        if(mTouchMode == TOUCH_MODE_IDLE)
            updateAnalog();
        
    }
    
    /**
     * Returns the 0..23 hour from the hour editor. In 12-hour mode "12" means zero before PM adds
     * twelve: "12" PM gives 12, "12" AM gives 0 and "3" PM gives 15. Any exception is printed and
     * the value reached so far (at worst 0) is returned.
     */
    public int getTimeHour() {
        int ret = 0;
        try {
            CharSequence txt = mEditHour.getText();
            if(txt.length()>0) 
                ret = Utils.parseInt(txt.toString(), 0);
            if(m12hour) {
                if(ret == 12)
                    ret = 0;
                if(mFaceMode == PM_INDEX)
                    ret += 12;
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
    

    
    /**
     * Empty text or any exception gives 0.
     */
    public int getTimeMinute() {
        int ret = 0;
        try {
            CharSequence txt = mEditMinutes.getText();
            if(txt.length()>0) 
                ret = Utils.parseInt(txt.toString(), 0);
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }
    
    
    
    /**
     * idx is a base slot, and mFaceMode picks its AM or PM copy. A positive width or height asks
     * for that size: the cached bitmap is reused only if it matches, otherwise the resource is
     * decoded and scaled. When only one side is given, the other keeps the aspect ratio; for
     * example, a 50x400 hand asked for height 180 becomes 23x180 (180*50/400, rounded).
     */
    protected Bitmap getBitmap(int idx, int width, int height) {
        idx = idx+mFaceMode;
        Bitmap bmp = mBitmap[idx];
        Rect r = mBitmap_Rect[idx];
        if(r != null) {
            if(width > 0 && r.width() != width)
                bmp = null;
            if(height > 0 && r.height() != height)
                bmp = null;
        }
        else
            bmp = null;
        if(bmp == null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            bmp = BitmapFactory.decodeResource(getResources(), mBitmapId[idx], opt);
            boolean resize = false;
            if(width > 0 && bmp.getWidth() != width)
                resize = true;
            if(height > 0 && bmp.getHeight() != height)
                resize = true;
            if(resize) {
                if(width > 0) {
                    if(height <= 0)
                        height = (int) ((float) width * bmp.getHeight()/bmp.getWidth() + 0.5f);
                }
                else {
                    // If both sides are non-positive, resize stays false, so this branch is only
                    // reached with a positive height.
                    width = (int) ((float) height * bmp.getWidth()/bmp.getHeight() + 0.5f);
                }
                bmp = Bitmap.createScaledBitmap(bmp, width, height, true); 
            }
            // The cached rectangle records the size actually stored, which the next call compares
            // against.
            mBitmap_Rect[idx] = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            mBitmap[idx] = bmp;
        }
        return bmp;
    }
        
        
    /**
     * Returns the cached size of a slot, decoding it at natural size when nothing is cached. As in
     * getBitmap, idx is a base slot.
     */
    protected Rect getBitmapRect(int idx) {
        idx = idx+mFaceMode;
        Rect  rc = mBitmap_Rect[idx];
        if(rc == null) {
            getBitmap(idx-mFaceMode, -1, -1);
            rc = mBitmap_Rect[idx];
        }
        return rc;
    }
    
    
    
    /**
     * Despite its name, angle360 is in radians, measured clockwise from twelve; length01 is the
     * hand length as a fraction of the face radius. The bitmap is scaled to that length and placed
     * hanging down from the centre. The canvas is then turned about the centre by 180 degrees plus
     * the angle, so angle 0 points up.
     */
    protected void drawHand(Canvas canvas, Paint paint, int idx, float angle360,  float length01) {
        try {
            canvas.save();
            
            float length = length01 * mRadius;
            
            Bitmap bmp = getBitmap(idx, -1, (int) length);
            Rect rc = getBitmapRect(idx);
            
            // Scales the bitmap width by the same factor as its height; the result is used to
            // centre the hand horizontally.
            float sx = rc.width() * length / rc.height();
                        
            mAuxRect.set(   (int)(mCenterX-sx*0.5f), (int)(mCenterY), 
                            (int)(mCenterX+sx*0.5f), (int)(mCenterY+length));
            
            canvas.rotate( 180 + (float) (angle360 * 360/(Math.PI*2)), mCenterX, mCenterY);           
            canvas.drawBitmap(bmp, mAuxRect.left, mAuxRect.top, paint);
        } finally {
            // Calling restore in finally undoes the rotation even if loading or drawing throws, so
            // later drawing is not turned.
            canvas.restore();
        }
    }

    
    protected void drawAnalogHands(Canvas canvas, Paint paint) {
        // The minute hand is 90% of the radius and the hour hand 70%. The hour angle includes the
        // minute fraction held in mTouchHour.
        drawHand(canvas, paint, MINUTE_BITMAP, mTouchMinute*sMinuteAngle, 0.90f);
        drawHand(canvas, paint, HOUR_BITMAP, mTouchHour*sHourAngle, 0.70f);
    }

    

    @Override
    protected void onDraw(Canvas canvas) {
                
        canvas.drawColor(0xFF000000);
        
        // The face radius is half the shorter side, so the face is a square centred on
        // mCenterX/mCenterY. The radius is stored for the touch tests.
        float r = mDrawRect.width();
        r = Math.min(r, mDrawRect.height());
        r *= 0.5f;
        
        mRadius = r;

        mPaint.reset();
        mPaint.setAlpha(255);
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        
        
        
        mPaint.setDither(true);
        mAuxRect.set((int) (mCenterX-r), (int)(mCenterY-r), (int)(mCenterX+r), (int)(mCenterY+r));
        
        
        
        // Asking for both sides makes the face bitmap fill the square, whatever its own
        // proportions.
        Bitmap bmp = getBitmap(BACKGROUND_BITMAP, mAuxRect.width(), mAuxRect.height());
        Rect rc = getBitmapRect(BACKGROUND_BITMAP);
        canvas.drawBitmap(bmp, rc, mAuxRect, mPaint);

        drawAnalogHands(canvas, mPaint);

        // The centre circle's radius is a quarter of the face radius. It is stored for
        // onClickCenter, so the centre hit test uses the size from the last draw.
        r = r * 0.25f;
        mCenterRadius = r;
        
        mAuxRect.set((int)(mCenterX-r), (int)(mCenterY-r), (int)(mCenterX+r), (int)(mCenterY+r));

        bmp = getBitmap(CENTER_BITMAP, mAuxRect.width(), mAuxRect.height());
        canvas.drawBitmap(bmp, mAuxRect.left, mAuxRect.top, mPaint);
        
    }

    
    
    


    
    /**
     * Maps a clock angle to the nearest hour mark 0..11, with twelve o'clock as 0. For example,
     * 6.2 radians plus 0.26 passes a full turn, wraps to 0.18 and gives 0. Three o'clock (1.57)
     * gives 1.83/0.52, which truncates to 3.
     */
    public static int getHour(float clock_fi) {
        clock_fi += sHourAngleHalf;
        if(clock_fi > sPI2)
            clock_fi -= sPI2;

        int ret= (int) (clock_fi / sHourAngle);
        return Math.max(ret, 0);
    }
    
    
    /**
     * Uses the same rounding as getHour with 6-degree steps, giving a minute in 0..59.
     */
    public static int getMinute(float clock_fi) {
        clock_fi += sMinuteAngleHalf;
        if(clock_fi > sPI2)
            clock_fi -= sPI2;

        int ret= (int) (clock_fi / sMinuteAngle);
        return Math.max(ret, 0);
    }
    
    
    /**
     * dx and dy are offsets from the centre in view coordinates, where y grows downward, so the
     * angle grows clockwise. A touch straight above gives atan2 -PI/2; adding 2.5 PI makes 2 PI,
     * which wraps to 0. A touch straight right gives PI/2.
     */
    public float getClockAngle(float dx, float dy) {
        float fi = (float) Math.atan2(dy, dx);
        
        // 90 degrees rotated (1st hour) and positive angle
        fi += sPI2_5;
        
        // Removes whole turns to bring the angle into 0..2 PI.
        int n = (int) (fi / sPI2);
        fi -= n*sPI2;
        
        
        
        // Takes the shortest distance around the circle, so 6.2 and 0.05 count as close. Moves
        // under 0.1 radians keep the previous angle, which stops the hand from jittering.
        float fidiff = Math.abs(fi - mLastFi);
        if(fidiff > Math.PI)
            fidiff = (float) (sPI2-fidiff);
        
        
        if(fidiff > 0.1f) {
            mLastFi = fi;
        }
        else
            fi = mLastFi;
        
        return fi;
    }
    

    /**
     * Overlay drawn over the time text frame while dragging: a translucent black fill with the
     * pending time in white.
     */
    private static class TimeDrawable extends Drawable {
        
        boolean mVisible = false;
        String mText = "xxxxx";
        Paint mPaint = new Paint();
        Rect mRect = new Rect();
        
        @Override
        public void draw(Canvas canvas) {
            if(mVisible) {
                canvas.drawColor(0xCC000000);
                Rect bounds = getBounds();
                final String text = mText;
                mPaint.getTextBounds(text, 0, text.length(), mRect);
                
                // Text size starts at three quarters of the bounds height and shrinks in
                // proportion if the text is too wide. For example, with bounds 100 wide and size
                // 30, text measuring 150 gets size 20.
                float fsize = bounds.height()*0.75f;
                mPaint.setTextSize(fsize);
                mPaint.setColor(0xFFFFFFFF);
                mPaint.setAntiAlias(true);
                
                int w = (int) mPaint.measureText(text);
                if(w>bounds.width()) {
                    fsize = fsize*bounds.width();
                    fsize = fsize / w;
                    mPaint.setTextSize(fsize);
                }
                canvas.drawText(text, bounds.left, bounds.top+mPaint.getTextSize(), mPaint);
            }
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {   
        }

        @Override
        public void setColorFilter(ColorFilter cf) {        
        }
        
        public final void setVisible(boolean visible) {
            mVisible = visible;
            invalidateSelf();
        }
        
        /**
         * Redraws only when shown; setVisible(true) redraws with the latest text anyway.
         */
        public final void setText(String text) {
            mText = text;
            if(mVisible)
                invalidateSelf();
        }
    }
    
    
    /**
     * Builds the overlay text from the touch values: the time in the current half plus a space,
     * followed by the minute prompt while choosing the hour or minute. When idle, the whole text
     * is replaced by the hour prompt. Both prompts are loaded once and cached.
     */
    protected final void updateAfterTouch() {
        
        int cHour = Utils.convHour12to24((int) mTouchHour, mFaceMode == PM_INDEX);
        String txt = Utils.convTimeToString(cHour, (int)mTouchMinute, m12hour)+' ';
        switch(mTouchMode) {
        default:
            if (mSelectHour == null) {
                mSelectHour = getResources().getString(R.string.select_hour);
            }
            txt = mSelectHour;
            break;
        case TOUCH_MODE_HOUR:
        case TOUCH_MODE_MINUTE:
            if(mSelectMinute == null) {
                mSelectMinute = getResources().getString(R.string.select_minute);
            }
            txt += mSelectMinute;
            break;
        }
        
        mTimeDrawable.setText(txt);
        invalidate();
    }
    
    /**
     * Starts hour selection: it snaps to the nearest hour, clears the minutes and records the
     * angle for startMinute.
     */
    protected final void onTouchHour(float dx, float dy) {
        float clk_fi = getClockAngle(dx, dy);
        mTouchHour = getHour(clk_fi);
        mTouchMinute = 0;
        mTouchMode = TOUCH_MODE_HOUR;
        mHourFi = clk_fi;
        updateAfterTouch();
        requestFocusFromTouch();
    }
    

    /**
     * A press inside the centre circle flips AM/PM. mCenterRadius comes from the last draw.
     */
    protected final void onClickCenter(float dx, float dy) {
        float length = (float) Math.sqrt(dx*dx+dy*dy);
        if(length <= mCenterRadius) {
            mFaceMode = (mFaceMode == AM_INDEX) ? PM_INDEX : AM_INDEX;
            postInvalidate();
        }
            
    }
    
    /**
     * The hour ring runs from 80% of the radius out to the face edge, widened on both sides by the
     * touch slop.
     */
    protected final boolean isInHourCircle(float dx, float dy) {
        final float length = (float) Math.sqrt(dx*dx+dy*dy);
        float touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        final float min_length = mRadius*0.8f - touchSlop;
        final float max_length = mRadius + touchSlop;
        if(length < min_length || length > max_length) { 
            return false;
        }
        return true;
    }

    /**
     * Switches from hour mode to minute mode once the finger is more than half an hour step (15
     * degrees) from the chosen hour mark. If the hour is the twelve mark (0) and the first minute
     * is past 45, the drag went backwards across twelve. In that case the hour becomes 11 in the
     * other half of the day.
     */
    protected final boolean startMinute(float dx, float dy) {
        float touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        float clkfi = getClockAngle(dx, dy);
        float dfi = Math.abs(mHourFi - clkfi);
        
        if(dfi > Math.PI)
            dfi = (float) (sPI2-dfi);
        
        if(dfi > sHourAngle/2.f) {
            mTouchMode = TOUCH_MODE_MINUTE;
            mTouchMinute = getMinute(getClockAngle(dx, dy));
            if(mTouchHour < 1.f && mTouchMinute> 45.f) {
                mTouchHour = 11.f;
                mFaceMode = mFaceMode == AM_INDEX ? PM_INDEX : AM_INDEX;
            }
            mTouchHour = (int)mTouchHour + mTouchMinute/60.f;
            updateAfterTouch();
            return true;
        }
        return false;
    }
    
    
    /**
     * Crossing the twelve mark carries into the hour: going from above 45 to below 15 adds one,
     * and the reverse subtracts one. The hour wraps within 0..12, and each wrap flips AM/PM. For
     * example, at 11:55 AM moving to minute 2 makes 12.9, which wraps to 0.9 in PM and ends as 0 +
     * 2/60, shown as 12:02 PM.
     */
    protected final void onTouchMinute(float dx, float dy) {
        float newm = getMinute(getClockAngle(dx, dy));
        if(mTouchMinute>45.f && newm<15.f)
            mTouchHour ++;
        else if(mTouchMinute<15.f && newm>45.f)
            mTouchHour --;
        
        if(mTouchHour>=12.f) {
            mTouchHour -= 12.f;
            mFaceMode = mFaceMode == AM_INDEX ? PM_INDEX : AM_INDEX;
        }
        if(mTouchHour<0.f) {
            mTouchHour += 12.f;
            mFaceMode = mFaceMode == AM_INDEX ? PM_INDEX : AM_INDEX;
        }
        
        
        mTouchMinute = newm;
        // Keeps the whole hour and replaces its fraction with the new minutes.
        mTouchHour = (int)mTouchHour + mTouchMinute/60.f;
        
        updateAfterTouch();
    }
    
    private String mSelectMinute = null;
    private String mSelectHour = null;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        
        // Converts touch coordinates to offsets from the face centre, which every hit test and
        // angle uses.
        float dx = event.getX() - mCenterX;
        float dy = event.getY() - mCenterY;
        
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            
            onClickCenter(dx, dy);
            
            if(isInHourCircle(dx, dy)) 
                onTouchHour(dx, dy);
            
            // The text editors are hidden and the overlay is shown for the duration of the drag.
            mTimeLayout.setVisibility(View.INVISIBLE);
            mTimeDrawable.setVisible(true);
            updateAfterTouch();
            break;
            
        case MotionEvent.ACTION_MOVE:
            {
                // Batched MOVE events carry earlier points. All of them are replayed in order,
                // with i == cnt standing for the current point, so fast drags still pass through
                // the carry checks in onTouchMinute.
                int cnt = event.getHistorySize();
                for (int i=0; i<=cnt; i++) {
                    dx = (i == cnt ? event.getX() : event.getHistoricalX(i)) - mCenterX;
                    dy = (i == cnt ? event.getY() : event.getHistoricalY(i)) - mCenterY;
                    
                    switch(mTouchMode) {
                    case TOUCH_MODE_IDLE:
                        if(isInHourCircle(dx, dy)) 
                            onTouchHour(dx, dy);
                        break;
                        
                    case TOUCH_MODE_HOUR:
                        startMinute(dx, dy);
                        break;
                        
                    case TOUCH_MODE_MINUTE:
                        onTouchMinute(dx, dy);
                        break;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if(LOGD_en)
                Log.v(TAG, "End TouchHour=" +mTouchHour + " TouchMinute=" + mTouchMinute);
            
            // The mode returns to IDLE before setTime so that setTime rebuilds the hands from the
            // committed text.
            mTouchMode = TOUCH_MODE_IDLE;
            mTimeLayout.setVisibility(View.VISIBLE);
            mTimeDrawable.setVisible(false);
            setTime(Utils.convHour12to24((int)mTouchHour, mFaceMode == PM_INDEX), (int)mTouchMinute);
            
            break;
        }
        
        return true;
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        Log.e("XXX", "change=" + changed + " l=" + left + " t=" + top + " r=" + right + " b=" + bottom);
        if(changed) {
            // The centre is recomputed only when the layout changed.
            mDrawRect.set(0, 0, right - left, bottom - top);
            mCenterX = mDrawRect.exactCenterX();
            mCenterY = mDrawRect.exactCenterY();
        }
    }
    

    
    /**
     * Steps the time by the button's tag value (default 1) on a click, and repeats while the
     * button is held: first after 500 ms, then every 350 ms. Once mCounter passes 6 and the minute
     * is a multiple of 5, each step becomes five times larger.
     */
    private class PlusMinusHandler extends Handler implements View.OnClickListener, View.OnLongClickListener {
        
        private View mHandleView;
        private int mCounter;
        private static final int ADD_MSG = 1;

        public void handleButton(Button btn) {
            btn.setOnClickListener(this);
            btn.setOnLongClickListener(this);
        }
        
        void add(View v) {
            int toAdd = Utils.parseInt((String)v.getTag(), 1);
            int cHour = Utils.parseInt(mEditHour.getText().toString(), 0);
            int cMinute = Utils.parseInt(mEditMinutes.getText().toString(), 0);
            
            if(m12hour)
                cHour = Utils.convHour12to24(cHour, mFaceMode == PM_INDEX);
            
            // Example: while holding plus, the sixth repeat raises mCounter to 7, and from a
            // minute such as 20 the steps become 5.
            if(mCounter > 6 && (cMinute % 5) == 0)
                toAdd *= 5;
            
            cMinute += toAdd;
            
            // Minutes wrap into the neighbouring hour, and hours wrap across midnight: 00:00 minus
            // 1 gives 23:59, and 23:59 plus 1 gives 00:00.
            if(cMinute<0) {
                cMinute += 60;
                cHour--;
                if(cHour < 0)
                    cHour = 23;
            }
            
            if(cMinute>59) {
                cMinute -= 60;
                cHour++;
                if(cHour > 23)
                    cHour = 0;
            }
            
            setTime(cHour, cMinute);
        }
        

        @Override
        public boolean onLongClick(View v) {
            // A non-zero mCounter marks a long press, so the onClick that follows the release does
            // not add a second time.
            mCounter = 1;
            mHandleView = v;
            add(mHandleView);
            sendEmptyMessageDelayed(ADD_MSG, 500);
            // Returning false lets the click still arrive after the release. onClick then resets
            // the counter and clears mHandleView, which ends the repeats.
            return false;
        }

        @Override
        public void onClick(View v) {
            if(mCounter == 0) {
                add(v);
            }
            mCounter = 0;
            mHandleView = null;
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case ADD_MSG:
                // Repeats only while the same button is still pressed; otherwise the chain of
                // delayed messages stops.
                if (mHandleView != null && ((Button) mHandleView).isPressed()) {
                    mCounter++;
                    add(mHandleView);
                    sendEmptyMessageDelayed(ADD_MSG, 350);
                }
                break;
            }
            super.handleMessage(msg);
        }
        
    }
 
    
}
