/*
 * Covers the settings tab host, the alarm list in AlarmSetActivity and the per-alarm editor
 * AlarmTimeSetActivity. Each test puts alarms straight into ConfigData with TestApp.addAlarm
 * before building an activity. It then acts through views, dialogs or clickPreference and checks
 * ConfigData, the one store both screens edit. setUp resets to defaults and forces 24-hour mode,
 * so times read as fixed strings such as 7:05. In every case here, the list adapter holds one row
 * more than there are alarms, because a trailing row offers a new alarm.
 */
package com.selbelio.preference;

import static com.selbelio.TestApp.addAlarm;
import static com.selbelio.TestApp.idle;
import static com.selbelio.TestApp.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbelio.CClockDialog;
import com.selbelio.ConfigData;
import com.selbelio.R;
import com.selbelio.TestApp;
import com.selbelio.sound.SelectSoundActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Calendar;

/** The alarm list and the alarm editor. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetActivityTest {
	Application app;

	@Before
	public void setUp() {
		app = TestApp.reset();
		ConfigData.Mode12Hour = false;
	}

	/**
	 * Builds a fresh row for a position straight from the adapter, so rows can be checked without
	 * laying the list out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsTabsSelectByExtraAndDisplayCloses() {
		// The tab extra 0 makes the alarms tab current.
		ConfigSetActivity tabs = Robolectric.buildActivity(ConfigSetActivity.class,
				new Intent(app, ConfigSetActivity.class).putExtra("tab", 0)).setup().get();
		TabHost tabHost = tabs.findViewById(android.R.id.tabhost);
		assertEquals(0, tabHost.getCurrentTab());
		ShadowTabHost host = shadowOf(tabHost);
		String[] tags = { "alarms", "setup", "display" };
		int[] labels = { R.string.tab_alarms, R.string.tab_setup, R.string.tab_display };
		Class<?>[] screens = { AlarmSetActivity.class, Preferences.class, StartDisplayActivity.class };
		// Each tag must carry its label string, an icon, and an intent naming the activity that
		// fills the tab.
		for (int i = 0; i < tags.length; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tags[i]));
			assertEquals(app.getString(labels[i]), spec.getIndicatorLabel());
			assertTrue(spec.getIndicatorIcon() != null);
			assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		// Without the extra, tab 1, the setup screen, is current.
		tabs = Robolectric.buildActivity(ConfigSetActivity.class).setup().get();
		assertEquals(1, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab());
		// The display tab's activity closes itself as soon as it is set up.
		assertTrue(Robolectric.buildActivity(StartDisplayActivity.class).setup().get().isFinishing());
	}

	@Test
	public void listShowsEachAlarmAndTheNewAlarmRow() {
		// Day is a bit set indexed by Calendar weekday constants. 0 shows as once, WEEKDAYS_MASK
		// as all days and WORKDAYS_MASK as work days. Any other set shows short weekday names in
		// Calendar order, joined by a space. For example, Monday with Wednesday gives the two
		// names with one space between them.
		addAlarm(7, 5, 0, "once");
		addAlarm(8, 0, AlarmSetActivity.WEEKDAYS_MASK, "daily");
		addAlarm(9, 30, AlarmSetActivity.WORKDAYS_MASK, "work");
		addAlarm(10, 0, (1 << Calendar.MONDAY) | (1 << Calendar.WEDNESDAY), "two days");
		AlarmSetActivity activity = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(5, list.getAdapter().getCount());

		View once = row(list, 0);
		assertEquals("7:05", text(once, R.id.alarm_time));
		assertEquals(app.getString(R.string.week_once), text(once, R.id.alarm_days));
		assertEquals("once", text(once, R.id.alarm_info));
		// The once alarm, never switched, shows as enabled.
		assertTrue(((CheckBox) once.findViewById(R.id.alarm_enable)).isChecked());
		assertEquals(app.getString(R.string.week_all_days), text(row(list, 1), R.id.alarm_days));
		assertEquals(app.getString(R.string.week_work_days), text(row(list, 2), R.id.alarm_days));
		String[] names = new java.text.DateFormatSymbols().getShortWeekdays();
		assertEquals(names[Calendar.MONDAY] + " " + names[Calendar.WEDNESDAY], text(row(list, 3), R.id.alarm_days));
		View last = row(list, 4);
		// The trailing row shows only the new-alarm control and hides the alarm fields.
		assertEquals(View.VISIBLE, last.findViewById(R.id.new_alarm).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.alarm_time).getVisibility());

		((CheckBox) once.findViewById(R.id.alarm_enable)).performClick();
		// The checkbox changes Active on the in-memory alarm at once. The write and read that
		// follow check that the flag also survives a round trip through data.cfg.
		assertFalse(ConfigData.getAlarmList()[0].Active);
		ConfigData.writeConfig();
		ConfigData.readConfig(app);
		assertFalse(ConfigData.getAlarmList()[0].Active);
	}

	@Test
	public void newAlarmButtonAddsTheAlarmAndCancelAddsNothing() {
		AlarmSetActivity activity = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
		ListView list = activity.getListView();
		// With no alarms, the new-alarm row is position 0.
		row(list, 0).findViewById(R.id.new_alarm).performClick();
		CClockDialog picker = (CClockDialog) ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.cancel).performClick();
		idle();
		// Cancel on the picker adds nothing, so an alarm exists only once OK is pressed.
		assertEquals(0, ConfigData.getAlarmCount());

		row(list, 0).findViewById(R.id.new_alarm).performClick();
		picker = (CClockDialog) ShadowDialog.getLatestDialog();
		picker.setTime(5, 40);
		picker.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(1, ConfigData.getAlarmCount());
		// One alarm plus the trailing new-alarm row.
		assertEquals(2, list.getAdapter().getCount());
		View added = row(list, 0);
		assertEquals("5:40", text(added, R.id.alarm_time));
		// A new alarm's description begins with the created-time prefix string.
		assertTrue(text(added, R.id.alarm_info).startsWith(app.getString(R.string.alarm_created_time)));
	}

	@Test
	public void longPressOffersEditAndDeleteAndTapOpensTheEditor() {
		addAlarm(6, 0, 0, "first");
		addAlarm(7, 0, 0, "second");
		AlarmSetActivity activity = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
		ListView list = activity.getListView();
		// Laying the list out gives it child views, so getChildAt returns real rows for the click
		// and the long press.
		list.layout(0, 0, 320, 470);
		View first = list.getChildAt(0);
		list.performItemClick(first, 0, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmTimeSetActivity.class.getName(), edit.getComponent().getClassName());
		// The editor learns which alarm to edit from the index extra, 0 for the first row.
		assertEquals(0, edit.getIntExtra("index", -1));

		assertTrue(list.getChildAt(1).performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The long-press menu has two entries. Item 1 deletes, so removing the second alarm leaves
		// first at index 0 and the adapter at one alarm plus the new-alarm row.
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		idle();
		assertEquals(1, ConfigData.getAlarmCount());
		assertEquals("first", ConfigData.getAlarmList()[0].Text);
		assertEquals(2, list.getAdapter().getCount());
	}

	/**
	 * Returns the controller rather than the activity, so a test can recreate the editor with its
	 * state.
	 */
	private static ActivityController<AlarmTimeSetActivity> editor(int index) {
		return Robolectric.buildActivity(AlarmTimeSetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AlarmTimeSetActivity.class).putExtra("index", index)).setup();
	}

	@Test
	public void editorSavesTimeDaysDescriptionAndType() {
		addAlarm(6, 0, AlarmSetActivity.WEEKDAYS_MASK, "old");
		ActivityController<AlarmTimeSetActivity> controller = editor(0);
		AlarmTimeSetActivity activity = controller.get();
		// The time preference shows the alarm's time as its title.
		assertEquals("6:00", activity.findPreference("time").getTitle().toString());
		// For WEEKDAYS_MASK, checkBox8 starts checked. The click on checkBox9 below turns the days
		// into WORKDAYS_MASK, as asserted after OK.
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox8)).isChecked());

		clickPreference(activity, "time");
		CClockDialog picker = (CClockDialog) ShadowDialog.getLatestDialog();
		picker.setTime(21, 15);
		picker.findViewById(R.id.ok).performClick();
		idle();
		((CheckBox) activity.findViewById(R.id.checkBox9)).performClick();

		clickPreference(activity, "description");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("Gym");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		clickPreference(activity, "alarm_type");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();

		// Recreating before OK checks that the unsaved time, days, description and type survive a
		// configuration change and are still saved afterwards.
		controller.recreate();
		activity = controller.get();
		// Item 1 of alarm_types, picked above, is the one saved as TYPE_NIGHT.
		assertEquals(app.getString(R.string.alarm_type_summary, app.getResources().getStringArray(R.array.alarm_types)[1]),
				activity.findPreference("alarm_type").getSummary().toString());
		activity.findViewById(R.id.ok).performClick();
		ConfigData.AlarmData saved = ConfigData.getAlarmList()[0];
		assertEquals(21, saved.Hour);
		assertEquals(15, saved.Minute);
		assertEquals(AlarmSetActivity.WORKDAYS_MASK, saved.Day);
		assertEquals("Gym", saved.Text);
		assertEquals(ConfigData.SoundData.TYPE_NIGHT, saved.Sound.Type);
		// OK saves into ConfigData, reports TYPE_OK under the type extra and finishes the editor.
		assertEquals(AlarmTimeSetActivity.TYPE_OK, shadowOf(activity).getResultIntent().getIntExtra("type", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void editorOnceCancelDeleteAndUserSound() {
		addAlarm(6, 0, AlarmSetActivity.WEEKDAYS_MASK, "keep");
		AlarmTimeSetActivity activity = editor(0).get();
		((CheckBox) activity.findViewById(R.id.checkBox10)).performClick();
		// The checkBox10 change is dropped by cancel, so the stored days stay WEEKDAYS_MASK. Edits
		// reach ConfigData only through OK.
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(AlarmSetActivity.WEEKDAYS_MASK, ConfigData.getAlarmList()[0].Day);

		activity = editor(0).get();
		((CheckBox) activity.findViewById(R.id.checkBox10)).performClick();
		clickPreference(activity, "alarm_type");
		// Item 4 of the type list does not just set a type: it starts SelectSoundActivity for a
		// result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		idle();
		Intent sound = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectSoundActivity.class.getName(), sound.getComponent().getClassName());
		SelectSoundActivity picker = Robolectric.buildActivity(SelectSoundActivity.class, sound).setup().get();
		((android.view.ViewGroup) picker.findViewById(R.id.group_no_sound)).getChildAt(0).performClick();
		// The first entry of the no-sound group, confirmed with OK, yields a user sound whose
		// PathList stays null.
		picker.findViewById(R.id.ok).performClick();
		// The picker and the editor were built separately, so the picker's code and intent are
		// delivered to the editor by hand.
		shadowOf(activity).receiveResult(sound, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		activity.findViewById(R.id.ok).performClick();
		ConfigData.AlarmData saved = ConfigData.getAlarmList()[0];
		// checkBox10 made the alarm one-time, Day 0, and it is still active after saving.
		assertEquals(0, saved.Day);
		assertTrue(saved.Active);
		assertEquals(ConfigData.SoundData.TYPE_USER, saved.Sound.Type);
		assertEquals(null, saved.Sound.PathList);

		activity = editor(0).get();
		// Delete removes the alarm straight away, without OK, and reports TYPE_DELETE.
		activity.findViewById(R.id.delete).performClick();
		assertEquals(0, ConfigData.getAlarmCount());
		assertEquals(AlarmTimeSetActivity.TYPE_DELETE, shadowOf(activity).getResultIntent().getIntExtra("type", -1));

		// an index past the list edits a new alarm, and the back key reports that alarm
		activity = editor(5).get();
		assertEquals(1, ConfigData.getAlarmCount());
		activity.onBackPressed();
		// The delete left the list empty, so the new alarm is at index 0, and that is the value
		// returned.
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("index", -1));
	}
}
