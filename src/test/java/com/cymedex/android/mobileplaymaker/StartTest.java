/*
 * Starts the app through AppDriver and checks which screen comes first, depending on the
 * InitialWarningDisplayed default. It then checks that settings changes persist only when tap 30
 * is used. Plist.readPlist is exercised directly on an in-memory document.
 */
package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start, the initial warning, and the settings screen.
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final AppDriver app = new AppDriver();

	@After
	public void stop()
	{
		app.stop();
	}

	@Test
	public void firstRunShowsTheWarningAndAcceptingItOpensLogin()
	{
		// This relies on InitialWarningDisplayed being unset when the test begins; tapping 20 on
		// the warning must both set it and open Login.
		app.start();
		assertTrue(app.waitForState("InitialWarning", 5000));
		app.tap("20");
		assertTrue(app.waitForState("Login", 5000));
		assertTrue(UserDefaults.getSharedUserDefaults().getBool("InitialWarningDisplayed"));
	}

	@Test
	public void laterRunOpensLogin()
	{
		UserDefaults.getSharedUserDefaults().setBool("InitialWarningDisplayed", true);
		app.start();
		assertTrue(app.waitForState("Login", 5000));
	}

	@Test
	public void settingsAreSavedWithOkAndNotWithBack()
	{
		UserDefaults.getSharedUserDefaults().setBool("InitialWarningDisplayed", true);
		app.start();
		assertTrue(app.waitForState("Login", 5000));
		MobilePlaymakerApp settings = MobilePlaymakerApp.getSharedApplication();
		// Only the starting values are recorded, so the later asserts check for flips relative to
		// whatever state the settings began in.
		boolean sound = settings.getSoundEnabled(), vibrate = settings.getVibrationEnabled();

		app.tap("90");
		assertTrue(app.waitForState("Settings", 5000));
		// Going by the asserts, taps 31 and 32 flip sound and vibration, and tap 30 saves and
		// returns to Login.
		app.tap("31");
		app.tap("32");
		app.tap("30");
		assertTrue(app.waitForState("Login", 5000));
		assertEquals(!sound, settings.getSoundEnabled());
		assertEquals(!vibrate, settings.getVibrationEnabled());

		app.tap("90");
		assertTrue(app.waitForState("Settings", 5000));
		// Flips 31 again but leaves with back; sound must stay at the saved !sound, showing that
		// back discards the change.
		app.tap("31");
		app.pressBack();
		assertTrue(app.waitForState("Login", 5000));
		assertEquals(!sound, settings.getSoundEnabled());
	}

	/** The reader of the game map read at the start: arrays and unknown elements leave their neighbours in place. */
	@Test
	public void thePlistReaderKeepsTheKeysAroundArraysAndUnknownElements()
	{
		// The array of dicts and the array of dates sit between keys a and d. assertEquals(4, ...)
		// compares against a boxed Integer, so d must come back as an Integer, not a Long.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) Plist.readPlist(new ByteArrayInputStream(("<plist version='1.0'><dict>"
				+ "<key>a</key><string>x</string>"
				+ "<key>list</key><array><dict><key>b</key><string>y</string></dict><dict><key>c</key><string>z</string></dict></array>"
				+ "<key>dates</key><array><date>2020-01-01T00:00:00Z</date></array>"
				+ "<key>d</key><integer>4</integer>"
				+ "</dict></plist>").getBytes()));
		assertEquals("x", map.get("a"));
		assertEquals(4, map.get("d"));
	}
}
