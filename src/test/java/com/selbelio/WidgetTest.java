/*
 * Drives the Widget provider with its broadcasts and reads what it renders and what it schedules.
 * Every broadcast goes through broadcast, which addresses Widget directly and drains the main
 * looper, so the provider has finished before any assertion. The minute tick is read back from the
 * ShadowAlarmManager: minuteUpdateIds checks that the repeating alarm lands on whole minutes with
 * a 60 s interval and returns the widget ids its intent will update. That lets the tests see which
 * instances stay registered after each deletion.
 */
package com.selbelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app;
	/**
	 * This shadow both creates widget instances of Widget and returns the views the provider last
	 * set on them.
	 */
	ShadowAppWidgetManager host;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = TestApp.reset();
		ConfigData.Mode12Hour = false;
		host = shadowOf(AppWidgetManager.getInstance(app));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Every test starts with the provider enabled, before any widget instance exists.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
	}

	private void broadcast(Intent intent) {
		// the widget host addresses the provider itself
		app.sendBroadcast(intent.setClass(app, Widget.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void update(int... ids) {
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private int[] minuteUpdateIds() {
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		// Null means no minute tick is scheduled, which the deletion and disable steps rely on.
		if (next == null)
			return null;
		assertEquals(60 * 1000, next.interval);
		// The first trigger must sit on a minute boundary. For example, a trigger at 12:34:00.000
		// gives a remainder of 0, while 12:34:17 would fail.
		assertEquals(0, next.triggerAtTime % 60000);
		return shadowOf(next.operation).getSavedIntent().getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	}

	@Test
	public void widgetShowsTimeDateAndNextAlarmAndUpdatesEveryMinute() {
		// Two instances, so that deleting one can be shown to keep the tick for the other.
		int[] ids = host.createWidgets(Widget.class, R.layout.widget, 2);
		ConfigData.PlanAlarm_Hour = 6;
		ConfigData.PlanAlarm_Minute = 30;
		update(ids);
		View widget = host.getViewFor(ids[0]);
		Calendar now = Calendar.getInstance();
		assertEquals(Utils.convTimeToString(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false),
				text(widget, R.id.text_time));
		assertEquals(android.text.format.DateFormat.getLongDateFormat(app).format(now.getTime()), text(widget, R.id.text_date));
		// In 24-hour mode the planned alarm 6:30 shows with an unpadded hour and a two-digit
		// minute.
		assertEquals("6:30", text(widget, R.id.text_alarm));
		assertArrayEquals(ids, minuteUpdateIds());

		// PlanAlarm_Hour -1 means no alarm is planned, and the next render shows the dash
		// placeholder instead of a time.
		ConfigData.PlanAlarm_Hour = -1;
		ConfigData.Mode12Hour = true;
		// the minute tick, delivered as the system does (Robolectric's manifest receivers drop data schemes)
		new Widget().onReceive(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals("--.--", text(host.getViewFor(ids[1]), R.id.text_alarm));
		// Mode12Hour switches the clock to an hour, a colon, two minute digits and an am or pm
		// suffix.
		assertTrue(text(host.getViewFor(ids[1]), R.id.text_time).matches("\\d+:\\d\\d [ap]m"));

		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
		// Deleting ids[0] narrows the tick to the remaining instance. Deleting the last one
		// cancels the tick outright.
		assertArrayEquals(new int[] { ids[1] }, minuteUpdateIds());
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
		assertNull(alarms.peekNextScheduledAlarm());

		// An update for an id that was already deleted may schedule again. DISABLED is then
		// checked to leave no tick at all.
		update(ids[1]);
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void aTapOpensTheClockThroughTrapDisplayActivity() throws Exception {
		int id = host.createWidget(Widget.class, R.layout.widget);
		update(id);
		View widget = host.getViewFor(id);
		// Tapping the date view starts TrapDisplayActivity. Created on its own, it finishes at
		// once and starts DisplayTimeActivity.
		widget.findViewById(R.id.text_date).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(TrapDisplayActivity.class.getName(), tap.getComponent().getClassName());

		TrapDisplayActivity trap = Robolectric.buildActivity(TrapDisplayActivity.class, tap).create().get();
		assertTrue(trap.isFinishing());
		assertEquals(DisplayTimeActivity.class.getName(),
				shadowOf(trap).getNextStartedActivity().getComponent().getClassName());
	}
}
