/*
 * Drives CClockDialog and ClockDialog under Robolectric through touches, clicks and key events,
 * then checks the text fields, the labels and the delivered results. setUp resets app state,
 * forces 24-hour mode and gives the host activity sensor orientation, so each test can see the
 * dialog change that orientation and put it back. show() opens the picker, records every onResult
 * call and drains the main looper. face() and touch() turn a clock-face minute and a radius into
 * view coordinates, so a gesture can be written in clock terms.
 */
package com.selbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The analog time picker and the keyboard time dialog. */
@RunWith(RobolectricTestRunner.class)
public class CClockDialogTest {
	Activity activity;
	/**
	 * Each callback adds one {result, hours, minutes} entry, and the tests count entries to check
	 * that exactly one result is delivered per close.
	 */
	List<int[]> results = new ArrayList<>();

	@Before
	public void setUp() {
		TestApp.reset();
		ConfigData.Mode12Hour = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This sensor setting is the baseline: the picker must replace it with portrait while
		// shown and restore it after closing.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	private CClockDialog show() {
		CClockDialog dialog = CClockDialog.show(activity);
		dialog.setResultInterface(new CClockDialog.ResultInterface() {
			public void onResult(int res, int hours, int minutes) {
				results.add(new int[] { res, hours, minutes });
			}
		});
		// Drains the looper so work the dialog posts while showing has run before the test reads
		// its views.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static String text(CClockDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	/** Lays the face out below other views in its parent and draws it, as the screen does. */
	private static CClockView face(CClockDialog dialog) {
		CClockView clock = (CClockView) dialog.findViewById(R.id.clock_circle);
		// touch() sends coordinates centred at (150,150) in the view's own space, so this 40 px
		// offset from the parent's top must not shift where a touch lands.
		clock.layout(0, 40, 300, 340);
		// The bitmap matches the laid-out 300x300 size, and the face is drawn once before any
		// touch, as it would be on screen.
		clock.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		return clock;
	}

	private static void touch(View view, int action, double clockMinute, float radius) {
		// Minute 0 points straight up and angles grow clockwise. For example, minute 15 at radius
		// 140 gives x = 150 + 140 = 290 and y = 150, and minute 30 gives (150, 290).
		double angle = clockMinute / 60 * 2 * Math.PI;
		float x = 150 + (float) (Math.sin(angle) * radius), y = 150 - (float) (Math.cos(angle) * radius);
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same. The event goes straight to the view with these
		// coordinates, without passing through a parent.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void dragHourThenMinutesAndOkReturnsTheTime() {
		CClockDialog dialog = show();
		Calendar now = Calendar.getInstance();
		// Before any setTime, the hour field shows the current hour unpadded in 24-hour form.
		assertEquals(Integer.toString(now.get(Calendar.HOUR_OF_DAY)), text(dialog, R.id.edit_hours));
		// While the picker is open it asks for portrait. The end of the test checks that the
		// sensor setting is back.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// The AM/PM button is hidden because setUp turned 12-hour mode off.
		assertEquals(View.GONE, dialog.findViewById(R.id.am_pm_button).getVisibility());

		dialog.setTime(9, 7);
		assertEquals("9", text(dialog, R.id.edit_hours));
		// The minutes field is zero-padded to two digits and the hours field is not.
		assertEquals("07", text(dialog, R.id.edit_minutes));
		CClockView clock = face(dialog);

		// touch 11 on the ring, drag to 50 minutes, then over 12 to 5 minutes: 12:05
		touch(clock, MotionEvent.ACTION_DOWN, 55, 140);
		touch(clock, MotionEvent.ACTION_MOVE, 50, 140);
		// Passing minute 58 keeps each step across the top short, and the expected 12:05 shows
		// that crossing 12 forwards raises the hour from 11 to 12.
		touch(clock, MotionEvent.ACTION_MOVE, 58, 140);
		touch(clock, MotionEvent.ACTION_MOVE, 5, 140);
		touch(clock, MotionEvent.ACTION_UP, 5, 140);
		assertEquals("12", text(dialog, R.id.edit_hours));
		assertEquals("05", text(dialog, R.id.edit_minutes));

		// OK delivers one result with the OK code and the time in 24-hour form, closes the dialog
		// and restores the orientation.
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		assertEquals(CClockDialog.ResultInterface.OK, results.get(0)[0]);
		assertEquals(12, results.get(0)[1]);
		assertEquals(5, results.get(0)[2]);
		assertFalse(dialog.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	@Test
	public void plusMinusStepWithCarryAndRepeatWhileHeld() {
		CClockDialog dialog = show();
		dialog.setTime(23, 59);
		Button plus = (Button) dialog.findViewById(R.id.plus_button);
		// One plus step from 23:59 wraps both fields to 0:00, and one minus step wraps them back.
		plus.performClick();
		assertEquals("0", text(dialog, R.id.edit_hours));
		assertEquals("00", text(dialog, R.id.edit_minutes));
		dialog.findViewById(R.id.minus_button).performClick();
		assertEquals("23", text(dialog, R.id.edit_hours));
		assertEquals("59", text(dialog, R.id.edit_minutes));

		// Pressing and long-clicking starts auto-repeat. After 1000 ms of looper time the minutes
		// have moved from 59 through 00 and 01 to 02, three steps in all.
		plus.setPressed(true);
		plus.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("02", text(dialog, R.id.edit_minutes));
	}

	@Test
	public void typedMinutesAreClamped() {
		CClockDialog dialog = show();
		EditText minutes = (EditText) dialog.findViewById(R.id.edit_minutes);
		// The field is emptied first so the keys below build a fresh value.
		minutes.setText("");
		minutes.requestFocus();
		for (int key : new int[] { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_5 }) {
			minutes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			minutes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Typing 7 then 5 leaves "5", and later 6 then 0 leaves "0": a two-digit minute of 60 or
		// more never stays, only the last digit typed does.
		assertEquals("5", minutes.getText().toString());

		minutes.setText("");
		for (int key : new int[] { KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_0 }) {
			minutes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			minutes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", minutes.getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		// The minute handed back on OK is the clamped 0, not 60.
		assertEquals(0, results.get(0)[2]);

		// a field's text size given in millimetres
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Uses TypedValue.applyDimension in millimetres as the reference for how convStrDimToPx
		// reads "10mm", allowing 0.1 px of difference.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, metrics), Config.convStrDimToPx("10mm", -1), 0.1f);
	}

	@Test
	public void twelveHourModeSwitchesAmPmByButtonAndCentre() {
		ConfigData.Mode12Hour = true;
		CClockDialog dialog = show();
		// In 12-hour mode 15:30 shows hour 3 with the second AmPm label, while the face still
		// reports 15.
		dialog.setTime(15, 30);
		Button ampm = (Button) dialog.findViewById(R.id.am_pm_button);
		assertEquals(View.VISIBLE, ampm.getVisibility());
		assertEquals("3", text(dialog, R.id.edit_hours));
		assertEquals(Config.AmPm[1], ampm.getText().toString());
		CClockView clock = face(dialog);
		assertEquals(15, clock.getTimeHour());

		// The button flips to the first label and the face hour drops by 12 to 3.
		ampm.performClick();
		assertEquals(Config.AmPm[0], ampm.getText().toString());
		assertEquals(3, clock.getTimeHour());

		long t = SystemClock.uptimeMillis();
		// A touch at the exact centre of the face, (150,150), switches the half-day back and
		// raises the hour to 15.
		clock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0));
		assertEquals(15, clock.getTimeHour());
	}

	@Test
	public void cancelBackAndHelp() {
		CClockDialog dialog = show();
		dialog.findViewById(R.id.help).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.selbelio://cclock_help", help.getDataString());

		dialog.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		assertEquals(CClockDialog.ResultInterface.CANCEL, results.get(0)[0]);
		// Cancel reports -1 as the hour instead of a time.
		assertEquals(-1, results.get(0)[1]);

		results.clear();
		// The first dialog is closed, so a new one is shown. With results cleared, the single
		// entry that follows can only come from Back.
		dialog = show();
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		assertEquals(CClockDialog.ResultInterface.CANCEL, results.get(0)[0]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void keyboardDialogFillsHoursThenMinutes() {
		ClockDialog dialog = new ClockDialog(activity, R.layout.clockdialog);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		ClockKeyboard keyboard = (ClockKeyboard) dialog.findViewById(R.id.keyboard);
		// Gives the keyboard a fixed 320x240 size, so mColWidth and mRowHeight are set before
		// drawing and tapping.
		keyboard.layout(0, 0, 320, 240);
		// a parent that shows only the upper half
		Bitmap keys = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas halfShown = new Canvas(keys);
		halfShown.clipRect(0, 0, 320, 120);
		keyboard.draw(halfShown);
		// A drawn pixel at y = 50 and a transparent 0 at y = 210 show that drawing keeps to the
		// clip and paints nothing outside it.
		assertNotEquals(0, keys.getPixel(95, 50));
		assertEquals(0, keys.getPixel(95, 210));
		// The keyboard starts on the 12-hour hour layout, where key index 15 is labelled "3 pm",
		// so indexes follow 24-hour hours.
		assertEquals(ClockKeyboard.LAYOUT_HOURS_12, keyboard.mLayout);
		assertEquals("3 pm", keyboard.mTexts[15]);

		// Tapping hour 15 writes 3 with the second AmPm label and switches the keyboard to the
		// minute layout.
		tapKey(keyboard, 15);
		assertEquals("3", ((EditText) dialog.findViewById(R.id.hours)).getText().toString());
		assertEquals(Config.AmPm[1], ((Button) dialog.findViewById(R.id.am_pm)).getText().toString());
		assertEquals(ClockKeyboard.LAYOUT_MINUTES, keyboard.mLayout);

		keyboard.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		// The minute layout is drawn before tapping, and its key 5 gives minute 25.
		tapKey(keyboard, 5);
		assertEquals("25", ((EditText) dialog.findViewById(R.id.minutes)).getText().toString());

		dialog.findViewById(R.id.am_pm).performClick();
		assertEquals(Config.AmPm[0], ((Button) dialog.findViewById(R.id.am_pm)).getText().toString());

		EditText hours = (EditText) dialog.findViewById(R.id.hours);
		hours.setText("13");
		// Setting "13" and then a key-up of 3 leaves "3", so hours above 12 don't stay in the
		// 12-hour field.
		hours.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
		assertEquals("3", hours.getText().toString());

		// Hour keys 12 and 0 both show 12: noon takes the second AmPm label and midnight the
		// first.
		for (int key : new int[] { 12, 0 }) {
			hours.requestFocus();
			// Focusing the hours field and redrawing before each tap makes the tap go to an hour
			// key rather than a minute key.
			keyboard.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
			tapKey(keyboard, key);
			assertEquals("12", hours.getText().toString());
			assertEquals(Config.AmPm[key == 12 ? 1 : 0], ((Button) dialog.findViewById(R.id.am_pm)).getText().toString());
		}
	}

	private static void tapKey(ClockKeyboard keyboard, int index) {
		// Aims at the centre of a cell. For example, with six columns, index 15 is column 3 of row
		// 2, so x = 3.5 × mColWidth and y = 2.5 × mRowHeight.
		float x = (index % keyboard.mCols + 0.5f) * keyboard.mColWidth;
		float y = (index / keyboard.mCols + 0.5f) * keyboard.mRowHeight;
		long t = SystemClock.uptimeMillis();
		keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
