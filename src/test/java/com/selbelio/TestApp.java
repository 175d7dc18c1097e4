/*
 * Holds the steps every test class repeats: waiting for a background configuration write, putting
 * ConfigData back to defaults, adding an alarm in memory, draining the Robolectric main looper and
 * clicking a preference row. reset joins any pending write before it deletes data.cfg and re-reads
 * it, so a write from an earlier test cannot bring the file back. clickPreference ends with idle,
 * so a dialog or handler work posted by the click has run before the caller looks.
 */
package com.selbelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Shared steps of the tests: a fresh start, running the main looper, tapping a preference. */
public final class TestApp {
	/**
	 * Waits until a configuration write posted by ConfigData.postWriteConfig has finished; a write
	 * already under way holds ConfigData's lock, so the next read waits for it.
	 */
	public static void waitForConfigWrite() {
		try {
			// Reads the static field by reflection. Null means no write has been posted. A thread
			// that has already ended is still joined, and join then returns at once.
			Field writer = ConfigData.class.getDeclaredField("mPostWriteThread");
			writer.setAccessible(true);
			Thread pending = (Thread) writer.get(null);
			if (pending != null)
				pending.join();
		} catch (ReflectiveOperationException | InterruptedException e) {
			// A missing field or an interrupt fails the test rather than letting it go on while a
			// write may still be running.
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts from no saved configuration, so ConfigData holds the defaults. A write that an earlier
	 * test posted finishes first, so it cannot land in this test's file.
	 */
	public static Application reset() {
		waitForConfigWrite();
		Application app = RuntimeEnvironment.getApplication();
		app.getFileStreamPath("data.cfg").delete();
		// With the file gone, readConfig has nothing to load and leaves the in-memory defaults.
		ConfigData.readConfig(app);
		return app;
	}

	/** Adds an alarm to ConfigData, as kept in memory, and returns it. */
	public static ConfigData.AlarmData addAlarm(int hour, int minute, int days, String text) {
		ConfigData.newAlarm();
		ConfigData.AlarmData[] all = ConfigData.getAlarmList();
		// The newest alarm sits at the end of the list, so alarms added one after another keep
		// their order, and index 0 is the first one added.
		ConfigData.AlarmData a = all[all.length - 1];
		a.Hour = hour;
		a.Minute = minute;
		a.Day = days;
		a.Text = text;
		return a;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void clickPreference(PreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		// Matches rows to the preference by identity and clicks each one that holds it. A key that
		// no row shows clicks nothing, and only idle runs.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
		idle();
	}
}
