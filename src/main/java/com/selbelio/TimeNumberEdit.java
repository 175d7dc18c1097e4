/*
 * Numeric text field for time parts that accepts only digits. After every edit it trims the text
 * so its value stays within a configured maximum and leading zeros are limited, then asks an
 * optional CClockView to refresh.
 */
package com.selbelio;

import android.content.Context;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

public class TimeNumberEdit extends EditText {
  private static final String TAG = "TimeNumberEdit";

  private int mMax = 60;
  private int mMaxNulls = 2;
  private CClockView mMasterView = null;
  
  /**
   * The cleanup is posted instead of done inline because filter runs before the edit is applied;
   * the Runnable sees the resulting text. Digits-only filtering itself comes from
   * DigitsKeyListener.
   */
  private class TimeKeyListener extends DigitsKeyListener{

    @Override
    public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
      post(new Runnable() {
        public void run() {
          String oldtxt,txt = getText().toString(); 
          oldtxt = txt;
          if(txt.length()>0){
            // Drops leading digits until the value fits mMax. Example: with mMax 59, "75" becomes
            // "5" and "60" becomes "0". Empty text parses as 0, which ends the loop.
            for(;;){
              int val = Utils.parseInt(txt, 0);
              if(val > mMax){
                txt = txt.substring(1);
              }else break;
            }
            // Removes leading zeros while the text is longer than mMaxNulls; with 2, "005" becomes
            // "05" and "0" stays.
            for(;txt.length() > mMaxNulls && txt.charAt(0) == '0';){
              txt = txt.substring(1);
            }
          }
          if(oldtxt != txt){
            setText(txt);
            setSelection(txt.length());
          }
          if(null!=mMasterView){
            mMasterView.updateAnalog();
          }
        }
      });
      return super.filter(source, start, end, dest, dstart, dend);
    }
  }
  
  public TimeNumberEdit(Context context) {
    super(context);
    init(context);
  }

  public TimeNumberEdit(Context context, AttributeSet attrs) {
    super(context, attrs);
    try{
      int cnt = attrs.getAttributeCount();
      for(int i=0; i<cnt; i++){
        // A textSize attribute is converted by Config.convStrDimToPx and applied in pixels only
        // when the result is positive; conversion errors are logged and ignored.
        if(attrs.getAttributeName(i).equals("textSize")){
          float pxs = Config.convStrDimToPx(attrs.getAttributeValue(i), -1);
          if(pxs>0){
            setTextSize(TypedValue.COMPLEX_UNIT_PX, pxs);
          }
        }
      }
    }catch (Throwable e) {
      Log.e(TAG,"Error while decode attrs",e);
    }
    init(context);
  }
  
  public TimeNumberEdit(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  
  protected void init(Context context){
    setKeyListener(new TimeKeyListener());
  }
  
  /**
   * max is the largest value kept; maxNulls is the length above which leading zeros are removed.
   */
  public void setMax(int max,int maxNulls){ 
    mMax = max;
    mMaxNulls = maxNulls;
  }
  
  public void setMaster(CClockView master){
    mMasterView = master;
  }

}
