package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webservices.WebServices;

// The nearby sites for the device's location, and the site screen without location.
@RunWith(RobolectricTestRunner.class)
public class SitesTest
{
	private final AppDriver app = new AppDriver();

	@Before
	public void startAtLogin() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		// With the warning marked as shown, the app opens straight at Login, which signIn waits
		// for.
		UserDefaults.getSharedUserDefaults().setBool("InitialWarningDisplayed", true);
	}

	@After
	public void stop()
	{
		app.stop();
	}

	private void signIn()
	{
		app.start();
		assertTrue(app.waitForState("Login", 5000));
		// Types the two credentials into the views tagged 20 and 21, then taps 30; each test then
		// waits for the state it expects.
		app.type("20", "alice");
		app.type("21", "secret1");
		app.tap("30");
	}

	private String text(String tag)
	{
		return ((TextView) app.byTag(tag)).getText().toString();
	}

	@Test
	public void theFiveNearestSitesShowWithTheirDistance()
	{
		signIn();
		assertTrue(app.waitForState("SelectSite", 15000));
		// The rows fill in after SelectSite is reached, so this polls until the view tagged 14
		// exists and has text before anything is read.
		assertTrue(app.runUntil(() -> app.byTag("14") != null && text("14").length() > 0, 15000));
		// Going by the asserted values, tags 10 to 14 hold site names and tags 20 to 24 hold the
		// city and distance lines.
		assertEquals("Fairmount Taproom", text("10"));
		assertEquals("Philadelphia, PA   1.04 miles", text("20"));
		assertEquals("Corner Pub", text("11"));
		assertEquals("Riverside Lanes", text("14"));
		assertEquals("Camden, NJ   1.96 miles", text("24"));
	}

	@Test
	public void aSiteListErrorShowsItsAlertAndGoesBackToLogin()
	{
		StandIns.webServices.setSiteListError(true);
		signIn();
		assertTrue(app.runUntil(() -> app.texts().contains("Site List Error!"), 15000));
		app.tapText("OK");
		assertTrue(app.waitForState("Login", 5000));
	}

	@Test
	public void aShortSiteListIsAnError() throws Exception
	{
		StandIns.webServices.stop();
		StandIns.webServices = WebServices.start(443, StandIns.PLAYERS, new File("src/test/resources/three-sites.csv"));
		try {
			signIn();
			// contains() compares the message verbatim, so this text must match the app's wording
			// exactly.
			assertTrue(app.runUntil(() -> app.texts().contains("The Quizhall site location service returned and incomplete site list."), 15000));
		} finally {
			StandIns.webServices.stop();
			StandIns.webServices = WebServices.start(443, StandIns.PLAYERS, StandIns.SITES);
		}
	}

	@Test
	public void theSiteListParserSkipsAValueWithoutAKeyAndSitesPastItsCount()
	{
		// With a count of 1, the second Site List dict is past the count and is dropped, yet
		// LockoutGameDist after it is still read.
		SiteListParser parser = new SiteListParser(1);
		GameSite[] sites = parser.parse("<plist><dict><key>Version</key><string>2</string>"
				+ "<key>Site List</key><dict><key>OrgName</key><string>Corner Pub</string></dict>"
				+ "<key>Site List</key><dict><key>OrgName</key><string>Harbor Grill</string></dict>"
				+ "<key>LockoutGameDist</key><real>0.25</real></dict></plist>");
		assertEquals(1, sites.length);
		assertEquals("Corner Pub", sites[0].getString(GameSite.NAME));
		assertEquals(0.25, parser.getlockoutGameDist(), 0);

		// Here the Index and OrgName pairs sit directly in the top dict; the first site still
		// comes out as Corner Pub.
		sites = new SiteListParser(1).parse("<plist><dict><key>Index</key><integer>1</integer><key>OrgName</key><string>Corner Pub</string>"
				+ "<key>Index</key><integer>2</integer><key>OrgName</key><string>Harbor Grill</string></dict></plist>");
		assertEquals("Corner Pub", sites[0].getString(GameSite.NAME));
	}

	@Test
	public void locationTurnedOffAsksWhereAreYouAndCloses()
	{
		app.start();
		assertTrue(app.waitForState("Login", 5000));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and network providers are disabled through the Robolectric shadow before
		// sign-in.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		app.type("20", "alice");
		app.type("21", "secret1");
		app.tap("30");
		assertTrue(app.runUntil(() -> app.texts().contains("Where are you?"), 15000));
		app.tapText("OK");
		// Confirming the "Where are you?" alert finishes the activity instead of returning to
		// Login.
		assertTrue(app.controller.get().isFinishing());
	}
}
