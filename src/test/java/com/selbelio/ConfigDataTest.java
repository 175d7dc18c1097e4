/*
 * Checks that ConfigData round-trips through data.cfg. writeSample sets two alarms and the static
 * settings to values that differ from the defaults and writes them, then each test either clears
 * memory and reads the file back, comparing field by field, or damages the file and expects
 * readConfig to return false with the defaults restored. Two more tests pass AlarmData through an
 * Intent extra and step a PersistentInputBuffer through read, mark, skip and reset.
 */
package com.selbelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selbelio.persistent.PersistentInputBuffer;
import com.selbelio.persistent.PersistentOutputFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

/** The configuration survives a restart through data.cfg; a bad file gives the defaults. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {
	Application app;
	File cfg;
	boolean default12Hour;

	@Before
	public void setUp() {
		app = TestApp.reset();
		cfg = app.getFileStreamPath("data.cfg");
		// Captured right after reset, so the sample can store the opposite value and the assertion
		// can prove the value came from the file.
		default12Hour = ConfigData.Mode12Hour;
	}

	private void writeSample() {
		// Makes two alarms. The first gets every field changed, and the second keeps its defaults
		// to check that a TYPE_NORMAL sound also round-trips.
		ConfigData.newAlarm();
		ConfigData.newAlarm();
		ConfigData.AlarmData alarm = ConfigData.getAlarmList()[0];
		alarm.Hour = 6;
		alarm.Minute = 45;
		alarm.Day = 0;
		alarm.Active = false;
		alarm.Text = "Wake up";
		alarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
		alarm.Sound.Mode = ConfigData.SoundData.SOUND_MELODY;
		alarm.Sound.PathList = new String[] { "/music/a.mp3", "/music/b.mp3" };
		alarm.Sound.Vibration = "2";
		alarm.Sound.AlarmSnooze = 5 * 60 * 1000;
		ConfigData.NightAlarm.Volume = 0.25f;
		ConfigData.Mode12Hour = !default12Hour;
		ConfigData.DisplayColor = 0xffff0000;
		ConfigData.ScreenOnTime = 60000;
		ConfigData.ScreenOnIfCharge = ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M;
		ConfigData.StartOnPlug = true;
		ConfigData.ShowSeconds = true;
		ConfigData.ShowSun = false;
		ConfigData.AMOLEDquestion = false;
		ConfigData.PortraitMode = ConfigData.PORTRAIT_VERTICAL;
		ConfigData.writeConfig();
	}

	@Test
	public void settingsAndAlarmsSurviveARestart() {
		writeSample();
		// defaultConfig empties memory first, so the checks below can only pass through
		// readConfig.
		ConfigData.defaultConfig(app);
		assertEquals(0, ConfigData.getAlarmCount());

		assertTrue(ConfigData.readConfig(app));
		ConfigData.AlarmData[] alarms = ConfigData.getAlarmList();
		assertEquals(2, alarms.length);
		assertEquals(6, alarms[0].Hour);
		assertEquals(45, alarms[0].Minute);
		assertEquals(0, alarms[0].Day);
		assertFalse(alarms[0].Active);
		assertEquals("Wake up", alarms[0].Text);
		assertEquals(ConfigData.SoundData.TYPE_USER, alarms[0].Sound.Type);
		assertEquals(ConfigData.SoundData.SOUND_MELODY, alarms[0].Sound.Mode);
		assertEquals("/music/b.mp3", alarms[0].Sound.PathList[1]);
		assertEquals("2", alarms[0].Sound.Vibration);
		assertEquals(5 * 60 * 1000, alarms[0].Sound.AlarmSnooze);
		assertEquals(ConfigData.SoundData.TYPE_NORMAL, alarms[1].Sound.Type);
		assertEquals(0.25f, ConfigData.NightAlarm.Volume, 0);
		assertEquals(!default12Hour, ConfigData.Mode12Hour);
		assertEquals(0xffff0000, ConfigData.DisplayColor);
		assertEquals(60000, ConfigData.ScreenOnTime);
		assertEquals(ConfigData.CHARGE_SCREEN_SCREEN_SAVER_M, ConfigData.ScreenOnIfCharge);
		assertTrue(ConfigData.StartOnPlug);
		assertTrue(ConfigData.ShowSeconds);
		assertFalse(ConfigData.ShowSun);
		assertFalse(ConfigData.AMOLEDquestion);
		assertEquals(ConfigData.PORTRAIT_VERTICAL, ConfigData.PortraitMode);
	}

	@Test
	public void aCutOrForeignFileGivesTheDefaults() throws Exception {
		writeSample();
		try (RandomAccessFile f = new RandomAccessFile(cfg, "rw")) {
			// Removing the last 6 bytes cuts the final values short. The read must fail as a whole
			// and not keep the alarms it has already parsed.
			f.setLength(f.length() - 6);
		}
		assertFalse(ConfigData.readConfig(app));
		assertEquals(0, ConfigData.getAlarmCount());
		assertEquals(default12Hour, ConfigData.Mode12Hour);
		// A 10-minute screen time and AMOLEDquestion set to true are the defaults the failed read
		// must leave.
		assertEquals(10 * 60 * 1000, ConfigData.ScreenOnTime);
		assertTrue(ConfigData.AMOLEDquestion);

		try (RandomAccessFile f = new RandomAccessFile(cfg, "rw")) {
			f.setLength(0);
			// Plain text where the binary format is expected must also fail, reset the display
			// colour to its default and leave no alarms.
			f.writeBytes("not a configuration file at all");
		}
		assertFalse(ConfigData.readConfig(app));
		assertEquals(0, ConfigData.getAlarmCount());
		assertEquals(0xff0080ff, ConfigData.DisplayColor);
	}

	@Test
	public void anAlarmTravelsThroughAnIntentExtra() {
		ConfigData.AlarmData alarm = new ConfigData.AlarmData();
		alarm.Text = "Bundle";
		alarm.Sound.Type = ConfigData.SoundData.TYPE_USER;
		// A null PathList must come back null, not as an empty array.
		alarm.Sound.PathList = null;
		android.content.Intent intent = new android.content.Intent();
		assertTrue(alarm.put(intent, "alarm"));
		ConfigData.AlarmData back = ConfigData.AlarmData.create(intent, "alarm");
		assertEquals("Bundle", back.Text);
		assertNull(back.Sound.PathList);
		// Three zero bytes under the key don't decode as an alarm, so create returns null.
		assertNull(ConfigData.AlarmData.create(new android.content.Intent().putExtra("alarm", new byte[3]), "alarm"));
	}

	@Test
	public void aWrappedBufferCountsSkipsAndResetsAndAStreamLeavesItsOutputOpen() throws Exception {
		byte[] data = { 9, 9, 1, 2, 3, 4, 5 };
		// Wraps 5 bytes starting at offset 2, the values 1 to 5; the two 9s before them are
		// outside the range.
		PersistentInputBuffer in = new PersistentInputBuffer(data, 2, 5, false);
		assertEquals(5, in.leftBytes());
		assertEquals(1, in.read());
		// With no mark set, reset returns to the start of the wrapped range, not to offset 0 of
		// the array.
		in.reset();
		assertEquals(1, in.read());
		// The mark is taken after value 1 has been read, so the later reset comes back to value 2
		// with 4 bytes left.
		in.mark(0);
		assertEquals(2, in.skip(2));
		assertEquals(2, in.leftBytes());
		assertEquals(4, in.read());
		assertEquals(5, in.read());
		// Reading past the end of the range gives -1, even though the array is not exhausted.
		assertEquals(-1, in.read());
		in.reset();
		assertEquals(4, in.leftBytes());
		assertEquals(2, in.read());

		File out = app.getFileStreamPath("stream.bin");
		PersistentOutputFile file = new PersistentOutputFile(out);
		// Closing the stream from getStream(false) leaves the file output open: the int written
		// afterwards still lands, making the file 4 bytes long.
		file.getStream(false).close();
		file.writeInt(7);
		file.close();
		assertEquals(4, out.length());
	}
}
