/*
 * Draws a grid of button cells labelled with hours, in 24-hour or 12-hour form, or with
 * five-minute steps, and reports taps on them to a listener. setLayout fills the label and tag
 * arrays and resets the grid geometry to placeholders. The next onDraw sees that the cell size
 * changed, calls onChangeSize to pick the column count from the view's aspect ratio, and fits a
 * text size to a sample label. onTouchEvent maps touch points to a row-major cell index using the
 * cell size cached by the last draw. It highlights the touched cell and, on release, passes that
 * cell's tag and the current layout to the listener, switching layout if the listener asks for it.
 */
package com.selbelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ClockKeyboard extends View {
	static final String TAG="Keyboard";
	
	private static final boolean LOGD_en = true;
	private static final boolean LOG_en = false;
	
	public static final int LAYOUT_HOURS = 1;
	public static final int LAYOUT_HOURS_12 = 2;	
	public static final int LAYOUT_MINUTES = 3;
	
	/**
	 * Drawable state sets for an idle cell and for the cell under the finger; onDraw switches the
	 * shared background between them for each cell.
	 */
	protected static final int[] sButtonEnabled = { android.R.attr.state_enabled };
	protected static final int[] sButtonPressed = { android.R.attr.state_enabled, android.R.attr.state_window_focused, android.R.attr.state_pressed  };
	Drawable mButtonDrawable;
	
	private Rect mDrawRect = new Rect();
	private Rect mAuxRect = new Rect();
	private Rect mClipRect = new Rect();	
	private Paint mPaint = new Paint();
	String[] mTexts;
	int[] mTags;
	/**
	 * Index into mTexts and mTags of the highlighted cell, or -1 when no cell is pressed.
	 */
	int mPressedButton = -1;

	ClockKeyboardListener mListener;
	
	/**
	 * Negative placeholders, set again by setLayout, until onChangeSize computes the real grid
	 * during drawing.
	 */
	int mRows = -100;
	int mCols = -100;
	float mRowHeight = -1;
	float mColWidth  = -1;	
	/**
	 * Widest expected label, used to fit the text size; setLayout sets it for the hour layouts,
	 * and the minutes layout keeps the previous sample.
	 */
	String mTextSample = "23p";
	float  mTextSize = 10;
	float  mTextScale = 1;
	/**
	 * Distance from the top of the glyphs to the baseline, measured once per size change.
	 */
	float  mTextBase = 10;	
	
	
	int mLayout = -1;
	
	public ClockKeyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ClockKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClockKeyboard(Context context) {
		super(context);
		init();
	}
	

	
	protected void init()
	{
		mButtonDrawable = getResources().getDrawable(android.R.drawable.btn_default);
		// A new view starts in the 12-hour layout.
		setLayout(LAYOUT_HOURS_12);
	}
	
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		if(LOGD_en)Log.d(TAG, "widthMeasureSpec="+MeasureSpec.getSize(widthMeasureSpec)+" heightMeasureSpec="+MeasureSpec.getSize(heightMeasureSpec));		
		// Takes whatever sizes the parent offers and ignores the measure mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));		
	}
	
	

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.reset();
		mDrawRect.set(0,0,getWidth(),getHeight());
		float w = (float)mDrawRect.width()/mCols;
		float h = (float)mDrawRect.height()/mRows;		

		// True after setLayout has reset the placeholders, or when the view has been resized.
		if(mColWidth!=w || mRowHeight!=h){
			onChangeSize(mDrawRect);
			// The cell size is recomputed because onChangeSize may have changed the row and column
			// counts.
			w = (float)mDrawRect.width()/mCols;
			h = (float)mDrawRect.height()/mRows;			
			
			mColWidth = w; // cache for touch
			mRowHeight = h;
			
			
			// recalc text size and init params
			mButtonDrawable.getPadding(mClipRect);
			// Starts from the cell height inside the background padding; the loop shrinks it by 5%
			// before each measurement, so the text never exceeds 95% of that height.
			float tsz = h - mClipRect.top -mClipRect.bottom ;
			float mtsz;
			float tw = w - mClipRect.left -mClipRect.right;
			do{	
				tsz *=0.95f;				
				mPaint.setTextSize(tsz); 
				mtsz = mPaint.measureText(mTextSample);			
			} while (mtsz>tw && tsz>0.5f);
			mTextSize = tsz;
			// mPaint was reset at the top of onDraw, so mtsz was measured at scale 1, and this
			// ratio makes the sample exactly fill the width. For example, tw=90 and mtsz=72 give a
			// scale of 1.25.
			mTextScale = tw/mtsz; // need to scale
			mPaint.setTextScaleX(mTextScale);
			
			
			mAuxRect.set(0,0,0,0);
			mPaint.getTextBounds("WjyI", 0, 4, mAuxRect);
			// The top of the bounds is negative, above the baseline, so its magnitude is the
			// ascent of tall glyphs.
			mTextBase = Math.abs(mAuxRect.top);
			
			if(LOGD_en)Log.d(TAG, "mTextSize="+mTextSize+" mTextScale="+mTextScale+" mTextBase="+mTextBase);
		}

		// Both values must be applied again on every draw because mPaint.reset() cleared them.
		mPaint.setTextSize(mTextSize);
		mPaint.setTextScaleX(mTextScale);		
		
		mAuxRect.top = mDrawRect.top;
		int index = 0;
		// The baseline sits one ascent down, plus half of the row height left over after the text
		// size, which centres the label vertically.
		float base_shift = mTextBase +(mRowHeight-mTextSize)*0.5f;

		for(int y=0;y<mRows;y++){
			// The last row and column reach the view's edge so that truncating float offsets
			// leaves no gap.
			mAuxRect.bottom = y+1 < mRows ? (int)(mDrawRect.top+ (y+1)*mRowHeight ) : mDrawRect.bottom;
			mAuxRect.left = mDrawRect.left;
			for(int x=0;x<mCols;x++){
				mAuxRect.right = x+1 < mCols ? (int)(mDrawRect.left+ (x+1)*mColWidth) : mDrawRect.right;
				
				// Centres each label horizontally, measured with the scaled paint.
				float left_shift = (mColWidth - mPaint.measureText(mTexts[index]))*0.5f;
				
				mButtonDrawable.setState(index==mPressedButton ? sButtonPressed : sButtonEnabled );				
				mButtonDrawable.setBounds(mAuxRect);
				// The clip, within the view's own and restored after each cell, limits the
				// background to this cell. The second clip keeps the label inside the drawable's
				// padding.
				canvas.save();
				canvas.clipRect(mAuxRect);
				mButtonDrawable.draw(canvas);
				mButtonDrawable.getPadding(mClipRect);				
				mClipRect.left = mAuxRect.left + mClipRect.left ;
				mClipRect.right = mAuxRect.right - mClipRect.right ;
				mClipRect.top = mAuxRect.top + mClipRect.top ;
				mClipRect.bottom = mAuxRect.bottom - mClipRect.bottom;
				canvas.clipRect(mClipRect);
				canvas.drawText(mTexts[index],  mAuxRect.left +left_shift ,  mAuxRect.top + base_shift, mPaint);				
				canvas.restore();
				index++;
				mAuxRect.left = mAuxRect.right;
			}
			// The next row starts one pixel below this row's bottom.
			mAuxRect.top = mAuxRect.bottom+1;
		}
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The right and bottom edges belong to the last column and row.
		int c = Math.min((int)(event.getX()/mColWidth), mCols-1);
		int r = Math.min((int)(event.getY()/mRowHeight), mRows-1);
		// Row-major index. A move above or left of the view can give an index outside mTexts, so
		// ACTION_MOVE checks the range before using it.
		int btn_index = c + mCols*r;
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Records the cell under the finger; postInvalidate redraws it highlighted.
			mPressedButton=btn_index;
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP: 
			// notify parent activity 
			try {				
				// If no cell is pressed (index -1) or no listener is set, the exception is caught
				// and printed, and the press is still cleared below.
				int l = mListener.onCLick(mTags[mPressedButton], mLayout);				
				// Only a positive value different from the current layout switches, e.g. returning
				// 3 while in layout 2 rebuilds the labels through setLayout.
				if(l>0 && l!=mLayout){
					setLayout(l);
				}
			}catch(Throwable t)
			{
				t.printStackTrace();
			}

			mPressedButton=-1;
			postInvalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			// The computed cell, widened on every side by the touch slop; the highlight follows
			// the finger only while the point stays inside this area, and otherwise stays
			// unchanged.
			mAuxRect.set((int)(c*mColWidth),(int)(r*mRowHeight),(int)((c+1)*mColWidth),(int)((r+1)*mRowHeight));
			final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			mAuxRect.inset(-slop, -slop);
			if(mAuxRect.contains((int)event.getX(), (int)event.getY())){
				// inside of button - Ok
				if(btn_index>=0 && btn_index<mTexts.length){
					if(mPressedButton != btn_index){
						mPressedButton=btn_index;
						postInvalidate();
					}
				}else{// inside view, but outside of buttons							
					if(mPressedButton>=0){
						mPressedButton=-1;
						postInvalidate();
					}
				}						
			}
			break;
		// Clears any highlight when the touch is reported outside the view.
		case MotionEvent.ACTION_OUTSIDE:
			if(mPressedButton>=0){
				mPressedButton=-1;
				postInvalidate();
			}
		default:
			break;
		}

		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * A view wider than 1.6 times its height gets 6 columns, otherwise 4. For example, 480x240
	 * gives 480 > 384, so 6 columns; the 24 hour labels then fill 4 rows and the 12 minute labels
	 * fill 2.
	 */
	protected void onChangeSize(Rect bounds)
	{		
		// recalc mRows/mCols
		if(bounds.width() > bounds.height()*1.6f)
			mCols = 6; // horizontal
		else
			mCols = 4; // vertical
		mRows = mTexts.length / mCols;
	}
	
	/**
	 * Called on release with the tag of the pressed cell and the layout it was shown in.
	 */
	public interface ClockKeyboardListener{
		int onCLick(int tag, int curr_layout); // returns new layout or -1 not to change
	}
	
	/**
	 * Does not redraw by itself; the placeholders it sets make the next onDraw rebuild the grid
	 * and text metrics. Any layout value other than the three constants leaves no labels.
	 */
	public final void setLayout(int layout)
	{
		mPressedButton=-1; // clear any touch mode
		mLayout = layout;
		mRows = -100;
		mCols = -100;
		mColWidth  = -1;
		mRowHeight = -1;		
		switch(layout)
		{
		case  LAYOUT_HOURS:
		case  LAYOUT_HOURS_12:
			// 24 hours
			mTexts = new String[24];
			mTags  = new int[mTexts.length];
			for(int i=0;i<mTexts.length;i++){
				// Both hour layouts use tags 0 to 23; only the label text differs, with
				// Utils.Hour12_toString given the " am" and " pm" suffixes.
				mTexts[i] = layout==LAYOUT_HOURS_12 ? Utils.Hour12_toString(i," am"," pm") : Integer.toString(i);
				mTags[i] = i;
			}
			mTextSample = layout==LAYOUT_HOURS_12 ? "12 pm" : "23";
			break;
		case LAYOUT_MINUTES:
			// minutes
			mTexts = new String[12];	
			mTags  = new int[mTexts.length];
			for(int i=0;i<mTexts.length;i++){
				mTexts[i] = Integer.toString(i*5);
				// Minute labels read 0 to 55, and each tag equals its label's value.
				mTags[i] = i*5;
			}						
			break;
		default:
			mTexts = null;
			break;
			
		}
	}
	
	/**
	 * Replaces any previous listener; taps are delivered to it on release.
	 */
	public void setListener(ClockKeyboardListener listener)
	{
		mListener = listener;
	}
}
