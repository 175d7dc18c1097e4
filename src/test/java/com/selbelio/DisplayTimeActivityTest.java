/*
 * Runs DisplayTimeActivity under Robolectric with native graphics, so views really draw into
 * bitmaps and the tests can inspect fields filled while drawing. setUp resets app state and grants
 * location permissions. launch builds the activity and drains pending work. battery sends a sticky
 * ACTION_BATTERY_CHANGED at 30 of 100 with a chosen plug type, before launch, so the activity sees
 * it from the start. Tests that check what was saved call waitForConfigWrite before readConfig
 * reads data.cfg back.
 */
package com.selbelio;

import static com.selbelio.TestApp.idle;
import static com.selbelio.TestApp.waitForConfigWrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.selbelio.preference.ConfigSetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Calendar;

/** The clock screen, its actions and help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTimeActivityTest {
	Application app;

	@Before
	public void setUp() {
		app = TestApp.reset();
		// Both location permissions are granted, so the location parts of the screen are reachable
		// in every test.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private DisplayTimeActivity launch() {
		ActivityController<DisplayTimeActivity> c = Robolectric.buildActivity(DisplayTimeActivity.class).setup();
		idle();
		return c.get();
	}

	private Canvas draw(DisplayTimeActivity activity) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// Lays the view out at a fixed 320x470 before drawing. The touch areas and glyph fields
		// the tests read are filled during this draw.
		activity.mView.layout(0, 0, 320, 470);
		activity.mView.draw(canvas);
		return canvas;
	}

	private static void touch(android.view.View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void battery(int plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		// Sent as a sticky broadcast, so an activity that registers later still receives this
		// battery state straight away.
		app.sendStickyBroadcast(battery);
		idle();
	}

	@Test
	public void firstStartAsksTheDisplayTypeAndSavesTheAnswer() {
		DisplayTimeActivity activity = launch();
		// With AMOLEDquestion still at its default of true, the first start shows the display-type
		// question.
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		// The negative answer keeps the default display colour and turns the question off.
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ConfigData.AMOLEDquestion);
		assertEquals(0xff0080ff, ConfigData.DisplayColor);
		// Answering restarts the screen: a new DisplayTimeActivity is started and this one
		// finishes.
		assertEquals(DisplayTimeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		waitForConfigWrite();

		ConfigData.readConfig(app);
		assertFalse(ConfigData.AMOLEDquestion);
		// Dialog history is cleared, so a null latest dialog proves that the second launch asked
		// nothing.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void amoledAnswerSetsGreenAndTheAmoledLimits() {
		// A 30-minute screen time is set first, so the AMOLED answer can be seen to cut it to
		// 600000 ms.
		ConfigData.ScreenOnTime = 30 * 60 * 1000;
		DisplayTimeActivity activity = launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(ConfigData.AMOLEDoptim);
		// The AMOLED answer turns backlight dimming off and sets green and the minute-style
		// screensaver on charge, and both flags survive a reread.
		assertFalse(ConfigData.BacklightDimming);
		assertEquals(Color.GREEN, ConfigData.DisplayColor);
		assertEquals(600000, ConfigData.ScreenOnTime);
		assertEquals(ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M, ConfigData.ScreenOnIfCharge);
		waitForConfigWrite();
		ConfigData.readConfig(app);
		assertTrue(ConfigData.AMOLEDoptim);
		assertFalse(ConfigData.BacklightDimming);
	}

	@Test
	public void clockShowsTimeNextAlarmBatteryAndCalendar() {
		// The question is turned off so the clock view itself is shown and drawn.
		ConfigData.AMOLEDquestion = false;
		ConfigData.Mode12Hour = true;
		ConfigData.ShowSeconds = true;
		ConfigData.PlanAlarm_Hour = 7;
		ConfigData.PlanAlarm_Minute = 5;
		// AC power at 30 of 100 should give charging and a level of 0.3.
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		DisplayTimeActivity activity = launch();
		DisplayTimeActivity.TimeView view = (DisplayTimeActivity.TimeView) activity.mView;
		Calendar now = Calendar.getInstance();
		draw(activity);

		// mDigits[0] holds glyphs by index. The glyphs for both minute digits, the AM (13) or PM
		// (14) glyph and index 11 must have been created, and mDigits[1] must hold some glyphs
		// because seconds are shown.
		DisplayClockAcivity.DigitDrawable[] digits = view.mDisplay.mDigits[0];
		int minute = now.get(Calendar.MINUTE);
		assertNotNull(digits[minute / 10]);
		assertNotNull(digits[minute % 10]);
		assertNotNull(digits[now.get(Calendar.AM_PM) == Calendar.AM ? 13 : 14]);
		assertNotNull(digits[11]);
		assertTrue(countNull(view.mDisplay.mDigits[1]) < 16);
		// A planned 7:05 in 12-hour mode prints "7:05 am". An hour of -1 means nothing is planned
		// and prints " --:--".
		assertEquals("7:05 am", view.mNextAlarm.mLines[0]);
		assertTrue(view.mBattery.mInCharger);
		assertEquals(0.3f, view.mBattery.mActualLevel, 0.001f);
		assertNotNull(view.mMonth);
		assertNotNull(view.mBattery.mScaledBitmap);

		ConfigData.PlanAlarm_Hour = -1;
		draw(activity);
		assertEquals(" --:--", view.mNextAlarm.mLines[0]);
	}

	private static int countNull(Object[] a) {
		int n = 0;
		for (Object o : a) if (o == null) n++;
		return n;
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// Both wall time and elapsed realtime are set to now, so the fix is current on either time
		// base.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		l.setAccuracy(10);
		return l;
	}

	@Test
	public void sunAndMoonShowOnceALocationArrives() {
		ConfigData.AMOLEDquestion = false;
		DisplayTimeActivity activity = launch();
		DisplayTimeActivity.TimeView view = (DisplayTimeActivity.TimeView) activity.mView;
		assertFalse(view.mMoon.isVisible());

		// A mid-latitude fix makes the moon visible and gives a sunrise line of the form H:MM, an
		// optional am/pm, then a time in parentheses.
		view.mLocator.onLocationChanged(fix(50.08, 14.42));
		assertTrue(view.mMoon.isVisible());
		assertTrue(view.mSunrise.mLines[0], view.mSunrise.mLines[0].matches("\\d+:\\d\\d( [ap]m)? \\(\\d+:\\d\\d\\)"));

		// near the pole that is in its winter half of the year
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// From April to September the south pole is the one in winter, otherwise the north one. At
		// 89.9 degrees both the sunrise and moon lines must read polar_night.
		boolean southWinter = month >= Calendar.APRIL && month <= Calendar.SEPTEMBER;
		view.mLocator.onLocationChanged(fix(southWinter ? -89.9 : 89.9, 0));
		assertEquals(app.getString(R.string.polar_night), view.mSunrise.mLines[0]);
		assertEquals(app.getString(R.string.polar_night), view.mMoon.mLines[0]);
	}

	@Test
	public void verticalDragSetsAndSavesTheBrightness() {
		ConfigData.AMOLEDquestion = false;
		DisplayTimeActivity activity = launch();
		// Dragging up 100 px, from y = 300 to 200, must raise brightness above half. The value is
		// set on the window, stored in ConfigData and survives a reread.
		touch(activity.mView, MotionEvent.ACTION_DOWN, 160, 300);
		touch(activity.mView, MotionEvent.ACTION_MOVE, 160, 200);
		touch(activity.mView, MotionEvent.ACTION_UP, 160, 200);
		float bright = activity.getWindow().getAttributes().screenBrightness;
		assertTrue("brighter: " + bright, bright > 0.5f);
		assertEquals(bright, ConfigData.getScreenBrightness(), 0.0001f);
		waitForConfigWrite();
		ConfigData.readConfig(app);
		assertEquals(bright, ConfigData.getScreenBrightness(), 0.0001f);
	}

	@Test
	public void toolsAndNextAlarmAreasAndTheMenuOpenTheirScreens() {
		ConfigData.AMOLEDquestion = false;
		DisplayTimeActivity activity = launch();
		DisplayTimeActivity.TimeView view = (DisplayTimeActivity.TimeView) activity.mView;
		draw(activity);
		// mTouchAreas entries 0 and 3 are filled by the draw above, and each is tapped at its
		// centre.
		android.graphics.Rect tools = view.mTouchAreas[0], alarm = view.mTouchAreas[3];
		touch(view, MotionEvent.ACTION_DOWN, tools.centerX(), tools.centerY());
		touch(view, MotionEvent.ACTION_UP, tools.centerX(), tools.centerY());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigSetActivity.class.getName(), started.getComponent().getClassName());
		// The tools area opens the settings on tab 1 and the next-alarm area opens them on tab 0,
		// matching the setup and alarms menu items.
		assertEquals(1, started.getIntExtra("tab", -1));
		touch(view, MotionEvent.ACTION_DOWN, alarm.centerX(), alarm.centerY());
		touch(view, MotionEvent.ACTION_UP, alarm.centerX(), alarm.centerY());
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("tab", -1));

		shadowOf(activity).clickMenuItem(R.id.alarms);
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("tab", -1));
		shadowOf(activity).clickMenuItem(R.id.setup);
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("tab", -1));

		shadowOf(activity).clickMenuItem(R.id.new_alarm);
		// new_alarm opens the time picker. OK at 6:15 adds one alarm at that time whose text
		// starts with alarm_created_time.
		CClockDialog picker = (CClockDialog) ShadowDialog.getLatestDialog();
		picker.setTime(6, 15);
		picker.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(1, ConfigData.getAlarmCount());
		assertEquals(6, ConfigData.getAlarmList()[0].Hour);
		assertEquals(15, ConfigData.getAlarmList()[0].Minute);
		assertTrue(ConfigData.getAlarmList()[0].Text.startsWith(app.getString(R.string.alarm_created_time)));
	}

	@Test
	public void helpShowsItsTextTitleStringsAndImages() {
		ConfigData.AMOLEDquestion = false;
		DisplayTimeActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Help is an ACTION_VIEW intent that resolves through the manifest to TextInfoActivity.
		assertEquals(TextInfoActivity.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		TextInfoActivity help = Robolectric.buildActivity(TextInfoActivity.class, view).setup().get();
		assertEquals(app.getString(R.string.display_help_caption), help.getTitle().toString());
		TextView text = help.findViewById(R.id.textView1);
		assertTrue(text.getText().toString().contains(app.getString(R.string.display_help_p2)));
		// The raw "<~~" sequence must not reach the view, and exactly one image span must be
		// present.
		assertFalse(text.getText().toString().contains("<~~"));
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());

		Intent unknown = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("com.selbelio://no_such_text"));
		help = Robolectric.buildActivity(TextInfoActivity.class, unknown).setup().get();
		// A text name that doesn't exist shows the fixed "Can't find text" message.
		assertEquals("Can't find text", ((TextView) help.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void onBatteryTheScreenDimsAfterTheScreenOnTime() {
		ConfigData.AMOLEDquestion = false;
		ConfigData.ScreenOnTime = 60000;
		// Unplugged, with a 60 s screen time: after 61 s the brightness is 0 and the wake lock is
		// released.
		battery(0);
		DisplayTimeActivity activity = launch();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
		assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void whileChargingTheScreensaverShowsAndATouchEndsIt() {
		ConfigData.AMOLEDquestion = false;
		ConfigData.ScreenOnTime = 60000;
		// While charging with CHARGE_SCREEN_SCREEN_SAVER_S, the clock is replaced after the screen
		// time by the screensaver and mView becomes null.
		ConfigData.ScreenOnIfCharge = ConfigData.CHARGE_SCREEN_SCREEN_SAVER_S;
		ConfigData.PlanAlarm_Hour = 7;
		ConfigData.PlanAlarm_Minute = 30;
		battery(BatteryManager.BATTERY_PLUGGED_USB);
		ActivityController<DisplayTimeActivity> clock = Robolectric.buildActivity(DisplayTimeActivity.class).setup();
		DisplayTimeActivity activity = clock.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
		assertTrue(activity.mScreenSaver instanceof DisplayTimeActivity.ScreeenSaver);
		assertNull(activity.mView);
		DisplayTimeActivity.ScreeenSaver saver = (DisplayTimeActivity.ScreeenSaver) activity.mScreenSaver;
		saver.layout(0, 0, 320, 470);
		saver.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		assertNotNull(saver.mDateFormat);
		assertNotNull(saver.mBitmap);

		// Any touch ends the screensaver and builds a new TimeView.
		touch(saver, MotionEvent.ACTION_DOWN, 10, 10);
		assertNull(activity.mScreenSaver);
		assertTrue(activity.mView instanceof DisplayTimeActivity.TimeView);

		// leaving the clock while the screensaver shows lets the screen go off until it comes back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
		assertNull(activity.mView);
		// Pausing while the screensaver shows releases the wake lock, and resuming takes it again
		// and brings the clock view back.
		clock.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		clock.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.mView instanceof DisplayTimeActivity.TimeView);
	}

	@Test
	public void withStartOnPlugUnpluggingClosesTheClock() {
		ConfigData.AMOLEDquestion = false;
		// With StartOnPlug set, the clock stays open while plugged in and finishes as soon as a
		// battery broadcast reports it unplugged.
		ConfigData.StartOnPlug = true;
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		DisplayTimeActivity activity = launch();
		assertFalse(activity.isFinishing());
		battery(0);
		assertTrue(activity.isFinishing());
	}
}
