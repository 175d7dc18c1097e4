/*
 * Draws a drawable image resource stretched to the drawable's bounds, decoding it lazily and
 * caching one bitmap per instance. draw compares the bounds with the last size it saw and, when
 * they differ, asks loadBitmap for the source image and resizes it with Bitmap.createScaledBitmap.
 * The mIsScaled flag records whether the cached bitmap is a resized copy, so loadBitmap knows when
 * it must decode the resource again. The paint settings forwarded by the setters apply to every
 * draw.
 */
package com.selbelio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ScaledBitmapDrawable extends Drawable
{
    /**
     * Shared by every instance; loadBitmap creates it on its first call and asks for ARGB_8888
     * decoding.
     */
    protected static BitmapFactory.Options sOptions=null;    
    protected int mLastWidth=-1;
    protected int mLastHeight=-1;
    
    protected Paint mPaint = new Paint();
    protected Bitmap mScaledBitmap=null;
    /**
     * True while mScaledBitmap holds a resized copy rather than the decoded resource; it starts
     * true so the first loadBitmap call decodes.
     */
    protected boolean mIsScaled=true;
    
    protected Resources mResources=null;
    protected int mId=-1;
    
    ScaledBitmapDrawable(Resources resources,int id)
    {
        super();
        mResources=resources;
        mId=id;
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
    }

    protected Bitmap loadBitmapResource()
    {
        return BitmapFactory.decodeResource(mResources, mId, sOptions);
    }
    
    protected Bitmap loadBitmap()
    {
        Log.e("xxx","loadBitmap()");
        if (sOptions == null) {
            sOptions = new BitmapFactory.Options();            
            sOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;                        
        }

        // A decoded bitmap is reused only if it was never replaced by a scaled copy; otherwise the
        // resource is decoded again so scaling always starts from the full image.
        if (mIsScaled || mScaledBitmap==null)
        {
            mScaledBitmap=loadBitmapResource();
            mIsScaled=false;
        }
                    
        return mScaledBitmap;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (isVisible()) {
            Rect bounds = getBounds();
            // For example, bounds of 200x100 over a 400x200 resource produce a 200x100 copy; later
            // draws at 200x100 skip this block, while a change to 300x150 decodes and scales
            // again.
            if (bounds.width()!=mLastWidth || bounds.height()!=mLastHeight || mScaledBitmap==null)
            {
                Log.d("xxx","mLastWidth="+mLastWidth+" bounds.width()="+bounds.width()+" mLastHeight="+mLastHeight+" bounds.height()="+bounds.height());
                mLastWidth=bounds.width();                
                mLastHeight=bounds.height();
                
                Bitmap bmp=loadBitmap();
                // When the decoded size already equals the bounds, the decoded bitmap is drawn as
                // is and mIsScaled stays false.
                if (bmp.getWidth()!=mLastWidth || bmp.getHeight()!=mLastHeight)
                {                    
                    mScaledBitmap=Bitmap.createScaledBitmap(bmp, mLastWidth, mLastHeight, true);
                    mIsScaled=true;
                }
            }
            canvas.drawBitmap(mScaledBitmap, null, bounds, mPaint);
        }
    }
    
    /**
     * The next draw or size query decodes the resource again.
     */
    public void clearBitmap()
    {
        mScaledBitmap=null;
    }

    /**
     * Before the first draw this is the decoded resource width; after a draw it is the width the
     * bitmap was scaled to.
     */
    public int getWidth()
    {
        if (mScaledBitmap==null) loadBitmap();
        return mScaledBitmap.getWidth();
    }

    public int getHeight()
    {
        if (mScaledBitmap==null) loadBitmap();
        return mScaledBitmap.getHeight();
    }
    
    public float getAspectRatio()
    {
        return (float)getWidth()/getHeight();
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        mPaint.setColorFilter(cf);
    }
    
    public void setAntiAlias(boolean aa)
    {
        mPaint.setAntiAlias(aa);        
    }
    
    @Override
    public void setFilterBitmap(boolean filter)
    {
        mPaint.setFilterBitmap(filter);        
    }

}
