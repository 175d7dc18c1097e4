/*
 * Robolectric tests that drive the alarm sound settings screen and its bundled-sound, ringtone,
 * song and vibration pickers against a fake media store. setUp resets the app, seeds the store's
 * titles, registers it under the "media" authority and makes every media player prepare at once.
 * Each test builds an activity from an intent carrying an alarm, clicks through it and reads the
 * alarm back from the result intent. A picker the settings screen starts is run by pick right
 * after the click that started it, and its result is delivered by back after its OK or cancel.
 */
package com.selbelio.sound;

import static com.selbelio.TestApp.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selbelio.ConfigData;
import com.selbelio.R;
import com.selbelio.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Alarm sound settings and the sound and vibration pickers. */
@RunWith(RobolectricTestRunner.class)
public class SelectSoundActivityTest {
	Application app;
	/**
	 * Holds the shadow of every media player created during a test, and is emptied in setUp.
	 */
	static List<ShadowMediaPlayer> played = new ArrayList<>();

	/** The device's media store: the ringtones are internal audio, the songs external. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Shared by every query and set again in setUp; a test may reassign them before building a
		 * new activity, as the empty-song case does.
		 */
		static String[] ringtones = {}, songs = {};

		/**
		 * A null selection always returns the songs, while a non-null selection returns the
		 * ringtones for an internal URI and no rows for any other. Each row is built column by
		 * column: "_id" is the 1-based position, so the second ringtone has id 2. A quoted column
		 * yields its text without the quotes, "_data" yields a music path such as
		 * /sdcard/Music/Coffee.mp3 for song index 2, and any other column yields the title.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean internal = uri.toString().contains("internal");
			String[] titles = selection == null ? songs : internal ? ringtones : new String[0];
			if (projection == null)
				projection = new String[] { "_id", "title", "_data" };
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < titles.length; i++) {
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					String column = projection[c];
					row[c] = column.equals("_id") ? (Object) (i + 1L)
							: column.startsWith("\"") ? column.substring(1, column.length() - 1)
							: column.equals("_data") ? "/sdcard/Music/" + titles[i] + ".mp3" : titles[i];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * Returning true lets the provider be created; the write operations change nothing and
		 * report zero rows or a null URI.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		app = TestApp.reset();
		MediaStore.ringtones = new String[] { "Bells", "Chimes" };
		MediaStore.songs = new String[] { "Morning", "Sunrise", "Coffee" };
		Robolectric.setupContentProvider(MediaStore.class, "media");
		played.clear();
		// Every source reports a 1000 ms length and no delay, so players can prepare and play
		// without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
	}

	/**
	 * The alarm is written under ALARM_KEY, the key the activities read it from.
	 */
	private Intent withAlarm(Class<?> cls, ConfigData.AlarmData alarm) {
		Intent intent = new Intent(app, cls);
		alarm.put(intent, SoundBaseActivity.ALARM_KEY);
		return intent;
	}

	/**
	 * Times are in milliseconds: 60000, 300000 and 600000 show as 1, 5 and 10 minutes. The path
	 * points at ringtone id 1. AlarmMaxCount is left as a new AlarmData sets it.
	 */
	private static ConfigData.AlarmData userAlarm() {
		ConfigData.AlarmData alarm = new ConfigData.AlarmData();
		alarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
		alarm.Sound.Mode = ConfigData.SoundData.SOUND_RINGTONE;
		alarm.Sound.PathList = new String[] { "content://media/internal/audio/media/1" };
		alarm.Sound.AlarmTime = 60 * 1000;
		alarm.Sound.AlarmPause = 5 * 60 * 1000;
		alarm.Sound.AlarmSnooze = 10 * 60 * 1000;
		alarm.Sound.AlarmUpVolume = false;
		return alarm;
	}

	/**
	 * The first child of each source group is its compound button.
	 */
	private static CompoundButton source(Activity activity, int group) {
		return (CompoundButton) ((ViewGroup) activity.findViewById(group)).getChildAt(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The expected result code is 1, not Activity.RESULT_OK, which is -1.
	 */
	private static ConfigData.AlarmData result(Activity activity) {
		assertEquals(1, shadowOf(activity).getResultCode());
		return ConfigData.AlarmData.create(shadowOf(activity).getResultIntent(), SoundBaseActivity.ALARM_KEY);
	}

	/** Runs the picker that the activity started and hands its result back, as the system does. */
	private <T extends Activity> T pick(Activity from, Class<T> picker) {
		// Taking the next started intent consumes it, so each call matches one click; it throws
		// when no activity was started.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(picker.getName(), started.getComponent().getClassName());
		// The picker is built from the same intent, so it receives the alarm that the settings
		// screen passed on.
		return Robolectric.buildActivity(picker, started).setup().get();
	}

	private static void back(Activity from, Activity picker) {
		// The picker's own intent is passed back as the request, so the settings screen's result
		// handler receives its code and data.
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void clickRow(ListView list, int position) {
		// A freshly inflated row is used as the clicked view, with its position as its id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void settingsShowTheAlarmAndListPicksApplyAtOnce() {
		SelectSoundActivity activity = Robolectric.buildActivity(SelectSoundActivity.class,
				withAlarm(SelectSoundActivity.class, userAlarm())).setup().get();
		assertTrue(source(activity, R.id.group_ringtone).isChecked());
		assertFalse(source(activity, R.id.group_default).isChecked());
		assertEquals("1 minute", text(activity, R.id.text_alarm_size));
		assertEquals("5 minutes", text(activity, R.id.text_alarm_pause));
		assertEquals("10 minutes", text(activity, R.id.text_alarm_snooze));
		// No count is set in userAlarm, so this shows the default count that AlarmData carries.
		assertEquals("5 times", text(activity, R.id.text_alarm_count));
		assertFalse(((CompoundButton) activity.findViewById(R.id.check_fadein)).isChecked());

		int[] rows = { R.id.text_alarm_size, R.id.text_alarm_pause, R.id.text_alarm_snooze, R.id.text_alarm_count };
		String[] picked = { "15 seconds", "2 minutes", "1 hour", "20 times" };
		// Dialog item indices per row: item 0 gives 15 seconds (15000 ms) and 2 minutes, item 7
		// gives 1 hour (3600000 ms), item 5 gives 20 times.
		int[] items = { 0, 0, 7, 5 };
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(rows[i]).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(items[i]);
			// Queued main-looper tasks must run before the label shows the choice.
			idle();
			assertEquals(picked[i], text(activity, rows[i]));
		}
		// Fade-in starts unchecked, so one click makes AlarmUpVolume true in the result.
		activity.findViewById(R.id.check_fadein).performClick();

		((ViewGroup) activity.findViewById(R.id.group_no_sound)).getChildAt(1).performClick();
		// No-sound starts no picker; its source button is checked and the ringtone source is
		// cleared at once.
		assertTrue(source(activity, R.id.group_no_sound).isChecked());
		assertFalse(source(activity, R.id.group_ringtone).isChecked());

		activity.findViewById(R.id.ok).performClick();
		ConfigData.SoundData sound = result(activity).Sound;
		assertEquals(ConfigData.SoundData.TYPE_USER, sound.Type);
		// With no sound chosen the result has no paths.
		assertNull(sound.PathList);
		assertEquals(15000, sound.AlarmTime);
		assertEquals(2 * 60000, sound.AlarmPause);
		assertEquals(60 * 60000, sound.AlarmSnooze);
		assertEquals(20, sound.AlarmMaxCount);
		assertTrue(sound.AlarmUpVolume);
	}

	@Test
	public void bundledSoundPickerPlaysAndStoresTheResourceUri() {
		SelectSoundActivity activity = Robolectric.buildActivity(SelectSoundActivity.class,
				withAlarm(SelectSoundActivity.class, userAlarm())).setup().get();
		source(activity, R.id.group_default).performClick();
		SelectResourceSound picker = pick(activity, SelectResourceSound.class);
		ListView list = picker.findViewById(android.R.id.list);
		// Sixteen bundled sounds; the row label comes from the sound_names array at the same
		// index.
		assertEquals(16, list.getAdapter().getCount());
		View row = list.getAdapter().getView(15, null, list);
		assertEquals(app.getResources().getStringArray(R.array.sound_names)[15],
				((TextView) row.findViewById(R.id.textView1)).getText().toString());
		clickRow(list, 15);
		// Playback starts because setUp gave every source a ready media info.
		assertTrue(picker.mPlayer.isPlaying());
		picker.findViewById(R.id.ok).performClick();
		// Row 15 maps to the raw resource "train".
		assertArrayEquals(new String[] { "android.resource://com.selbelio/raw/train" }, result(picker).Sound.PathList);

		back(activity, picker);
		// The source group switches only once the picker's result arrives.
		assertTrue(source(activity, R.id.group_default).isChecked());
		assertFalse(source(activity, R.id.group_ringtone).isChecked());
	}

	@Test
	public void ringtonePickerListsTheRingtonesWithTheVolumeBar() {
		ConfigData.AlarmData alarm = userAlarm();
		alarm.Sound.PathList = new String[] { "android.resource://com.selbelio/raw/ding" };
		SelectSoundActivity activity = Robolectric.buildActivity(SelectSoundActivity.class,
				withAlarm(SelectSoundActivity.class, alarm)).setup().get();
		source(activity, R.id.group_ringtone).performClick();
		SelectRingtoneActivity picker = pick(activity, SelectRingtoneActivity.class);
		ListView list = picker.findViewById(android.R.id.list);
		// Both seeded ringtones are listed.
		assertEquals(2, list.getAdapter().getCount());
		SeekBar volume = picker.findViewById(R.id.volume);
		assertEquals(View.VISIBLE, volume.getVisibility());
		assertTrue(volume.getMax() > 0);
		clickRow(list, 1);
		assertTrue(picker.mPlayer.isPlaying());
		picker.findViewById(R.id.ok).performClick();
		ConfigData.SoundData sound = result(picker).Sound;
		assertEquals(ConfigData.SoundData.SOUND_RINGTONE, sound.Mode);
		// Row 1 is the second ringtone, whose id is 2.
		assertEquals("content://media/internal/audio/media/2", sound.PathList[0]);

		back(activity, picker);
		assertTrue(source(activity, R.id.group_ringtone).isChecked());
		assertFalse(source(activity, R.id.group_default).isChecked());

		source(activity, R.id.group_default).performClick();
		SelectResourceSound cancelled = pick(activity, SelectResourceSound.class);
		// A cancelled picker must leave the previous source checked.
		cancelled.findViewById(R.id.cancel).performClick();
		back(activity, cancelled);
		assertTrue(source(activity, R.id.group_ringtone).isChecked());
	}

	@Test
	public void songPickersTakeOneOrSeveralTracks() {
		SelectSongActivity song = Robolectric.buildActivity(SelectSongActivity.class,
				withAlarm(SelectSongActivity.class, userAlarm())).setup().get();
		ListView list = song.findViewById(android.R.id.list);
		// All three seeded songs are listed; row 2 is Coffee.
		assertEquals(3, list.getAdapter().getCount());
		clickRow(list, 2);
		song.findViewById(R.id.ok).performClick();
		ConfigData.SoundData sound = result(song).Sound;
		assertEquals(ConfigData.SoundData.SOUND_MELODY, sound.Mode);
		// The stored path is the song's _data value, not its content URI.
		assertArrayEquals(new String[] { "/sdcard/Music/Coffee.mp3" }, sound.PathList);

		SelectSongListActivity songs = Robolectric.buildActivity(SelectSongListActivity.class,
				withAlarm(SelectSongListActivity.class, userAlarm())).setup().get();
		list = songs.findViewById(android.R.id.list);
		// Ticking rows 0 and 2 selects Morning and Coffee, giving two paths.
		for (int i : new int[] { 0, 2 }) {
			View row = list.getAdapter().getView(i, null, list);
			row.findViewById(R.id.checkBox1).performClick();
		}
		songs.findViewById(R.id.ok).performClick();
		sound = result(songs).Sound;
		assertEquals(2, sound.PathList.length);
		assertTrue(java.util.Arrays.asList(sound.PathList).contains("/sdcard/Music/Morning.mp3"));

		// With no songs, the empty message shows and the list, volume bar and OK button are
		// hidden.
		MediaStore.songs = new String[0];
		song = Robolectric.buildActivity(SelectSongActivity.class,
				withAlarm(SelectSongActivity.class, userAlarm())).setup().get();
		assertEquals(View.VISIBLE, song.findViewById(android.R.id.text1).getVisibility());
		assertEquals(View.GONE, song.findViewById(android.R.id.list).getVisibility());
		assertEquals(View.GONE, song.findViewById(R.id.volume).getVisibility());
		assertEquals(View.GONE, song.findViewById(R.id.ok).getVisibility());
	}

	@Test
	public void vibrationPickerStartsThePatternAndStoresItsIndex() {
		SelectSoundActivity activity = Robolectric.buildActivity(SelectSoundActivity.class,
				withAlarm(SelectSoundActivity.class, userAlarm())).setup().get();
		activity.findViewById(R.id.check_vibration).performClick();
		SelectVibrationActivity picker = pick(activity, SelectVibrationActivity.class);
		ListView list = picker.findViewById(android.R.id.list);
		// Four vibration patterns are offered.
		assertEquals(4, list.getAdapter().getCount());
		clickRow(list, 2);
		Vibrator vibrator = (Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Row 2 vibrates with the pattern 0, 300, 300 ms and is stored as the string "2".
		assertArrayEquals(new long[] { 0, 300, 300 }, shadowOf(vibrator).getPattern());
		picker.findViewById(R.id.ok).performClick();
		assertEquals("2", result(picker).Sound.Vibration);
		back(activity, picker);
		assertTrue(((CompoundButton) activity.findViewById(R.id.check_vibration)).isChecked());

		// Unticking vibration clears it from the settings result.
		activity.findViewById(R.id.check_vibration).performClick();
		activity.findViewById(R.id.ok).performClick();
		assertNull(result(activity).Sound.Vibration);

		// A picker opened directly and confirmed with no row clicked stores no vibration.
		picker = Robolectric.buildActivity(SelectVibrationActivity.class,
				withAlarm(SelectVibrationActivity.class, userAlarm())).setup().get();
		picker.findViewById(R.id.ok).performClick();
		assertNull(result(picker).Sound.Vibration);
	}
}
