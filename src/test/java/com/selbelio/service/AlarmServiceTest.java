/*
 * Tests how alarms in ConfigData become a scheduled AlarmManager broadcast, how processAlarms
 * turns a due alarm into a running alarm, and how AlarmDialogActivity plays, snoozes, repeats and
 * stops it. ring is the shared path. It starts AlarmService to plan the alarm and saves the
 * configuration. It clears two ConfigData statics by reflection, sends the planned PendingIntent,
 * and returns the alert built from the activity intent that follows. Some waits pair a real
 * Thread.sleep with idleFor on the paused main looper, so wall-clock time and queued callbacks
 * both move forward.
 */
package com.selbelio.service;

import static com.selbelio.TestApp.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.selbelio.AlarmDialogActivity;
import com.selbelio.ConfigData;
import com.selbelio.DisplayTimeActivity;
import com.selbelio.R;
import com.selbelio.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

/** Alarm scheduling, the service and the alarm alert. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	Application app;
	ShadowAlarmManager alarms;
	ServiceController<AlarmService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// running alarms of an earlier test are over
		for (ConfigData.AlarmData a : ConfigData.getAlarmList())
			if (ConfigData.findRunningAlarm(a.Id) != null)
				ConfigData.removeRunnigAlarm(a.Id);
		// The reset comes after the loop, so the loop still sees the previous test's alarms and
		// their running entries.
		app = TestApp.reset();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Every media source reports a 1000 ms duration, so the shadow player can prepare and play
		// any data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		// Playback is held statically, as isPlaying and playStop show, so it is stopped here
		// before the next test starts.
		AlarmDialogActivity.playStop();
		if (service != null)
			service.destroy();
	}

	/**
	 * Names each alarm after its time with no zero padding. For example, 07:05 gives "Alarm 7:5",
	 * the text later expected in the notification and the alert.
	 */
	private static ConfigData.AlarmData alarm(Calendar at, int days) {
		int hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE);
		return TestApp.addAlarm(hour, minute, days, "Alarm " + hour + ":" + minute);
	}

	private static Calendar in(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	private void startService() {
		// Creates the service and delivers one start command with no flags and start id 1. idle
		// then runs what it posted.
		service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		idle();
	}

	private Intent planned() {
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		// Returns the broadcast the planned alarm would send, or null when nothing is planned.
		return next == null ? null : shadowOf(next.operation).getSavedIntent();
	}

	@Test
	public void theServicePlansTheEarliestActiveAlarm() {
		// The inactive alarm is soonest but is skipped. sooner's mask holds just the weekday it
		// falls on, so it beats the one-time later alarm.
		Calendar later = in(180), sooner = in(90), inactive = in(30);
		alarm(later, 0);
		alarm(sooner, 1 << sooner.get(Calendar.DAY_OF_WEEK));
		alarm(inactive, 0).Active = false;
		startService();

		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		// Both times are divided by 60000 to compare at minute precision. For example, 10:30:42
		// and 10:30:00 give the same quotient.
		assertEquals(sooner.getTimeInMillis() / 60000, next.getTriggerAtMs() / 60000);
		Intent fire = planned();
		assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
		assertEquals(sooner.get(Calendar.DAY_OF_WEEK), fire.getIntExtra("day", -1));
		assertEquals(sooner.get(Calendar.HOUR_OF_DAY), fire.getIntExtra("hour", -1));
		assertEquals(sooner.get(Calendar.MINUTE), fire.getIntExtra("minute", -1));
		assertEquals(sooner.get(Calendar.HOUR_OF_DAY), ConfigData.PlanAlarm_Hour);
		assertEquals(sooner.get(Calendar.MINUTE), ConfigData.PlanAlarm_Minute);

		// Index 1 is sooner, the second alarm added. After it is deleted, the boot broadcast plans
		// later.
		ConfigData.deleteAlarm(app, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(later.get(Calendar.HOUR_OF_DAY), planned().getIntExtra("hour", -1));

		ConfigData.deleteAlarm(app, 0);
		// After the first delete, the list is later then inactive. Index 0 twice removes both, and
		// with no alarm left nothing is scheduled and PlanAlarm_Hour becomes -1.
		ConfigData.deleteAlarm(app, 0);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(-1, ConfigData.PlanAlarm_Hour);
	}

	@Test
	public void aOneTimeAlarmRingsOnceAndLeavesALaterOneActiveAndASwitchedOffOneSilent() {
		Calendar first = in(60), second = in(120);
		ConfigData.AlarmData a = alarm(first, 0), b = alarm(second, 0);
		ConfigData.AlarmData off = alarm(first, 1 << first.get(Calendar.DAY_OF_WEEK));
		off.Active = false;
		off.Id++; // a user makes alarms milliseconds apart
		// At first's minute, a fires and, being one-time, is switched off. off matches the minute
		// but is inactive, and b is not yet due, so exactly one alarm runs.
		ConfigData.processAlarms(app, first.get(Calendar.DAY_OF_WEEK), first.get(Calendar.HOUR_OF_DAY), first.get(Calendar.MINUTE));
		assertFalse(a.Active);
		assertTrue(b.Active);
		assertEquals(1, ConfigData.countRunningAlarms());
		ConfigData.RunningAlarm run = ConfigData.getRunningAlarm();
		run.State = run.Sound.AlarmMaxCount + 1; // played past its count, as when its profile's count is lowered
		// getRunningAlarm drops a running alarm whose State is past its AlarmMaxCount, so the
		// count falls to 0.
		assertNull(ConfigData.getRunningAlarm());
		assertEquals(0, ConfigData.countRunningAlarms());

		ConfigData.processAlarms(app, second.get(Calendar.DAY_OF_WEEK), second.get(Calendar.HOUR_OF_DAY), second.get(Calendar.MINUTE));
		// b fires at its own minute and is switched off in turn.
		assertFalse(b.Active);
		assertEquals(1, ConfigData.countRunningAlarms());
	}

	/** Plans the alarm, ends the process as Android may, and lets the scheduled broadcast arrive. */
	private AlarmDialogActivity ring(ConfigData.AlarmData alarm) throws Exception {
		startService();
		// Saving first lets the receiver find the alarm in data.cfg once the statics are cleared.
		ConfigData.writeConfig();
		for (String name : new String[] { "sConfPath", "mAlarms" }) {
			java.lang.reflect.Field field = ConfigData.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("mAlarms") ? new java.util.ArrayList<ConfigData.AlarmData>() : null);
		}
		// send fires the planned PendingIntent directly instead of moving the clock to its trigger
		// time.
		alarms.peekNextScheduledAlarm().operation.send();
		idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.bell, note.icon);
		// The notification uses the bell icon and the alarm's text as its ticker.
		assertEquals(alarm.Text, note.tickerText.toString());

		Intent show = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDialogActivity.class.getName(), show.getComponent().getClassName());
		// The action is play: followed by the alarm id, as the repeat test checks in full.
		assertTrue(show.getAction().startsWith("play:"));
		return Robolectric.buildActivity(AlarmDialogActivity.class, show).setup().get();
	}

	@Test
	public void theBroadcastRingsTheAlarmWithSoundFadeInVibrationAndTimeOut() throws Exception {
		ConfigData.AlarmData alarm = alarm(in(1), 0);
		alarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
		alarm.Sound.PathList = new String[] { "android.resource://com.selbelio/raw/siren1" };
		alarm.Sound.Vibration = "1";
		alarm.Sound.AlarmUpVolume = true;
		alarm.Sound.Volume = 1f;
		// AlarmTime 3000 bounds one ringing. The checks after 1000 ms and after 3100 ms fall
		// inside it and after it.
		alarm.Sound.AlarmTime = 3000;
		AlarmDialogActivity dialog = ring(alarm);
		assertEquals(alarm.Text, ((TextView) dialog.findViewById(R.id.alarm_name)).getText().toString());
		assertFalse(((TextView) dialog.findViewById(R.id.time)).getText().toString().isEmpty());
		idle();
		assertTrue(AlarmDialogActivity.isPlaying());
		ShadowMediaPlayer player = shadowOf(latestPlayer());
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.selbelio/raw/siren1")), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Vibration "1" gives the pattern 0, 1000: no delay, then 1000 ms on.
		assertArrayEquals(new long[] { 0, 1000 }, shadowOf(vibrator).getPattern());
		float start = player.getLeftVolume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// With AlarmUpVolume, the left volume rises during the first second.
		assertTrue(player.getLeftVolume() > start);

		// Another 2100 ms brings the total to 3100 ms, past AlarmTime 3000, so playback has
		// stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(player.isReallyPlaying());
		assertFalse(AlarmDialogActivity.isPlaying());
	}

	private static android.media.MediaPlayer latestPlayer() throws Exception {
		// Reaches the MediaPlayer held by the static sAlarmPlay controller, because the shadow
		// checks need the player object itself.
		java.lang.reflect.Field controller = AlarmDialogActivity.class.getDeclaredField("sAlarmPlay");
		controller.setAccessible(true);
		java.lang.reflect.Field player = Class.forName("com.selbelio.AlarmPlayer$PlayerController").getDeclaredField("mPlayer");
		player.setAccessible(true);
		return (android.media.MediaPlayer) player.get(controller.get(null));
	}

	@Test
	public void snoozeRingsAgainAndCancelRemovesTheAlarm() throws Exception {
		ConfigData.AlarmData alarm = alarm(in(1), 0);
		alarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
		// With AlarmSnooze 1000, snooze waits one second before the alarm rings again.
		alarm.Sound.AlarmSnooze = 1000;
		AlarmDialogActivity dialog = ring(alarm);
		idle();
		assertTrue(AlarmDialogActivity.isPlaying());
		dialog.findViewById(R.id.snooze).performClick();
		assertFalse(AlarmDialogActivity.isPlaying());
		assertTrue(dialog.isFinishing());

		// Sleeps past the snooze in real time, then runs up to 10 s of looper time so the delayed
		// restart is delivered.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		Intent again = shadowOf(app).getNextStartedActivity();
		assertNotNull(again);
		assertTrue(again.getAction().startsWith("play:"));
		dialog = Robolectric.buildActivity(AlarmDialogActivity.class, again).setup().get();
		idle();
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(AlarmDialogActivity.isPlaying());
		// Cancel stops the sound, ends the running alarm and removes its notification.
		assertNull(ConfigData.findRunningAlarm(alarm.Id));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void anUnansweredAlarmRingsItsRepeatsThenExpires() throws Exception {
		ConfigData.AlarmData alarm = alarm(in(1), 0);
		alarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
		// Two rounds of 1000 ms ringing, each followed by a 100 ms pause.
		alarm.Sound.AlarmMaxCount = 2;
		alarm.Sound.AlarmTime = 1000;
		alarm.Sound.AlarmPause = 100;
		ring(alarm);
		for (int state = 1; state <= 2; state++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			// After each 1100 ms round, State counts the finished rounds, 1 then 2. The alert is
			// then restarted with the same play action and built again.
			assertEquals(state, ConfigData.findRunningAlarm(alarm.Id).State);
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
			Intent again = shadowOf(app).getNextStartedActivity();
			assertEquals("play:" + alarm.Id, again.getAction());
			Robolectric.buildActivity(AlarmDialogActivity.class, again).setup();
			idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// A third round makes State 3, past AlarmMaxCount 2, so the running alarm is gone.
		assertNull(ConfigData.findRunningAlarm(alarm.Id));
	}

	@Test
	public void theNotificationOpensTheAlertSilentlyAndACallStopsIt() throws Exception {
		ConfigData.AlarmData alarm = alarm(in(1), 0);
		AlarmDialogActivity dialog = ring(alarm);
		idle();
		assertTrue(AlarmDialogActivity.isPlaying());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call stops playback through the call listener the alert registered.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(AlarmDialogActivity.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The notification opens the alert with silent: plus the id, which shows the alarm without
		// starting sound.
		assertEquals("silent:" + alarm.Id, open.getAction());
		ActivityController<AlarmDialogActivity> silent = Robolectric.buildActivity(AlarmDialogActivity.class, open).setup();
		dialog = silent.get();
		idle();
		assertEquals(alarm.Text, ((TextView) dialog.findViewById(R.id.alarm_name)).getText().toString());
		assertFalse(AlarmDialogActivity.isPlaying());

		// closed by the back key: its clock and call listener are let go
		silent.pause().stop().destroy();
		// The shadow's event flags show that the call listener was removed, and no message 1
		// remains queued on mHandler.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
		java.lang.reflect.Field handler = AlarmDialogActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		assertFalse(((android.os.Handler) handler.get(dialog)).hasMessages(1));
	}

	@Test
	public void withStartOnPlugPluggingInOpensTheClock() {
		ConfigData.StartOnPlug = true;
		startService();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		// With StartOnPlug set, a sticky battery broadcast reporting AC power makes the service
		// open DisplayTimeActivity within 5 s of looper time.
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		Intent clock = shadowOf(app).getNextStartedActivity();
		assertEquals(DisplayTimeActivity.class.getName(), clock.getComponent().getClassName());
	}
}
