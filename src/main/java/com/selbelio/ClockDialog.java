/*
 * Lets the user type a time into hour and minute fields using an on-screen ClockKeyboard. Focus on
 * a field selects the keyboard layout (1 or 2 for hours, 3 for minutes). A keyboard press fills
 * one field and moves focus to the other, and each key release trims the typed text to a valid
 * value. The AM/PM button toggles a Boolean kept in its tag.
 */
package com.selbelio;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ClockDialog extends Dialog implements ClockKeyboard.ClockKeyboardListener,
   View.OnFocusChangeListener,
   View.OnKeyListener {
   
   /**
    * 12-hour mode is on from the start; it sets the hour limit, the AM/PM button's visibility and
    * the hour keyboard layout.
    */
   boolean m12Hour = true;
   
   EditText mHours;
   EditText mMinutes;
   ClockKeyboard mKeyboard;
   Button mAmPmButton;

   protected ClockDialog(Context context, int layout_id) {
      super(context);
      setContentView(layout_id); 
      
      mHours = (EditText) this.findViewById(R.id.hours);
      mHours.setFocusable(true);
      mHours.setFocusableInTouchMode(true);
      mHours.setOnFocusChangeListener(this);
      mHours.setOnKeyListener(this);
      
      mMinutes =(EditText) this.findViewById(R.id.minutes);
      mMinutes.setFocusable(true);
      mMinutes.setFocusableInTouchMode(true);
      mMinutes.setOnFocusChangeListener(this);
      mMinutes.setOnKeyListener(this);
      
      mKeyboard = (ClockKeyboard) this.findViewById(R.id.keyboard);
      mKeyboard.setListener(this);
      
      mAmPmButton = (Button) this.findViewById(R.id.am_pm);
      
      // The tag must hold a Boolean before the button listener reads it, so setPm runs before the
      // listener is attached.
      setPm(false);
      mAmPmButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setPm(! (Boolean) mAmPmButton.getTag());
        }
         
      });
      
      mAmPmButton.setVisibility(m12Hour ? View.VISIBLE : View.INVISIBLE);

      // Selects the hour keyboard layout at start.
      onFocusChange(mHours, true);
   }
   

   
   
   protected void setPm(boolean pm) {
      mAmPmButton.setText(Config.AmPm[pm ? 1 : 0]);
      mAmPmButton.setTag(new Boolean(pm));
   }

   /**
    * Strips leading zeros while keeping at least one digit, then drops leading digits until the
    * value fits. For example, hours "075" in 24-hour mode become "75", then "5", and minutes "99"
    * become "9". txt is a new object only after a character was removed, so only then is the field
    * rewritten and the cursor moved to the end.
    */
   protected void checkTime(EditText view) {
      int max = -1;
      if(view == mHours)
         max = m12Hour ? 12 : 23;
      if(view == mMinutes)
         max = 59;
      
      if(max>0) {
         String txt = view.getText().toString();
         final String oldtxt = txt;
         if(txt.length()>0) {
            while(txt.length() > 1) {
               if(txt.charAt(0) != '0')
                  break;
               txt = txt.substring(1);
            }
            
            while(true) {
               int val = Utils.parseInt(txt, 0);
               if(val <= max)
                  break;
               txt = txt.substring(1);
            }
         }
         if(oldtxt != txt) {
            view.setText(txt);
            view.setSelection(txt.length());
         }

      }
   }
   
   
   @Override
   public int onCLick(int value, int layout) {
      
      
      // Layout 1 is the 24-hour hour pad and layout 2 the 12-hour one; any other layout fills the
      // minutes.
      switch (layout) {
      case 1:
         mHours.setText(Integer.toString(value));
         mMinutes.requestFocus();
         break;
      case 2:
          // Values from 12 up become PM hours, e.g. 15 becomes 3 PM and 12 stays 12 PM. Zero is
          // shown as 12 AM.
          if(value >= 12) {
             value -= 12;
             setPm(true);
          }
          else
             setPm(false);
          
          if(value == 0)
             value = 12;
          
          mHours.setText(Integer.toString(value));
          mMinutes.requestFocus();
          break;
      default:
         mMinutes.setText(Integer.toString(value));
         mHours.requestFocus();
         break;
      }
      
      return -1;
   }


   @Override
   public void onFocusChange(View view, boolean hasFocus) {
      if(hasFocus) {
         if(view == mHours)
            mKeyboard.setLayout(m12Hour ? 2 : 1);
         if(view == mMinutes)
            mKeyboard.setLayout(3);
         mKeyboard.invalidate();
      }
   }


   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) {
      switch(event.getAction()) {
      case KeyEvent.ACTION_UP:
         checkTime((EditText) v);
         break;
      }
      
      // Returning false leaves the key to normal handling, so the field receives the character
      // before the release is checked.
      return false;
   }
   
   

}
