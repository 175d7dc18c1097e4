/*
 * Draws the button entirely by hand, with no background drawable. It paints a rounded shape in the
 * configured display colour, outlined normally and filled when pressed or focused, then draws the
 * label in serif type, scaled to fill the inner area and centred.
 */
package com.selbelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class AlarmButton extends Button {
    boolean isDown = false;
    Rect mRect = new Rect();
    RectF mRectF = new RectF();
    Paint mPaint = new Paint();
    
    public AlarmButton(Context context) {
        super(context);
        init(context);
    }

    public AlarmButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlarmButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
       
	private void init(Context context) {
		setBackgroundDrawable(null);
	}

	@Override
	public void draw(Canvas canvas) {		
		mPaint.reset();
		mPaint.setAntiAlias(true);
		getDrawingRect(mRect);
		mRectF.set(mRect);
        // The display colour is forced fully opaque. When pressed or focused, the text turns black
        // so it shows against the filled shape.
        int textcolor = 0xFF000000 | ConfigData.DisplayColor;
		mPaint.setColor(textcolor);
		if (isPressed() || isFocused()) {
			mPaint.setStyle(Paint.Style.FILL);
			textcolor = 0xFF000000;			
		}
		else {
			mPaint.setStyle(Paint.Style.STROKE);
			float w = 3f * Config.DisplayDensity;
			mPaint.setStrokeWidth(w);
			// Insetting by the stroke width keeps the outline from being clipped at the view
			// edges.
			mRectF.inset(w, w);
		}
		float c = 10f * Config.DisplayDensity;
		canvas.drawRoundRect(mRectF, c, c, mPaint);
		
		mPaint.setColor(textcolor);
		mPaint.setTypeface(Typeface.SERIF);
		mPaint.setStyle(Paint.Style.FILL);
		String text = getText().toString();
		float textsize = 20;
		mPaint.setTextSize(textsize);		
		float inset = 5f * Config.DisplayDensity;
		mRectF.inset(inset, inset);
		float textw = mPaint.measureText(text);
		// Scales the size so the label spans the width. At size 20, a label measuring 100 px in a
		// 200 px wide area becomes size 40.
		textsize *= mRectF.width() / textw;
		if (textsize > mRectF.height()) {
			// This sets the size equal to the area height, so 40 in a 30 px tall area becomes 30.
			textsize *= mRectF.height() / textsize;
		}
		mPaint.setTextSize(textsize);
		mPaint.getTextBounds(text, 0, text.length(), mRect);
		textw = mPaint.measureText(text);
		// mRect now holds the text bounds, whose top is negative, so subtracting it lowers the
		// baseline and centres the glyphs vertically.
		canvas.drawText(text, mRectF.left + (mRectF.width() - textw) / 2,
				 mRectF.top + (mRectF.height() - textsize) / 2 - mRect.top , mPaint);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas);
	}

	@Override
	public void refreshDrawableState() {
		// the button has no background drawable, so any state change just redraws it
		invalidate();
	}
}
