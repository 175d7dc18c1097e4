package com.selbelio;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Array;

public class Utils 
{
  static final String TAG = "Utils";
  
  /**
   * Find index of value in array.
   * @return index of found element or -1
   */
  public static int getIndex(int val,int[] arr){
    int index = 0;
    for( int arrval : arr ){
      if(arrval==val) return index;
      index++;
    }
    return -1;
  }

  /**
   * 0 gives "12"+sAM and 13 gives "1"+sPM. A null suffix leaves just the number.
   */
  public static String Hour12_toString(int nHours,String sAM,String sPM){
    String ampmStr = sAM;
    if(nHours >= 12){
      nHours = nHours-12;
      ampmStr= sPM;
    }
    if(nHours==0) nHours = 12;
    if(null!=ampmStr)
      return Integer.toString(nHours).concat(ampmStr);
    return Integer.toString(nHours);
  }
  
  /**
   * Convert value in milliseconds to string "h:m" 
   * @param mtime  
   * @param mode12 True - 12-hours, False - 24-hours mode.
   * @return  String
   */
  public static String convMsecToHMString(long mtime,boolean mode12){
    // Time is taken modulo one day. Example: 90,000,000 ms (25 h) gives 1:00.
    int h = (int)((mtime / (1000*60*60)) % 24);
    int m = (int)((mtime / (1000*60)) % 60);

    return convTimeToString(h,m,mode12);
  }
  
  /**
   * Convert hour from 12 hour format to 24 hour format.
   * @param hour12 Hour in 12 hours format (1...12)
   * @param isPM   PM 
   * @return       Hour in 24-hours format (0...23)
   */
  public static int convHour12to24(int hour12,boolean isPM){
    // 12 maps to 0 before the PM offset, so 12 AM gives 0 and 12 PM gives 12.
    int h = hour12==12?0:hour12;
    return isPM?h+12:h;
  }

  public static boolean isHour24PM(int hour24){
    return hour24 >= 12;
  }
  
  /**
   * Convert hour from 24 hour format to 12 hour format.
   */
  public static int convHour24to12(int hour24){
    // 0 gives 12 and 13 gives 1.
    final boolean isPM = (hour24 >= 12);
    int res = hour24-(isPM?12:0);
    return res==0?12:res;
  }
  
  /**
   * Convert hour value to string.
   * @param h24
   * @param mode12 True - 12-hours, False - 24-hours mode.
   * @return
   */
  public static String convHourToString(int h24,boolean mode12){
    return Integer.toString(mode12?convHour24to12(h24):h24);
  }
  
  /**
   * Convert minutes value to formatted string (Example 01 02 ... 59);
   * @param minute
   * @return
   */
  public static String convMinuteToString(int minute){
    return minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);
  }

  /**
   * Convert h:m to string. 
   * @param h
   * @param m
   * @param mode12 true - 12 hours mode
   * @return
   */
  public static String convTimeToString(int h,int m,boolean mode12){
    // Config.AmPm is indexed 0 for AM and 1 for PM.
    if(mode12)
      return convHourToString(h, mode12)+":"+convMinuteToString(m)+" "+Config.AmPm[isHour24PM(h)?1:0];
    else
      return convHourToString(h, mode12)+":"+convMinuteToString(m);
  }
  
  /**
   * Convert value in milliseconds to string "h:m:s" 
   * @param mtime
   * @param mode12 true - 12 hours mode
   * @return
   */
  public static String convMsecToHMS(long mtime,boolean mode12){
    int h = (int)(((mtime / 1000) / (60*60)) % 24);
    int m = (int)(((mtime / 1000) / 60) % 60);
    int s = (int)((mtime / 1000) % 60);

    if(mode12){
      boolean isPM = isHour24PM(h);
      return convHourToString(h,mode12)+":"+convMinuteToString(m)+":"+convMinuteToString(s)+" "+Config.AmPm[isPM?1:0];
    }
    else
      return convHourToString(h,mode12)+":"+convMinuteToString(m)+":"+convMinuteToString(s);
  }

  /**
   * Hours wrap at 24. With hours present, seconds are dropped. Under an hour, seconds are added
   * only when minutes are below 10. Example: 3,725,000 ms gives hours 1, minutes 2.
   */
  public static String convMsecToHumanTime(Resources res,long mtime){
    String ret;
    int h = (int)(((mtime / 1000) / (60*60)) % 24);
    int m = (int)(((mtime / 1000) / 60) % 60);
    int s = (int)((mtime / 1000) % 60);
    if(h==0){
      if(m==0){
        ret = res.getQuantityString(R.plurals.second_quantity,s,s);
      }else{
        ret = res.getQuantityString(R.plurals.minute_quantity,m,m);
        if(m<10 && s!=0){
          ret += " " + res.getQuantityString(R.plurals.second_quantity,s,s);
        }
      }
    }else{
      ret = res.getQuantityString(R.plurals.hour_quantity,h,h);
      if(m!=0){
        ret += ' ' + res.getQuantityString(R.plurals.minute_quantity,m,m);
      }
    }
    return ret;
  } 
  
  /**
   * Convert time from msec to string.
   * @param mtime
   * @return  "m:ss" Example: 1:01
   *               or: "h:mm:ss"
   */
  public static String convMsecToTime(long mtime){
    String ret;
    try{
      // Adding 500 rounds to the nearest second. Example: 59,600 ms shows "1:00".
      mtime = mtime + 500;
      StringBuilder sb = new StringBuilder(16);
      // From one hour after rounding, hours are not wrapped at 24, so 25 h shows "25:00:00".
      if(mtime >= 60*60*1000){
        int h = (int)(mtime / (60*60*1000));
        sb.append(Integer.toString(h));
        sb.append(':');
        sb.append(convMinuteToString((int)((mtime / (60*1000)) % 60)));
        sb.append(':');
        sb.append(convMinuteToString((int)((mtime / (1000)) % 60)));
      }else{
        int m = (int)((mtime / (60*1000)) % 60);
        sb.append(Integer.toString(m));
        sb.append(':');
        sb.append(convMinuteToString((int)((mtime / (1000)) % 60)));
      }
      ret = sb.toString();
    }catch (Throwable e) {
      Log.e(TAG,"convMsecToTime error",e);
      ret = "00:00e";
    }
    return ret;
  }
  
  /**
   * Check - are rectangles r1 and r2 are equal.
   * @param r1 Rectangle 1
   * @param r2 Rectangle 2
   * @return   'true' if rectangles are same by position and size.
   */
  public static boolean isRectEqual(Rect r1,Rect r2){
    return r1.left == r2.left 
        && r1.right == r2.right 
        && r1.top == r2.top
        && r1.bottom == r2.bottom;
  }

  
  /**
   * All edges are inclusive, and border widens the rectangle by that much on every side.
   */
  public static boolean containWithBorder(Rect rect,int x,int y,int border){
    return (rect.left-border<=x)&&(rect.right+border>=x)&&
           (rect.top-border<=y) && (rect.bottom+border>=y);
  }
  
  /**
   * Check - are rectangles r1 and r2 have same size (width and heigth)
   * @param r1 Rectangle 1
   * @param r2 Rectangle 2
   * @return   'true' if rectangles have same size.
   */
  public static boolean isRectSameSize(Rect r1,Rect r2){
    return r1.width() == r2.width() && r1.height()==r2.height();
  }
  
  /**
   * Analog to ~ Arrays.asList(array).indexOf(obj)
   * @param array
   * @param value
   * @param def  default value if array not contain value
   * @return return (index of found element) or (def)
   */
  public static int searchInArray(CharSequence[] array, CharSequence value,int def) {
    for (int i = 0; i < array.length; i++) {
        // Uses value's equals, so a String does not match another CharSequence type with the same
        // characters.
        if (value.equals(array[i])) {
            return i;
        }
    }
    return def;
  }

  /**
   * Parse int value. 
   * @param s String value.
   * @param def Default value.
   * @return int value or default value if parsing error.
   */
  public static int parseInt(String s,int def) {
    // Null or empty returns def without logging. Other parse failures are logged.
    if(s==null || s.length()==0) return def;
     try{
        return Integer.parseInt(s);
     }catch (Throwable e) {
       Log.e(TAG, "parseInt("+s+")", e);
     }
     return def;
  }
  
  /**
   * Works for primitive arrays too. It truncates, or pads with the element type's default value.
   */
  public static Object resizeArray(Object oldArray, int newSize) {
    int oldSize = Array.getLength(oldArray);
    Class elementType = oldArray.getClass().getComponentType();
    Object newArray = Array.newInstance(elementType,newSize);
    int preserveLength = Math.min(oldSize,newSize);
    if (preserveLength > 0) System.arraycopy (oldArray,0,newArray,0,preserveLength);
    return newArray; 
  }
  
  /**
   * Hide activity title and/or status bar.
   * @param a
   */
  public static void hideInfoBar(Activity a,boolean hideTitle,boolean hideStatusBar){
    if (hideTitle) {
      // Android requires this before setContentView, so call it early in onCreate.
      a.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    if (hideStatusBar) {
      a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }
  
  /**
   * This method calculates numeric value in range from (min_out) and 
   * (max_out) basing on value of the parameter (value) which may 
   * chenges in range from (min_value) and (max_value).  
   * @param value    Input value
   * @param min_value  Minimum value of the input value range
   * @param min_out  Minimum value of the output value range
   * @param max_value  Max  value of the input value range
   * @param max_out  Max  value of the output value range
   * @return         Result value.
   */
  public static float scaleMinMax(float value,float min_value,float min_out,float max_value,float max_out){
    // Clamps outside the input range. Example: 5 in 0..10 mapped to 100..200 gives 150.
    if(value < min_value) return min_out;
    if(value > max_value) return max_out;
    return min_out + ((value - min_value) * (max_out - min_out) / (max_value - min_value));
  }
  
  
  /**
   * Growable float array with a write cursor. length() counts written slots, not capacity.
   */
  public static class FloatExpandableBuffer{
    
    private final int MIN_BUFFER_SIZE = 16;
    private int mMaxSize;
    private int mSize;
    private int mPosition;
    private float[] mBuffer;
    
    public FloatExpandableBuffer(){
      clean();
      mBuffer = new float[mMaxSize=MIN_BUFFER_SIZE];
    }

    public FloatExpandableBuffer(int init_size){
      clean();
      mBuffer = new float[mMaxSize=init_size];
    }

    public final FloatExpandableBuffer put(float value,int pos){
      // A position past the end is clamped to the end, so no gaps appear. Since pos is then at
      // most mMaxSize, one growth step suffices.
      if(pos>mSize) pos = mSize;
      if(pos>=mMaxSize){
        // Doubles the capacity. Capacity below 16, including 0 after clean(), jumps to 16.
        mMaxSize = mMaxSize>=MIN_BUFFER_SIZE?mMaxSize*2:MIN_BUFFER_SIZE;
        float[] newbuff = new float[mMaxSize];
        if(mSize > 0){
          System.arraycopy(mBuffer,0,newbuff,0,mSize); 
        }
        mBuffer = newbuff;
      }
      mBuffer[pos] = value;
      if(pos>=mSize) mSize=pos+1;
      return this;
    }
    
    public final FloatExpandableBuffer put(float value){
      // Writes at the cursor, overwriting if it was moved back, then advances it.
      if(mPosition>mSize) mPosition=mSize;
      put(value,mPosition++);
      return this;
    }
    
    public final int length(){
      return mSize;
    }
    
    public final FloatExpandableBuffer position(int pos){
      mPosition = pos>mSize?mSize:pos;
      return this;
    }
    
    public final int position(){
      return mPosition;
    }
    
    public final float[] toArray(){
      float[] newbuff = new float[mSize];
      if(mSize > 0){
        System.arraycopy(mBuffer,0,newbuff,0,mSize); 
      }
      return newbuff;
    }
    
    /**
     * Returns the backing array, which may be longer than length(). It is replaced on growth, so a
     * held reference can go stale.
     */
    public final float[] getBuffer(){
      return mBuffer;
    }
    
    /**
     * Keeps the array for reuse. clean() drops it, so the next put allocates 16 slots.
     */
    public final void clear(){
      mSize = 0;
      mPosition = 0;
    }

    public final void clean(){
      mBuffer = null;
      mMaxSize = mSize = mPosition = 0;
    }
}
}
