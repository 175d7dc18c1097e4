/*
 * Draws the current time with its own DigitalTimeDisplay sized to this view, using the calendar
 * last passed to updateTime.
 */
package com.selbelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

public class AlarmTimeView extends View {
	DisplayClockAcivity.DigitalTimeDisplay mDisplay;
	Rect mRect = new Rect();
	Calendar mCalendar = Calendar.getInstance();
	int mLastMinute = 0;

	public AlarmTimeView(Context context) {
		super(context);
		init(context);
	}


	public AlarmTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public AlarmTimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}


	private void init(Context context) {
		mDisplay = new DisplayClockAcivity.DigitalTimeDisplay(context.getResources());
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getDrawingRect(mRect);

		mDisplay.setRect(mRect, false, ConfigData.Mode12Hour);
		mDisplay.draw(canvas, mCalendar);
	}

    protected void updateTime(Calendar calendar) {
		mCalendar = calendar;
		// Whole minutes since the epoch, so 125000 ms gives 2. The view is invalidated whenever
		// this value differs from mLastMinute.
		int m = (int)(mCalendar.getTimeInMillis() / 60000);
		if (m != mLastMinute) invalidate();
	}
}
