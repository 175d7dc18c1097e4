/*
 * Drives a full-screen digital clock: menu items and touch areas open alarm creation or settings
 * tabs, and the start and stop hooks switch periodic redraws, location tracking and optional
 * airplane mode on and off as a pair. TimeView lays the clock out between a top row (tools icon,
 * optional battery gauge, next alarm time) and a bottom row (sunrise and sunset times with a
 * moon-phase icon). It keeps that layout until the drawing size changes or a cache clear forces a
 * rebuild. Battery reports and location fixes update shared drawables and request a repaint. The
 * screen saver renders the clock into an offscreen bitmap that an endless animation moves around,
 * and it ends on the first touch.
 */
package com.selbelio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.selbelio.preference.AlarmSetActivity;
import com.selbelio.preference.ConfigSetActivity;

import java.text.DateFormat;
import java.util.Calendar;

public class DisplayTimeActivity extends DisplayClockAcivity
{
    static final String TAG="DisplayTimeActivity";
    private static final boolean LOG_en = false;
    private static final boolean LOGD_en = true;
    
    
    /**
     * Set only when this activity turned airplane mode on, so onStopView turns it back off in that
     * case alone and leaves a mode the user set untouched.
     */
    protected boolean mFlight = false;
    /**
     * The latest battery reading is kept here so that a TimeView built after the report can start
     * its gauge from it in init.
     */
    private float mBatteryLevel = 0.0f;
    private boolean mCharge = false;
    
    /**
     * One filter built from the configured display colour; updateFilter, init and the screen
     * saver's alarm icon all use it, so every icon takes the same tint.
     */
    public static final ColorFilter getFilter()
    {
        return ConfigData.getFilter(ConfigData.DisplayColor,1.5f,0);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        onEventUpdate();
        // onEventUpdate runs before the menu is inflated, just as it runs before a menu item is
        // handled.
        getMenuInflater().inflate(R.menu.display_time_activity, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            onEventUpdate();
            // The alarms item and the setup item open the same settings screen, on tab 0 and tab
            // 1. Unknown ids fall through, and the superclass handler still runs for every item.
            switch (item.getItemId()) 
            {
                case R.id.new_alarm:
                    newAlarm();
                    break;
                case R.id.help:
                    TextInfoActivity.start(this,R.string.display_help);
                    break;
                case R.id.setup:
                    startConfig(1);
                    break;
                case R.id.alarms:
                    startConfig(0);
                    break;
                default:
                    break;
            }
            return super.onOptionsItemSelected(item);
          }
    
    /** New update alarm */
    private final void newAlarm()
    {
        // The dialog opens preset to the current hour and minute, so confirming it at once sets an
        // alarm for the present time.
        CClockDialog dialog = CClockDialog.show(this);
        Calendar c = Calendar.getInstance();
        dialog.setTime(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
        dialog.setResultInterface(new CClockDialog.ResultInterface() 
        {
            public void onResult(int result, int hour, int minute) 
            {
                // A result of 1 is the confirm case: a new alarm id is reserved and the settings
                // for it are written. Any other result only repaints, as a confirmed one does too.
                if (result==1)
                {
                    int id = ConfigData.newAlarm();
                    AlarmSetActivity.setNewAlarm(DisplayTimeActivity.this,id,hour,minute);
                }
                mView.postInvalidate();
            }
        });
    }
    
    /**
     * The tab index goes to the settings screen as the "tab" extra. It is started for a result
     * with request code 0.
     */
    private final void startConfig(int tab)
    {
        Intent i = new Intent(this, ConfigSetActivity.class);
        i.putExtra("tab",tab);
        startActivityForResult(i, 0);
    }
    
    /** Return clock view */
    @Override
 	protected ClockView getView(Context context) {
 		// onStartView, onStopView and onBatteryState cast mView to TimeView, so this method has to
 		// keep returning that type.
 		return new TimeView(context);
 	}

 	@Override
 	protected View getScreenSaver(Context context) {
 		return new ScreeenSaver(this);
 	}
 	
    	@Override
	protected void onStartView() 
    	{
    	    // Every step runs inside one try block. A throw partway through is only logged, and
    	    // any steps after it are skipped.
    	    try
    	    {
        		BetaVersion.showAlert(this);
        		
        		super.onStartView();
        		
        		TimeView tv = (TimeView)mView;
        		tv.onClearCache();
        		// Redraws come once a second when seconds are shown, and once a minute otherwise.
        		startUpdate(ConfigData.ShowSeconds?1000:60000);
        		
        		tv.updateFilter();
        		
        		// Location tracking runs only while sunrise and sunset are shown, because
        		// updateAstronomy ignores the fix otherwise.
        		if(ConfigData.ShowSun)tv.mLocator.start();
        		else tv.mLocator.stop();
        		
        		// The cache is cleared a second time after the filter and locator changes, so the
        		// next draw rebuilds its layout with the current settings.
        		tv.onClearCache();
        		tv.invalidate();
        		
        		// mFlight records that this call switched the mode on, which onStopView needs in
        		// order to undo it.
        		if (ConfigData.SetFlightMode)
        		{
        		    mFlight=true;
        		    HardwareControl.setAirplaneMode(this,true);
        		}
        		
        		updateScreenOn();
    	    }
    	    catch(Throwable t)
    	    {
    		Log.e(TAG,"onStartView()error:",t);
    	    }
	}
	
	@Override
	protected void onStopView()
	{
            // This undoes onStartView: tracking stops, airplane mode is restored only if it was
            // set here, and every pending handler message or callback is dropped, so no periodic
            // update fires after the view stops.
            try
	    {    
                super.onStopView();
            	TimeView tv = (TimeView)mView;
            	
            	tv.mLocator.stop();
            	if (mFlight)
            	{
            	    Log.d(TAG,"Disable Airplane mode");
            	    HardwareControl.setAirplaneMode(this,false);
            	    mFlight=false;
            	}
            	
            	tv.onClearCache();
            	mHandler.removeCallbacksAndMessages(null);
	    }
	    catch(Throwable t)
	    {
		    Log.e(TAG,"onStopView() error:",t);
	    }
	}
	
	@Override
	protected void onBatteryState(float level,boolean charge)
	{
	    // The values are stored before the visibility check, so switching the battery display on
	    // later still shows the last reading.
	    mBatteryLevel = level;
	    mCharge = charge;
	    if (ConfigData.ShowBattery)
	    {
	        TimeView tview=(TimeView)mView;
	        if (tview!=null && tview.mBattery!=null)
	        {
    	        // setState returns true only for a charger change or a large enough level change,
    	        // so small fluctuations cause no repaint.
    	        if (tview.mBattery.setState(level, charge))
    	        {
    	            tview.postInvalidate();
    	        }
	        }
	    }
	}
	
	
 	/**
 	 * The clock view. It keeps its computed layout in mDisplay and mMonth, and onClearCache sets
 	 * them to null so that the next onDraw rebuilds them for the current size and settings.
 	 */
 	public class TimeView extends DisplayClockAcivity.ClockView
    {
        /**
         * Touch-area ids given to addTouchArea. onClick reacts only to TOOLS_ID and NEXT_ALARM_ID;
         * the others are used for placement, tinting and visibility.
         */
        public static final int TOOLS_ID=1;
        public static final int NEXT_ALARM_ID=2;
        public static final int TIMER_ID=3;
        public static final int BATTERY_ID=-103;
        public static final int MOON_ID=-102;
        public static final int SUNRISE_ID=-100;
    	protected Context mContext=null;
        protected DisplayClockAcivity.DigitalTimeDisplay mDisplay=null;
        protected DisplayClockAcivity.MonthDrawable mMonth=null;
        protected SunDrawable mSunrise, mNextAlarm;
        protected MoonDrawable mMoon;
        protected BatteryDrawable mBattery;
        /**
         * mRect is scratch space used for several rectangles during a draw. mDrawRect holds the
         * size the current layout was built for.
         */
        protected Rect mRect=new Rect(),mDrawRect=new Rect();
        protected float mToolsRatio = 1.0f;
        protected Astronomy mAstronomy=null;
	protected Astronomy.Locator mLocator =null;
	/**
	 * Time of the latest onDraw, which updateAstronomy uses as the moment for its sun and moon
	 * calculation.
	 */
	protected Calendar mLastTime = Calendar.getInstance();
	private static final String NoTime=" --:--";
		
    	public TimeView(Context context) 
    	{
    		super(context);
    		init(context);
    	}

    	public TimeView(Context context, AttributeSet attrs) 
    	{
    		super(context, attrs);
    		init(context);
    	}

    	public TimeView(Context context, AttributeSet attrs, int defStyle) {
     		super(context, attrs, defStyle);
    		init(context);
    	}
    	
    	public void updateFilter()
    	{
    	    // The same filter goes on each of the five touch-area icons and on the view itself, so
    	    // a colour change reaches all of them in one call.
    	    ColorFilter cfilter=DisplayTimeActivity.getFilter();
    	    setColorFilter(TOOLS_ID, cfilter );
    	    setColorFilter(SUNRISE_ID, cfilter);
    	    setColorFilter(NEXT_ALARM_ID, cfilter);
    	    setColorFilter(MOON_ID, cfilter);
    	    setColorFilter(BATTERY_ID, cfilter);
    	    setColorFilter(cfilter);
    	}
    	
    	private void init(Context context)
    	{
    	    mContext=context;
    	    ScaledBitmapDrawable drw = new ScaledBitmapDrawable(getResources(),R.drawable.setup);
    	    // mToolsRatio turns the strip height into the tool icon width in posToolsDrawales.
    	    mToolsRatio=(float)drw.getHeight()/drw.getHeight();
    	    ColorFilter cfilter=DisplayTimeActivity.getFilter();
    	    addTouchArea(TOOLS_ID,new Rect(),drw,cfilter);
	        mBattery=new BatteryDrawable(getResources());
    	    // The gauge starts from the last reading the activity received, which may have arrived
    	    // before this view existed.
    	    mBattery.setState(mBatteryLevel, mCharge);
    	    addTouchArea(BATTERY_ID,new Rect(),mBattery,cfilter);
    	    mSunrise=new SunDrawable(getResources(),R.drawable.sunrise);
    	    mSunrise.setLine(0,NoTime);
    	    // Sunrise and moon start hidden with a placeholder time; updateAstronomy shows them
    	    // once a valid location exists.
    	    mSunrise.setVisible(false, true);
    	    addTouchArea(SUNRISE_ID,new Rect(),mSunrise,cfilter);
	        mNextAlarm=new SunDrawable(getResources(),R.drawable.alarm);
	        mNextAlarm.setLine(0,NoTime);
    	    addTouchArea(NEXT_ALARM_ID,new Rect(),mNextAlarm,cfilter);
            mMoon=new MoonDrawable(getResources());
            mMoon.setLine(0,NoTime);
            mMoon.setAlignRight(true);
            mMoon.setVisible(false, true);
            addTouchArea(MOON_ID,new Rect(),mMoon,cfilter);
    	    
    	    mAstronomy=new Astronomy();
            // A new position recomputes the times at once and asks for a repaint from any thread,
            // instead of waiting for the next minute change in onDraw.
            mLocator=new Astronomy.Locator(mContext,
				    new Astronomy.LocatorListener()
				    {
					public void onChangePosition(float longitude, float latitude)
					{
					    updateAstronomy();
					    postInvalidate();
					}
				    });
	}
    	
    	public void updateAstronomy()
    	{
    	    if (mLocator!=null)
    	    {
    	        // The timestamp is set even when nothing is computed, so onDraw calls this method
    	        // at most once per clock minute.
    	        mUpdateAstronomyTime = System.currentTimeMillis();
        	    if (mLocator.DataIsValid && ConfigData.ShowSun)
        	    {
        		mAstronomy.set(mLastTime);
        		mAstronomy.setLocation(mLocator.Longitude, mLocator.Latitude);
        		
        		mAstronomy.calcFuture();
        		
        		// A sunset time greater than zero means the sun both rises and sets that day.
        		// Otherwise the day is polar, and a sunrise time greater than zero chooses the
        		// polar-day text over the polar-night text.
        		if (mAstronomy.SunSet>0)
        		{
        		    // Each line shows the event time and, in parentheses, the time from now until
        		    // it. Both values are shifted by 30 seconds before they are turned into hours
        		    // and minutes.
        		    long t=mAstronomy.SunRise+30*1000;
        		    long tl=mAstronomy.SunRise-mAstronomy.LocalTime+30*1000;
        		    mSunrise.setLine(0,Utils.convMsecToHMString(t,ConfigData.Mode12Hour)+" ("+Utils.convMsecToHMString(tl,false)+')');
        
        		    t=mAstronomy.SunSet+30*1000;
        		    tl=mAstronomy.SunSet-mAstronomy.LocalTime+30*1000;
        		    
        		    // The moon icon carries the sunset line, so the bottom row reads sunrise on
        		    // the left and sunset on the right.
        		    mMoon.setLine(0,Utils.convMsecToHMString(t,ConfigData.Mode12Hour)+" ("+Utils.convMsecToHMString(tl,false)+')');
        		}
        		else
        		{
        		    String ds = mContext.getResources().getString(
        		            mAstronomy.SunRise>0?R.string.polar_day:R.string.polar_night);
        		    mSunrise.setLine(0,ds);
        		    mMoon.setLine(0,ds);
        		}
        		
        		mMoon.setAge(mAstronomy.MoonAge);
        		
        		// Both icons are shown together and only when the moon is hidden, so setVisible is
        		// not called again on every minute update.
        		if (!mMoon.isVisible())
        		{
        		    mSunrise.setVisible(true, true);
        		    mMoon.setVisible(true, true);
        		}
        	    }
        	    else
        	    {
        		// Without a valid fix, or with the sun display off, both icons are hidden.
        		mSunrise.setVisible(false, false);
			mMoon.setVisible(false, false);
		    }
		}
    	}
    	
    	@Override
    	public void onClearCache()
    	{
    	    // Dropping the display and month objects makes the next draw call setRect again, which
    	    // is how a size or setting change reaches the layout.
    	    super.onClearCache();
    	    mDisplay=null;
    	    mMonth=null;
    	}
    	
    	private final void posToolsDrawales(int l, int t, int r, int b, boolean port)
    	{
	    // Tools sit at the right edge with a 4-pixel margin, the battery (when shown) sits left of
	    // them, and the next-alarm area fills what is left. For example, with r=480, a 40-pixel
	    // strip and a ratio of 1, tools take 436–476, the battery 392–432, and the alarm runs from
	    // l to 388.
	    int w = (int)((b-t)*mToolsRatio);
		int i=r-4;
        	    setTouchArea(TOOLS_ID,i-w,t,i,b,null);
        	    int i1=i-(w+4);
		if (ConfigData.ShowBattery)
		{
		    mBattery.setVisible(true, false);
		    setTouchArea(BATTERY_ID,i1-w,t,i1,b,null);
		    i1-=w+4;
		}
		else
		{
		    mBattery.setVisible(false, false);
		}
		setTouchArea(NEXT_ALARM_ID,l,t,i1,b,null);
    	}
    	
    	private final void posAstromyDrawales(int l, int t, int r, int b)
    	{
	    // Sunrise and moon split the row and leave a gap of one strip height at the centre. For
	    // example, l=0, r=480, h=40 gives sunrise 0–220 and moon 260–480.
	    int h = b-t;
		if (ConfigData.ShowSun)
		{
	    	    setTouchArea(SUNRISE_ID,l,t,(r+l-h)/2,b,null);

		    setTouchArea(MOON_ID,(r+l+h)/2,t,r,b,null);
		}
		else
		{
		    // With the sun display off, the icons are hidden here as well, because updateAstronomy
		    // returns before changing their visibility.
		    if (mSunrise!=null) mSunrise.setVisible(false, true);
		    if (mMoon!=null) mMoon.setVisible(false, true);
		}
    	}
    	    		
    	protected final void onDrawLandscape(Canvas canvas, Rect rect, Calendar calendar)
    	{
		// Layout runs only when mDisplay is null, which is after a cache clear or a size change,
		// and not on every frame.
		if (mDisplay == null)
		{
		    mDisplay = new DisplayClockAcivity.DigitalTimeDisplay(getResources());
		    
		    // The strip height is a tenth of the view height, capped at 64 density-scaled pixels.
		    // For example, 480 pixels high at density 1 gives 48, and the clock takes rows 48 to
		    // 432.
		    int h = Math.min(rect.height()/10,(int)(64*Config.DisplayDensity));
		    
		    posToolsDrawales(rect.left,0,rect.right,h,false);
		    posAstromyDrawales(rect.left,rect.bottom-h,rect.right,rect.bottom);
		    mRect.set(rect.left,h,rect.right,rect.bottom-h);
		    mDisplay.setRect(mRect,ConfigData.ShowSeconds,ConfigData.Mode12Hour);
		}
		mDisplay.draw(canvas,calendar);
    	}
    	
    	protected final void onDrawPortrait(Canvas canvas, Rect rect, Calendar calendar)
    	{
		if (mDisplay == null)
		{
		    if (ConfigData.PortraitMode==ConfigData.PORTRAIT_VERTICAL)
		    {
			mDisplay = new DisplayClockAcivity.DigitalTimeDisplay_Portrait(getResources());
		    }
		    else
		    {
			mDisplay = new DisplayClockAcivity.DigitalTimeDisplay(getResources());
		    }
		    
		    // Portrait bases the strip on the width and not on the height, so tall narrow screens
		    // keep icons of usable size.
		    int h = Math.min(rect.width()/10,(int)(64*Config.DisplayDensity));
		    
		    posToolsDrawales(rect.left,0,rect.right,h,true);
		    int t=rect.height();
		    // In month mode the clock and its bottom strip take only the top half, which leaves
		    // room for the month drawable below.
		    if (ConfigData.PortraitMode==ConfigData.PORTRAIT_MONTH) t/=2;
		    
		    posAstromyDrawales(rect.left,t-h,rect.right,t);
		    mRect.set(rect.left,h,rect.right,t-h);
		    mDisplay.setRect(mRect,ConfigData.ShowSeconds,ConfigData.Mode12Hour);
		}
		mDisplay.draw(canvas,calendar);
		
		if (ConfigData.PortraitMode==ConfigData.PORTRAIT_MONTH)
		{
		    if (mMonth == null)
		    {
			mMonth=new DisplayClockAcivity.MonthDrawable();
			mMonth.setDateFormat(android.text.format.DateFormat.getLongDateFormat(mContext));
			// The month area runs from 60% of the height to 4 density-scaled pixels above the
			// bottom. mRect is reused here because the clock layout has already been set.
			mRect.set(rect.left,rect.height()*6/10,rect.right,(int)(rect.height()-(4*Config.DisplayDensity)));
			mMonth.setBounds(mRect);
		    }
		    mMonth.setDate(calendar);
		    mMonth.draw(canvas);
		}
	}
		
	@Override
	protected void onClick(float x,float y,int id)
	{
            // The superclass handler runs first for every id; then the tools area opens the setup
            // tab and the next-alarm area opens the alarms tab.
            super.onClick(x, y, id);
		    switch(id)
		    {
			case TOOLS_ID:
			    startConfig(1);
			    break;
		        case NEXT_ALARM_ID:
		            startConfig(0);
		            break;
		    }
	}
	
	    /**
	     * Starts at -1, which divides to minute 0, so the first onDraw always triggers
	     * updateAstronomy.
	     */
	    private long mUpdateAstronomyTime=-1;
    	
    	@Override
    	protected void onDraw(Canvas canvas)
    	{
        	    Calendar calendar = Calendar.getInstance();
		// Keeping this calendar gives updateAstronomy the same moment that is being drawn.
		mLastTime=calendar;
		getDrawingRect(mRect);
		
		// Whole minutes are compared by integer division, so the sun and moon data are recomputed
		// when the clock minute changes, not on every redraw.
		if(calendar.getTimeInMillis()/(60*1000)!=mUpdateAstronomyTime/(60*1000) )
		{
		    updateAstronomy();
		}
		
		// A new drawing size is copied into mDrawRect and the layout caches are cleared, so the
		// orientation branch below rebuilds for the new size.
		if (!Utils.isRectSameSize(mRect,mDrawRect))
		{
		    getDrawingRect(mDrawRect);
		    onClearCache();
		}
		
        	int h = ConfigData.PlanAlarm_Hour;
			// A negative planned hour means no alarm is set, and the placeholder is shown instead
			// of a time.
			if (h<0)
			{
			    mNextAlarm.setLine(0, NoTime);
			}
			else
			{
			    mNextAlarm.setLine(0,Utils.convTimeToString(h,ConfigData.PlanAlarm_Minute,ConfigData.Mode12Hour));
			}
		    
		    // The orientation follows the view's own aspect ratio: height less than width uses the
		    // landscape layout. A square view counts as portrait.
		    if (mDrawRect.height()<mDrawRect.width())
		    {
		        onDrawLandscape(canvas,mDrawRect,calendar);
		    }
		    else
		    {
		        onDrawPortrait(canvas,mDrawRect,calendar);
		    }
    	}
 	}
 	
 	/**
 	 * An icon with text beside it. The icon is a square whose side is the smaller of the bounds'
 	 * width and height, at the left, and the text lines fill the rest of the width.
 	 */
 	public static class SunDrawable extends ScaledBitmapDrawable
 	{
                int mLinesCount = 1;
		Rect mBmpRect = new Rect();
		/**
		 * The line array is sized from mLinesCount when the object is made, so setLine accepts
		 * indexes 0 to mLinesCount-1 only.
		 */
		String[] mLines = new String[mLinesCount];
		Rect mRect= new Rect();
		Rect mAuxRect= new Rect();
		Paint mTextPaint = new Paint();
		boolean mRightPos = false;
		/**
		 * A sample with a parenthesis, a digit and a descender, used to measure a line height that
		 * does not vary with the text being drawn.
		 */
		String mSampleHeightText="(0)pX";
		
		public final void setLine(int no, String text)
		{
		    mLines[no]=text;
		}
		
		public final void setAlignRight(boolean rpos)
		{
		    mRightPos = rpos;
		}
		
		SunDrawable(Resources resources, int resId)
		{
		    super(resources,resId);
		    mTextPaint.setColor(ConfigData.DisplayColor);
		    mTextPaint.setTextAlign(Paint.Align.LEFT);
		    mTextPaint.setDither(true);
		    mTextPaint.setAntiAlias(true);
		}
		
		public void draw(Canvas canvas)
		{
		    if (isVisible())
		    {
		        Rect bounds = getBounds();
	                int hw = Math.min(bounds.width(), bounds.height());
			// The scaled bitmap is rebuilt only when the square size changes or the bitmap was
			// dropped, as MoonDrawable.setAge and BatteryDrawable.setState do.
			if (hw!=mLastWidth || hw!=mLastHeight || mScaledBitmap==null)
			{
			    mLastWidth=hw;
			    mLastHeight=hw;
			    
			    Bitmap bmp = loadBitmap();
			    
			    // If the loaded bitmap already has the target size, it is not scaled again.
			    // MoonDrawable's loadBitmap returns exactly that size.
			    if (bmp.getWidth()!=mLastWidth || bmp.getHeight()!=mLastHeight)
			    {
		        	mScaledBitmap = Bitmap.createScaledBitmap(bmp, mLastHeight, mLastHeight, true);
		        	mIsScaled = true;
			    }
			}
			mBmpRect.left=bounds.left;
			mBmpRect.right=bounds.left+mLastHeight;
			mBmpRect.top=bounds.top;
			mBmpRect.bottom=bounds.bottom;
		        mTextPaint.setColor(ConfigData.DisplayColor);
		        mTextPaint.setTextScaleX(1.0f);
		        // The text starts at three quarters of the square height per line. For example, a
		        // 40-pixel square with one line gives a 30-pixel size.
		        mTextPaint.setTextSize(0.75f*mLastHeight/mLinesCount);
			mRect.left=mBmpRect.right+1;
			mRect.right=bounds.right;
			mRect.top=bounds.top;
			mRect.bottom=bounds.bottom;
	        	int h = mRect.height()/mLinesCount;
	        	float w=0;
	        	for(int i=0;i<mLinesCount;i++)
	        	{
			    float sz = mTextPaint.measureText(mLines[i]);
			    if (sz>w) w=sz;
	        	}
	        	// When the widest line is too wide, the text size is shrunk in proportion. The
	        	// lines are then measured again, and any remaining excess is taken off by a
	        	// horizontal text scale.
	        	if (w>mRect.width())
	        	{
	        	    mTextPaint.setTextSize(mRect.width()/w*mTextPaint.getTextSize());
	        	}
	        	w=0;
	        	for(int i=0;i<mLinesCount;i++)
	        	{
			    float sz = mTextPaint.measureText(mLines[i]);
			    if (sz>w) w=sz;
	        	}
	        	if (w>mRect.width())
	        	{
	        	    mTextPaint.setTextScaleX(mRect.width()/w*mTextPaint.getTextScaleX());
	        	}
	        	// For right alignment, the text and the icon both move right by the unused width,
	        	// so the text ends 2 pixels from the right edge and the icon stays next to it.
	        	if (mRightPos)
		    {
		        w=0;
		        for(int i=0;i<mLinesCount;i++)
		        {
		            float sz = mTextPaint.measureText(mLines[i]);
		            if (sz>w) w=sz;
		        }
		        w+=2;
		        int off =  Math.max(mRect.width()-(int)w,0);
		        mRect.offset(off,0);
		        mBmpRect.offset(off,0);
		    }
			mTextPaint.getTextBounds(mSampleHeightText,0,mSampleHeightText.length(),mAuxRect);
			for(int i=0;i<mLinesCount;i++)
	        	{
	        	    String text =mLines[i];
	        	    // The measured sample height is centred in each line's share of the text area;
	        	    // subtracting the negative top gives the baseline.
	        	    int yoff = mRect.top + (h-Math.abs(mAuxRect.top))/2;
        	            canvas.drawText(text,mRect.left,h*i - mAuxRect.top + yoff,mTextPaint);
        		}
        		canvas.drawBitmap(mScaledBitmap,null,mBmpRect,mPaint);
            }
		}
 	}
 	
 	
 	/**
 	 * An icon whose bitmap is a drawn moon phase for the current age. Setting a new age drops the
 	 * bitmap, and it is rebuilt at the next draw.
 	 */
 	public static class MoonDrawable extends SunDrawable
 	{
 	    float mAge=-1000.0f;
 	    
 	    MoonDrawable(Resources resources)
 	    {
 		super(resources,R.drawable.moon);
 	    }
 	    
 	    void setAge(float age)
 	    {
 	        // Only changes of more than half a day redraw the phase. The starting value of -1000
 	        // makes the first real age always count as a change.
 	        if (Math.abs(mAge-age)>0.5)
 	        {
 	            mAge=age;
 	            mIsScaled=true;
 		    mScaledBitmap=null;
 	        }
 	    }
 	    
 	    @Override
 	    protected Bitmap loadBitmap()
 	    {
 	        if (mIsScaled)
 	        {
 	            int w0,h0;
 	            // The phase is drawn at twice the final size, and the result is scaled down at the
 	            // end for smoother edges.
 	            w0=Math.min(mLastWidth,mLastHeight)*2;
 	            h0=w0;
 	            Bitmap bmp=Bitmap.createBitmap(w0,h0,Bitmap.Config.ARGB_8888);
 	            Canvas c=new Canvas(bmp);
 	            Paint p=new Paint();
 	            p.setColor(Color.WHITE);
 	            p.setAntiAlias(true);
 	            p.setStyle(Paint.Style.FILL);
 	            float cx =w0/2.0f,cy=h0/2.0f;
 	            float radius = Math.min(w0,h0)/2.0f-1;
 	            // half of the synodic month in days
 	            float PhaseCycle = 14.765294f;
 	            float PhaseCycle2=PhaseCycle/2;
 	            // The position within the half cycle sets the offset and size of the shading
 	            // circle. Ages above one half cycle swap the two colours.
 	            float StartPhase = mAge%PhaseCycle;
 	            
 	            int c1,c2;
 	            
 	            if (mAge<=PhaseCycle)
 	            {
 	                c1=Color.WHITE;
 	                c2=Color.GRAY;
 	            }
 	            else
 	            {
 	                c1=Color.GRAY;
 	                c2=Color.WHITE;
 	            }
 	            
 	            Path p2=null;
 	            float r1;
 	            // A large circle moved sideways trims the lit disc. At an age of 0, StartPhase is
 	            // 0, so r1 equals the radius and the circle sits on the disc, which is then
 	            // painted entirely in the second colour.
 	            if (StartPhase>PhaseCycle2)
 	            {
 	                r1=radius*(1+3*(PhaseCycle-StartPhase)/PhaseCycle2);
 	                p2=new Path();
 	                p2.addCircle(cx+1.3f*(r1-radius),cy,r1,Path.Direction.CW);
 	                int tmp = c1;c1=c2;c2=tmp;
 	            }
 	            else
 	            {
 	                r1=radius*(1+3*StartPhase/PhaseCycle2);
 	                p2=new Path();
 	                p2.addCircle(cx-1.3f*(r1-radius),cy,r1,Path.Direction.CW);
 	            }
 	           
 	            Path p1 =new Path();
 	            p1.addCircle(cx,cy,radius,Path.Direction.CW);
 	            
 	            // The shading circle is first painted inside the disc. The disc minus that circle
 	            // is then filled with the other colour, so the two colours split the disc along
 	            // the arc.
 	            c.clipPath(p1, Region.Op.REPLACE);
 	            
 	            p.setColor(c2);
 	            c.drawPath(p2, p);
 	            
 	            c.clipPath(p1,Region.Op.REPLACE);
 	            c.clipPath(p2,Region.Op.DIFFERENCE);
 	            
 	            p.setColor(c1);
 	            c.drawPath(p1,p);
 	            
 	            // The clip is reset to the whole bitmap so the resource image below covers the
 	            // full square.
 	            c.clipRect(0,0,w0,h0,Region.Op.REPLACE);
 	            
 	            BitmapFactory.Options ops= new BitmapFactory.Options();
		    ops.inPreferredConfig=Bitmap.Config.ARGB_8888;
		    Bitmap bmp2=BitmapFactory.decodeResource(mResources,mId,ops);
		    
		    // The moon resource is laid over the phase at half opacity, so surface detail shows
		    // through both colours.
		    p.setAlpha(128);
		    c.drawBitmap(bmp2,null,new Rect(0,0,w0,h0),p);
		    
 	            mScaledBitmap=Bitmap.createScaledBitmap(bmp,mLastWidth,mLastHeight,true);
 	            mIsScaled=false;
 	        }
 	        return mScaledBitmap;
 	    }
 	}
	
	/**
	 * A battery gauge built from an empty image and a full image, with the boundary between them
	 * placed according to the charge level.
	 */
	public class BatteryDrawable extends ScaledBitmapDrawable
	{
	    /**
	     * The images come in pairs: empty and full without the charger, then empty and full with
	     * it. The index below picks the pair.
	     */
	    protected int[] mIds = new int[]{R.drawable.battery_e,R.drawable.battery_f,R.drawable.battery_ec,R.drawable.battery_fc};
	    protected float mScaleMin=0.22f, mScaleMax=0.85f;
	    protected float mActualLevel=0.5f;
	    protected boolean mInCharger=false;
	    protected Rect mRect=new Rect();
	    protected RectF mRectF=new RectF();
	    
	    BatteryDrawable(Resources resources)
	    {
		super(resources,0);
	    }
	    
	    public boolean setState(float level, boolean charge)
	    {
	        boolean repaint=false;
	        // The change is measured relative to the sum of the old and new levels. For example,
	        // 0.5 to 0.45 gives 0.05/0.95 ≈ 0.053 and repaints, while 0.5 to 0.46 gives 0.04/0.96
	        // ≈ 0.042 and does not.
	        float ch=Math.abs(mActualLevel-level)/(Math.abs(level)+Math.abs(mActualLevel));
	        if (mInCharger!=charge || ch>0.05)
	        {	
	            mScaledBitmap=null;
	            mActualLevel=level;
	            mInCharger=charge;
	            repaint=true;
	        }
	        
	        return repaint;
	    }
	    
	    @Override
 	    protected Bitmap loadBitmapResource()
 	    {
	        int i=0;
	        if (mInCharger) i+=2;
	        int w=mLastWidth,h=mLastHeight;
	        Bitmap bmpe=BitmapFactory.decodeResource(mResources,mIds[i],sOptions);
	        Bitmap bmpf=BitmapFactory.decodeResource(mResources,mIds[i+1],sOptions);
	        int bmpw=bmpe.getWidth(),bmph=bmpe.getHeight();
	        w=bmpw;
	        h=bmph;
	        Bitmap bmp= Bitmap.createBitmap(w,h,bmpe.getConfig());
	        float hk=(float)h/(float)bmph;
	        float level = Utils.scaleMinMax(mActualLevel,0,mScaleMax,1,mScaleMin);
	        // y is the row where the images meet: rows below it come from the full image and rows
	        // above it from the empty one.
	        float y=bmph*level;
		Canvas c=new Canvas(bmp);
		mRect.set(0,(int)y,bmpw,bmph);
		mRectF.set(0,hk*y,bmpw*hk,bmph*hk);
		c.drawBitmap(bmpf,mRect,mRectF,null);
		mRect.bottom=mRect.top;
		mRect.top=0;
		mRectF.bottom=mRectF.top;
		mRectF.top=0;
		c.drawBitmap(bmpe,mRect,mRectF,null);
		
		return bmp;
 	    }
	}
	
	/**
	 * The screen saver. The clock, date and next alarm are drawn into a bitmap smaller than the
	 * screen, and an animation keeps moving that bitmap within the free space.
	 */
	public class ScreeenSaver extends View
	{
    		protected static final int MODE_MINUTE=0;
    		protected static final int MODE_FLOAT=1;
    		protected DisplayClockAcivity.DigitalTimeDisplay mDisplay = null;
    		protected int mLastWidth=-1,mLastHeight=-1;
    		protected Calendar mCalendar=null;
    		protected ScreenSaverAnimation mAnimation = null;
    		protected Bitmap mBitmap = null;
    		protected Canvas mCanvas = null;
    		protected int mUpdateTest=-1;
    		protected float mDatePos = -1.0f;
    		protected float mAlarmPos = -1.0f;
    		protected ScaledBitmapDrawable mAlarmDraw=null;
    		protected int mMode=MODE_MINUTE;
    		DateFormat mDateFormat=null;
    		
    		protected class ScreenSaverAnimation extends Animation
    		{
    			/**
    			 * mMaxX and mMaxY are the largest translation that keeps the bitmap on screen.
    			 */
    			protected int mMaxX = 240;
    			protected int mMaxY = 320;
    			protected float[] mValues = new float[9];
    			public boolean Running = true;
    			
    			public ScreenSaverAnimation(int x,int y)
    			{
    				mMaxX=x;
    				mMaxY=y;
    			}
    			
    			/**
    			 * The animation ends only when getTransformation returns false, which subclasses
    			 * do once Running is cleared.
    			 */
    			@Override
			    public int getRepeatCount()
			    {
    				// The animation ends only when Running turns false.
    				return Animation.INFINITE;
			    }
    			
    			@Override
    			public long getDuration() 
    			{
    				return 1000;
    			}
    		}
    		
    		/**
    		 * The bitmap jumps to a new random position once per wall-clock minute and stays there
    		 * in between.
    		 */
    		protected class ScreenSaverAnimationMinute extends ScreenSaverAnimation
    		{
    			int mMinute=-1;
    			float mX=0.0f,mY=0.0f;
    			
    			public ScreenSaverAnimationMinute(int x,int y) 
    			{
    				super(x, y);
    			}
    			
    			@Override
    		    public boolean getTransformation(long currentTime, Transformation outTransformation) 
    		    {
				// The minute comes from the system clock rather than currentTime, so the jump
				// lines up with real minute changes.
				int minute=(int)((System.currentTimeMillis()/(1000*60))%60);
				if (mMinute!=minute)
				{
				    mMinute=minute;
				    mX=mMaxX*(float)Math.random();
				    mY=mMaxY*(float)Math.random();
				}
				// Only the translation entries of the matrix are replaced; the other entries keep
				// their values.
				Matrix matrix = outTransformation.getMatrix();
				float[] val = mValues;
				matrix.getValues(val);
				
				val[Matrix.MTRANS_X]=mX;
				val[Matrix.MTRANS_Y]=mY;
				
				matrix.setValues(val);
				
				return Running;
    			}
    		}
    		
    		/**
    		 * The bitmap drifts in a straight line and bounces off the edges with a new random
    		 * speed each time.
    		 */
    		protected class ScreenSaverAnimationFloating extends ScreenSaverAnimation
    		{
    			protected float mSpeedX = 1;
    			protected float mSpeedY = 1;
    			protected float mX = 0;
    			protected float mY = 0;
    			protected float mDisplaySpeed = 1;
    			
    			public ScreenSaverAnimationFloating(int x,int y)
    			{
    				super(x, y);
    				// The speed grows with the free space and the screen density. For example, 480
    				// + 310 at density 1 gives about 2.12, so each bounce picks a speed between
    				// about 1.06 and 3.18 pixels.
    				mDisplaySpeed=(float)(x+y)/373.0f*Config.DisplayDensity;
    			}
    			
    			@Override
    			public long getDuration() 
    			{
    				return 100;
    			}
    			
    			private final float rndSpeed()
    			{
    				return mDisplaySpeed*(0.5f+(float)Math.random());
    			}
    			
    			@Override
    		    public boolean getTransformation(long currentTime, Transformation outTransformation) 
    		    {
    				Matrix matrix = outTransformation.getMatrix();
    				float[] val = mValues;
    				matrix.getValues(val);

    				// The position applied is the one from before this step, and the move below
    				// takes effect on the next frame.
    				val[Matrix.MTRANS_X]=mX;
    				val[Matrix.MTRANS_Y]=mY;
    				
    				mX+=mSpeedX;
    				// At an edge the position is clamped, and the speed gets a fresh random size
    				// with the sign pointing back inward.
    				if (mX>=mMaxX) 
    				{
    					mX=mMaxX;
    					mSpeedX=-rndSpeed();
    				}
    				if (mX<=0) 
    				{
    					mX=0;
    					mSpeedX=rndSpeed();
    				}
    				mY+=mSpeedY;
    				if (mY>=mMaxY) 
    				{
    					mY=mMaxY;
    					mSpeedY=-rndSpeed();
    				}
    				if (mY<=0) 
    				{
    					mY=0;
    					mSpeedY=rndSpeed();
    				}
    				
    				matrix.setValues(val);
    				
    				return Running;
    		    }
    		}
    		
    		protected Rect mRect=new Rect();
    		protected Paint mPaint = new Paint();
    		
    		public ScreeenSaver(Context context) 
    		{
    			super(context);
    			mAlarmDraw=new ScaledBitmapDrawable(getResources(),R.drawable.alarm);
    			mAlarmDraw.setColorFilter(DisplayTimeActivity.getFilter());
    		}

			@Override
			protected void onDraw(Canvas canvas) 
			{
				// If the activity has no screen saver any more, this view stops its animation and
				// asks the activity to tear it down.
				if (mScreenSaver==null)
				{
					stop();
				}
				else
				{
					getDrawingRect(mRect);
					int w=mRect.width(),h=mRect.height();
					// A size change drops the display, so the bitmap, the animation and the layout
					// are all rebuilt for the new size.
					if (h!=mLastHeight || w!=mLastWidth)
					{
						mDisplay=null;
					}
					if (mDisplay==null)
					{
					    mDisplay = new DisplayClockAcivity.DigitalTimeDisplay(getResources());
					    w=mRect.width();
					    h=mRect.height();
					    mLastWidth=w;
					    mLastHeight=h;
					    
					    int rw;
					    
					    // The clock width depends on the configured screen-saver size: 70% or 90%
					    // of the screen width, or a quarter of width plus height by default.
					    switch(ConfigData.ScreenOnIfCharge)
					    {
						case ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M:
						    rw=w*7/10;
						    break;
						case ConfigData.CHARGE_SCREEN_SCREEN_SAVER_L:
						    rw=w*9/10;
						    break;
						default:
						    rw=(w+h)/4;
						    break;
					    }
					    // For example, an 800×480 screen at density 1 with the default size:
					    // rw=320, rh=106, txth=32, so the bitmap is 320×170 and the animation
					    // range is 480×310.
					    int rh=rw/3;
					    int txth=Math.max(rw/10,(int)(10*Config.DisplayDensity));

					    
					    mDatePos=txth;
					    rh+=2*txth;
					    mRect.set(0,0,rw,rh);
					    mBitmap= Bitmap.createBitmap(mRect.width(),mRect.height(), Bitmap.Config.RGB_565);
					    mCanvas = new Canvas(mBitmap);
					    
					    int mx=mLastWidth-mRect.width();
    					    int my=mLastHeight-mRect.height();
    					    
    					    switch(mMode)
    					    {
    					    	case MODE_FLOAT:
    					    		mAnimation = new ScreenSaverAnimationFloating(mx,my);
    					    		break;
    					    	default:
    					    		mAnimation= new ScreenSaverAnimationMinute(mx,my);
    					    		break;
    					    }
    						// The animation is replaced on each rebuild, so the moving range
    						// always matches the current bitmap size.
    						startAnimation(mAnimation);
    						    
    					    // The clock gets the bitmap minus a text strip at the top for the date
    					    // and one at the bottom for the alarm, and the alarm row starts at the
    					    // clock's bottom edge.
    					    mRect.top=txth;
    					    mRect.bottom-=txth;
    						mAlarmPos=mRect.bottom;
    					    mDisplay.setRect(mRect,ConfigData.ShowSeconds,ConfigData.Mode12Hour);
    				}
					
					// The bitmap is redrawn only when the activity's update counter has moved on,
					// so animation frames just copy the cached image.
					if (mCalendar==null || mUpdateTest!=mUpdateCounter)
					{
					    mUpdateTest=mUpdateCounter;
					    mCalendar=Calendar.getInstance();
	    						
					    mCanvas.drawColor(Color.BLACK);
					    mDisplay.draw(mCanvas,mCalendar);
	    						
	    						    if (mDateFormat==null) mDateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
	    						    String sdate=mDateFormat.format(mCalendar.getTime());
	    						    int h1=ConfigData.PlanAlarm_Hour;
	    						    String salarm="";
	    						    if (h1>=0)
	    						    {
	    						    	salarm=Utils.convTimeToString(h1,ConfigData.PlanAlarm_Minute,ConfigData.Mode12Hour);
	    						    }
	    						    mPaint.reset();
            	    				mPaint.setColor(ConfigData.DisplayColor);
            	    				mPaint.setTextSize(mDatePos);
            	    				float wd = mPaint.measureText(sdate);
            	    				float wa = mDatePos+mPaint.measureText(salarm);
            	    				// The date and the alarm are centred under the drawn digits.
            	    				// If either one would overflow to the right, both are
            	    				// left-aligned; if that still overflows, both are
            	    				// right-aligned and clamped at 0.
            	    				float ld = (mDisplay.LastDrawLeft+mDisplay.LastDrawRight-wd)*0.5f;
            	    				float la = (mDisplay.LastDrawLeft+mDisplay.LastDrawRight-wa)*0.5f;
            	    				if (la+wa>mDisplay.LastDrawRight || ld+wd>mDisplay.LastDrawRight)
            	    				{
                    		    			ld=mDisplay.LastDrawLeft;
                    		    			la=mDisplay.LastDrawLeft;
                    		    			if (ld+wd>mDisplay.LastDrawRight || la+wa>mDisplay.LastDrawRight)
                    		    			{
                    		    				ld=mDisplay.LastDrawRight-wd;
                    		    				if (ld<0) ld=0;
                    		    				la=mDisplay.LastDrawRight-wa;
                    		    				if (la<0) la=0;
                    		    			}
            	    				}
            	    				mCanvas.drawText(sdate,ld,mDatePos,mPaint);
            	    				// The alarm text's bounds give its top offset, which places
            	    				// the baseline so the text starts just below the clock. The
            	    				// icon is a square one text height wide, to the left of the
            	    				// text.
            	    				mPaint.getTextBounds(salarm, 0, salarm.length(), mRect);
            	    				if(salarm.length()>0)
            	    				{
                	    				mCanvas.drawText(salarm,mDatePos + la,mAlarmPos-mRect.top,mPaint);
                	    				mAlarmDraw.setBounds((int)la,(int)mAlarmPos,(int)(mDatePos+la),(int)(mAlarmPos+mDatePos));
                	    				mAlarmDraw.draw(mCanvas);
            	    				}
					}
					// The bitmap is always drawn at the origin; the running animation's
					// translation moves it on screen.
					canvas.drawBitmap(mBitmap,0,0,null);
								    

					super.onDraw(canvas);
				}
			}
			
			private final void stop()
			{
				// Clearing Running makes the animation's next getTransformation return false,
				// which ends it.
				if (mAnimation!=null) mAnimation.Running=false;
				DisplayTimeActivity.this.stopScreenSaver();
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// Any touch ends the screen saver before the event is passed to the default
				// handling.
				stop();
				return super.onTouchEvent(event);
			}
			
			
		}

}
