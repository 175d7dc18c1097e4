/*
 * Exercises the Preferences screen, whose items show values from ConfigData's static fields and
 * write the user's choice back. Tests set fields before open to check initial summaries and
 * checkboxes. They choose through clickPreference and the latest dialog, then read ConfigData both
 * at once and after waitForConfigWrite and readConfig, which shows the change reached data.cfg.
 * Some choices are guarded: long screen-on times ask for confirmation, and AMOLED optimisation
 * caps other settings and asks before the charger mode is set to always on.
 */
package com.selbelio.preference;

import static com.selbelio.TestApp.idle;
import static com.selbelio.TestApp.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.selbelio.ConfigData;
import com.selbelio.R;
import com.selbelio.TestApp;
import com.selbelio.sound.SelectSoundActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	Application app;

	@Before
	public void setUp() {
		app = TestApp.reset();
		ConfigData.Mode12Hour = false;
	}

	private static Preferences open() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens the preference's list dialog and picks an item by position. idle then runs the handler
	 * work the click posted.
	 */
	private static void choose(Preferences activity, String key, int item) {
		clickPreference(activity, key);
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	private static String summary(Preferences activity, String key) {
		return activity.findPreference(key).getSummary().toString();
	}

	@Test
	public void everyItemShowsAndSavesItsSetting() {
		ConfigData.ScreenOnTime = 120000;
		ConfigData.ScreenOnIfCharge = ConfigData.CHARGE_SCREEN_SCREEN_SAVER_S;
		ConfigData.ShowBattery = false;
		Preferences activity = open();
		// ScreenOnTime 120000 selects summary index 2, the backlight default index 0, and
		// SCREEN_SAVER_S charger index 2.
		assertEquals(app.getResources().getStringArray(R.array.screen_on_summary)[2], summary(activity, "screen_on_time"));
		assertEquals(app.getResources().getStringArray(R.array.backlight_mode_summary)[0], summary(activity, "backlight_modex"));
		assertEquals(app.getResources().getStringArray(R.array.charger_allways_on_texts)[2], summary(activity, "charger_screen_mode"));
		assertFalse(((CheckBoxPreference) activity.findPreference("show_battery")).isChecked());
		assertTrue(((CheckBoxPreference) activity.findPreference("show_sun")).isChecked());

		// Item 3 stores 300000 ms and moves the summary to index 3 at once, without reopening the
		// screen.
		choose(activity, "screen_on_time", 3);
		assertEquals(300000, ConfigData.ScreenOnTime);
		assertEquals(app.getResources().getStringArray(R.array.screen_on_summary)[3], summary(activity, "screen_on_time"));
		choose(activity, "backlight_modex", 1);
		assertFalse(ConfigData.BacklightDimming);
		// Item 4 of the charger list stores CHARGE_SCREEN_SCREEN_SAVER_L.
		choose(activity, "charger_screen_mode", 4);
		assertEquals(ConfigData.CHARGE_SCREEN_SCREEN_SAVER_L, ConfigData.ScreenOnIfCharge);
		// One click toggles each flag. StartOnPlug, Mode12Hour, SetFlightMode and ShowSeconds go
		// from off to on. ShowBattery goes back on after being set false above, and ShowSun goes
		// from on to off.
		for (String key : new String[] { "charger_start", "hour12", "flight_mode", "show_battery", "show_sun", "show_seconds" })
			clickPreference(activity, key);
		assertTrue(ConfigData.StartOnPlug);
		assertTrue(ConfigData.Mode12Hour);
		assertTrue(ConfigData.SetFlightMode);
		assertTrue(ConfigData.ShowBattery);
		assertFalse(ConfigData.ShowSun);
		assertTrue(ConfigData.ShowSeconds);

		clickPreference(activity, "imageList");
		ListView colours = dialog().getListView();
		// The colour list has 12 rows, each showing a bitmap image.
		assertEquals(12, colours.getAdapter().getCount());
		View row = colours.getAdapter().getView(1, null, colours);
		assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals(0xffff0000, ConfigData.DisplayColor);

		clickPreference(activity, "portrait_list");
		// The portrait list offers three modes, and item 2 is PORTRAIT_VERTICAL.
		assertEquals(3, dialog().getListView().getAdapter().getCount());
		shadowOf(dialog()).clickOnItem(2);
		idle();
		assertEquals(ConfigData.PORTRAIT_VERTICAL, ConfigData.PortraitMode);

		// The settings are saved by a posted write. Joining it before readConfig makes the re-read
		// see this test's values rather than a file still being written.
		TestApp.waitForConfigWrite();
		ConfigData.readConfig(app);
		assertEquals(300000, ConfigData.ScreenOnTime);
		assertFalse(ConfigData.BacklightDimming);
		assertEquals(ConfigData.CHARGE_SCREEN_SCREEN_SAVER_L, ConfigData.ScreenOnIfCharge);
		assertTrue(ConfigData.Mode12Hour);
		assertFalse(ConfigData.ShowSun);
		assertEquals(0xffff0000, ConfigData.DisplayColor);
		assertEquals(ConfigData.PORTRAIT_VERTICAL, ConfigData.PortraitMode);
		// A newly opened screen shows the reloaded 12-hour flag checked.
		assertTrue(((CheckBoxPreference) open().findPreference("hour12")).isChecked());
	}

	@Test
	public void longScreenOnTimesAskFirst() {
		Preferences activity = open();
		// Items 5 and 6 ask before taking effect. While the dialog is open, ScreenOnTime reads
		// 600000. The positive button stores item 5's 1800000.
		choose(activity, "screen_on_time", 5);
		assertEquals(600000, ConfigData.ScreenOnTime);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1800000, ConfigData.ScreenOnTime);

		choose(activity, "screen_on_time", 6);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button leaves 600000 rather than the earlier 1800000, and 600000 maps to
		// summary index 4.
		assertEquals(600000, ConfigData.ScreenOnTime);
		assertEquals(app.getResources().getStringArray(R.array.screen_on_summary)[4], summary(activity, "screen_on_time"));
	}

	@Test
	public void amoledOptimisationForcesItsLimitsAndAsksForAlwaysOn() {
		// Starting above the cap shows that enabling AMOLED optimisation lowers ScreenOnTime to
		// 600000. It also turns dimming off, sets SCREEN_SAVER_M and shows its dialog.
		ConfigData.ScreenOnTime = 3600000;
		Preferences activity = open();
		clickPreference(activity, "amoled_optim");
		assertTrue(ConfigData.AMOLEDoptim);
		assertFalse(ConfigData.BacklightDimming);
		assertEquals(ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M, ConfigData.ScreenOnIfCharge);
		assertEquals(600000, ConfigData.ScreenOnTime);
		assertEquals(app.getString(R.string.amoled_optim_dialog_text), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		choose(activity, "charger_screen_mode", 1);
		// Under AMOLED optimisation, charger item 1 first keeps SCREEN_SAVER_M and asks. Only the
		// positive answer stores CHARGE_SCREEN_ON.
		assertEquals(ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M, ConfigData.ScreenOnIfCharge);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ConfigData.CHARGE_SCREEN_ON, ConfigData.ScreenOnIfCharge);

		// Backlight item 0 turns dimming back on while AMOLEDoptim stays set, and the reload keeps
		// both values.
		choose(activity, "backlight_modex", 0);
		TestApp.waitForConfigWrite();
		ConfigData.readConfig(app);
		assertTrue(ConfigData.AMOLEDoptim);
		assertTrue(ConfigData.BacklightDimming);
		assertEquals(app.getResources().getStringArray(R.array.backlight_mode_summary)[0], summary(open(), "backlight_modex"));
	}

	@Test
	public void alarmProfilesEditTheGlobalSounds() {
		Preferences activity = open();
		clickPreference(activity, "alarm_night");
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectSoundActivity.class.getName(), edit.getComponent().getClassName());
		// The night profile is addressed by the data edit:night rather than by an alarm index.
		assertEquals("edit:night", edit.getDataString());

		ActivityController<SelectSoundActivity> controller = Robolectric.buildActivity(SelectSoundActivity.class, edit).setup();
		controller.get().findViewById(R.id.text_alarm_count).performClick();
		// The count view opens a list of repeat counts, and item 5 stores 20 in the night profile.
		shadowOf(dialog()).clickOnItem(5);
		idle();
		// Recreating before OK checks that the chosen count survives a configuration change.
		controller.recreate();
		controller.get().findViewById(R.id.ok).performClick();
		assertEquals(20, ConfigData.NightAlarm.AlarmMaxCount);
		// Only NightAlarm changes, and NormalAlarm keeps its count of 5.
		assertEquals(5, ConfigData.NormalAlarm.AlarmMaxCount);

		ConfigData.AlarmData alarm = new ConfigData.AlarmData();
		alarm.Sound.Type = ConfigData.SoundData.TYPE_NIGHT;
		// A TYPE_NIGHT alarm resolves to the shared NightAlarm object itself, so profile edits
		// apply to every such alarm.
		assertSame(ConfigData.NightAlarm, alarm.Sound.getSound());

		TestApp.waitForConfigWrite();
		ConfigData.readConfig(app);
		assertEquals(20, ConfigData.NightAlarm.AlarmMaxCount);
		// The reloaded night profile keeps a non-null PathList as well as its new count.
		assertNotNull(ConfigData.NightAlarm.PathList);
	}
}
