/*
 * Drives the compass MIDlet in a headless emulator by sending key and command events to the
 * options form and canvas that startApp created. The tests then check the canvas's formatted time
 * strings, its mode flags and the pixels of an off-screen paint against the JVM clock. Screen
 * changes arrive asynchronously, so choose and the other screen switches block in waitFor until
 * the expected screen is current. The clock is read after the canvas has formatted its time, so
 * assertTime also accepts the previous second.
 */
package de.calvoro.kompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, each test with a new in-memory record
 * store, and works it through the objects that startApp made, as the phone would.
 */
public class HandyKompassTest {
	HandyKompass midlet;
	Display display;
	OptionsForm options;
	CompassCanvas compass;

	@Before
	public void start() {
		// Loading through the system class loader lets the cast on the next line match the test's
		// own HandyKompass class.
		Headless.main(new String[] {"--usesystemclassloader", "de.calvoro.kompass.HandyKompass"});
		midlet = (HandyKompass) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		options = midlet.options;
		compass = midlet.compass;
		// The compass may become current only after main returns, so this waits before any test
		// touches it.
		waitFor(compass);
	}

	@After
	public void stop() {
		// JUnit runs this even after a failed test, so every test tears its MIDlet down.
		midlet.destroyApp(true);
	}

	@Test
	public void startReadsTheDefaultRecordAndShowsTheCompass() {
		assertSame(compass, options.previous);
		// The fields are language, city index, summer time and GMT error, as the save test
		// confirms with "1 27 false false" for city 27 and language 1.
		assertEquals("0 5 false false", SettingsStore.getSettings().toString());
		assertEquals("Frankfurt", options.cityName);
		assertEquals(9, options.longitude);
		assertEquals(1, options.utcOffset);
	}

	@Test
	public void compassShowsTheLocalTimeAndTheSunMarkerAtItsAzimuth() {
		// The JVM clock is taken as GMT, and Frankfurt's utcOffset of 1 puts local time one hour
		// later.
		assertTime(1, "h", compass.localTime);
		// r is the ring the marker sits on, and angles run clockwise from north at the top, so 90
		// lies right of the centre and 180 below it on screen.
		int x = compass.width / 2, y = compass.height / 2, r = (compass.radius - 10) / 2;
		assertTrue("east", markerAt(90, x + r, y));
		assertTrue("south", markerAt(180, x, y + r));
		assertTrue("west", markerAt(270, x - r, y));
		// sunAngle 0 means no sun (SunTable returns 0 outside 06:00..21:00 solar time), and the
		// marker then sits at the centre.
		assertTrue("no sun: centre", markerAt(0, x, y));

		// Honolulu at 00..02h GMT: its solar time is the afternoon before, so the sun is in the west.
		choose(23, 0, false, false);
		// Each KEY_NUM4 moves back one hour, so hour h needs h-2 presses to reach 02h; for
		// example, at 15h it takes 13. When the hour is already 0..2, no key is pressed.
		for (int i = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); i > 2; i--)
			compass.keyPressed(Canvas.KEY_NUM4);
		// Angles above 180 lie west of south.
		assertTrue("sun at " + compass.sunAngle, compass.sunAngle > 180);
	}

	@Test
	public void infoCommandAndKeyZeroShowTheInfoViewUntilTheCompassCommand() throws Exception {
		compass.commandAction(CompassCanvas.infoCommand, compass);
		assertTrue(compass.showInfo);
		assertTrue(commands().contains(CompassCanvas.compassCommand));
		assertFalse(commands().contains(CompassCanvas.infoCommand));
		// The centre pixel is black only while the rose is drawn.
		assertFalse("no rose", black(paint(), compass.width / 2, compass.height / 2));
		assertTime(0, "h(GMT)", compass.gmtTime);
		// Day and month have one or more digits, and the year has two.
		assertTrue(compass.dateText, compass.dateText.matches("\\d+\\.\\d+\\.\\d\\d"));

		compass.commandAction(CompassCanvas.compassCommand, compass);
		assertFalse(compass.showInfo);
		assertTrue(commands().contains(CompassCanvas.infoCommand));
		assertTrue("rose", black(paint(), compass.width / 2, compass.height / 2));

		compass.keyPressed(Canvas.KEY_NUM0);
		assertTrue(compass.showInfo);
	}

	@Test
	public void keyFiveShowsOnlyTheNeedleLeavesInfoAndDropsTheHourShift() {
		// An hour shift and the info view are set first, so the test can see key 5 clear both.
		compass.keyPressed(Canvas.KEY_NUM6);
		compass.commandAction(CompassCanvas.infoCommand, compass);
		compass.keyPressed(Canvas.KEY_NUM5);
		assertTrue(compass.compassMode);
		assertFalse(compass.showInfo);
		assertEquals(0, compass.hourOffset);
		int x = compass.width / 2, y = compass.height / 2;
		// The value is fixed after the key, so the needle points east whatever the real sun does.
		compass.sunAngle = 90;
		int[] rgb = paint();
		assertFalse("no rose", black(rgb, x, compass.top + 5));
		assertTrue("centre dot", black(rgb, x, y));
		// The needle passes through the whole screen, so it is black 40 px to the east and to the
		// west of the centre.
		assertTrue("needle to the sun", black(rgb, x + 40, y));
		assertTrue("and through the screen", black(rgb, x - 40, y));

		compass.keyPressed(Canvas.KEY_NUM5);
		assertFalse(compass.compassMode);
		compass.sunAngle = 90;
		assertTrue("rose", black(paint(), x, compass.top + 5));
	}

	@Test
	public void keysFourAndSixShiftTheTimeByAnHour() {
		compass.keyPressed(Canvas.KEY_NUM6);
		assertTime(2, "h", compass.localTime);
		compass.keyPressed(Canvas.KEY_NUM4);
		compass.keyPressed(Canvas.KEY_NUM4);
		assertTime(0, "h", compass.localTime);
		assertTime(-1, "h(GMT)", compass.gmtTime);
		// A whole day back shows the same hours again, within 0..23.
		for (int i = 0; i < 23; i++)
			compass.keyPressed(Canvas.KEY_NUM4);
		assertTime(1, "h", compass.localTime);
		assertTime(0, "h(GMT)", compass.gmtTime);
	}

	@Test
	public void okAppliesCitySummerTimeAndGmtErrorAndTheCompassRecomputes() {
		// City 10 is Berlin; with summer time on, utcOffset reads 2 and local time is the clock
		// plus two.
		choose(10, 0, true, false);
		assertEquals("Berlin", options.cityName);
		assertEquals(13, options.longitude);
		assertEquals(2, options.utcOffset);
		assertTime(2, "h", compass.localTime);

		// GMT-Error: the clock shows local time, so GMT lies utcOffset hours before it.
		choose(10, 0, true, true);
		assertTime(0, "h", compass.localTime);
		assertTime(-2, "h(GMT)", compass.gmtTime);
	}

	@Test
	public void everyOkIsSavedAndTheNextStartReadsIt() {
		// The second OK overwrites the first, so the record holds only the last choice.
		choose(10, 0, false, false);
		choose(27, 1, false, false);
		SettingsStore.open();
		assertEquals("1 27 false false", SettingsStore.getSettings().toString());
		SettingsStore.close();

		// Restarting in the same emulator makes startApp read the saved record back.
		midlet.destroyApp(true);
		midlet.startApp();
		assertEquals("Tokyo", midlet.options.cityName);
		assertEquals(1, midlet.options.settings.language);
	}

	@Test
	public void aboutHelpAndKeysShowTheirTextsInTheChosenLanguage() {
		// Commands, titles and words pair up by index, and each row of titles and words belongs to
		// one language.
		Command[] commands = {CompassCanvas.aboutCommand, CompassCanvas.helpCommand, CompassCanvas.keysCommand};
		String[][] titles = {{"HandyKompass 1.0", "Hilfe", "Tasten"}, {"HandyCompass 1.0", "Help", "Keys"}};
		String[][] words = {{"Gewähr", "nördlichen", "früher"}, {"warranty", "northern", "earlier"}};
		for (int language = 0; language < 2; language++) {
			choose(5, language, false, false);
			for (int i = 0; i < commands.length; i++) {
				compass.commandAction(commands[i], compass);
				// An alert is any current screen other than the compass, which is what
				// waitFor(null) accepts.
				Alert alert = (Alert) waitFor(null);
				assertEquals(titles[language][i], alert.getTitle());
				assertTrue(alert.getString().indexOf(words[language][i]) >= 0);
				display.setCurrent(compass);
				waitFor(compass);
			}
		}
	}

	@Test
	public void exitEndsTheMidletAndCancelsTheRefreshTimer() {
		compass.commandAction(CompassCanvas.exitCommand, compass);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		try {
			// A cancelled timer refuses new tasks with IllegalStateException, so reaching fail
			// means the refresh timer was not cancelled.
			compass.timer.schedule(new CompassCanvas.RefreshTask(compass), 0);
			fail("the refresh timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	void choose(int city, int language, boolean summerTime, boolean gmtError) {
		compass.commandAction(CompassCanvas.optionsCommand, compass);
		waitFor(options);
		options.cityGroup.setSelectedIndex(city, true);
		options.languageGroup.setSelectedIndex(language, true);
		options.optionsGroup.setSelectedIndex(0, summerTime);
		options.optionsGroup.setSelectedIndex(1, gmtError);
		// OK applies and saves the choices, and the next line waits until the compass is current
		// again.
		options.commandAction(OptionsForm.okCommand, options);
		waitFor(compass);
	}

	/** Waits until the display shows the given screen, or any other than the compass for null. */
	Displayable waitFor(Displayable screen) {
		// The loop polls 100 times, 20 ms apart (about 2 s), then fails, naming the screen it
		// waited for.
		for (int i = 0; i < 100; i++) {
			Displayable current = display.getCurrent();
			if (current != null && (screen == null ? current != compass : current == screen))
				return current;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		throw new AssertionError("not shown: " + screen);
	}

	/** The clock's time plus hours, wrapped into the day, as the canvas formats it, now or a second ago. */
	void assertTime(int hours, String suffix, String shown) {
		Calendar clock = Calendar.getInstance();
		for (int i = 0; i < 2; i++) {
			// Adding 24 keeps the sum non-negative for shifts down to -24 before the % 24; for
			// example, hour 0 with -1 gives 23.
			if (shown.equals(compass.formatTime((clock.get(Calendar.HOUR_OF_DAY) + hours + 24) % 24,
					clock.get(Calendar.MINUTE), suffix)))
				return;
			clock.add(Calendar.SECOND, -1);
		}
		fail(shown + " is not the clock's time " + hours + suffix);
	}

	Vector commands() throws Exception {
		// The command list is read through reflection, with access checks turned off.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (Vector) getCommands.invoke(compass);
	}

	int[] paint() {
		Image image = Image.createImage(compass.width, compass.height);
		compass.paint(image.getGraphics());
		int[] rgb = new int[compass.width * compass.height];
		image.getRGB(rgb, 0, compass.width, 0, 0, compass.width, compass.height);
		return rgb;
	}

	boolean black(int[] rgb, int x, int y) {
		// The mask drops the alpha byte, so only RGB is compared with black.
		return (rgb[y * compass.width + x] & 0xffffff) == 0;
	}

	/** The marker: a white disc with an X, here cleared over the rose's lines. */
	boolean markerAt(int sunAngle, int x, int y) {
		compass.sunAngle = sunAngle;
		int[] rgb = paint();
		// The two diagonal points fall on the strokes of the X. The point 3 px to the right on the
		// same row must be white disc. This call leaves sunAngle changed.
		return black(rgb, x + 3, y + 3) && black(rgb, x - 3, y - 3) && !black(rgb, x + 3, y);
	}
}
