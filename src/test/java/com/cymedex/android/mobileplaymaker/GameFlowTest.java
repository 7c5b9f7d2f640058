/*
 * Drives the app through AppDriver against StandIns.gameServer, which plays the given site script.
 * toSites signs in and waits for the site list; toGames goes on to join a site; toGame then opens
 * the first game. Each test starts from the step it needs. Buttons and fields are found by their
 * view tags. siteGot reads what the app sent to the site, and gameServer.push sends the app site
 * messages that are not in the script.
 */
package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.SiteConnectionState;

import it.gotoandplay.smartfoxclient.SmartFoxClient;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// Join a site, choose a game, play the keypad game, answer the site's
// prompts and leave; against the game server stand-in and a site script of the test's own.
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest
{
	private final AppDriver app = new AppDriver();

	@After
	public void stop()
	{
		app.stop();
	}

	/** Signs in as alice with the game server on this site script, up to the site list. */
	static void toSites(AppDriver app, File script) throws Exception
	{
		StandIns.start(script);
		// The site log is cleared here, so siteGot only matches what this test sends.
		StandIns.gameServer.clearSiteLog();
		// This flag is set before the app starts, and the next assertion expects the Login state
		// within 5 s.
		UserDefaults.getSharedUserDefaults().setBool("InitialWarningDisplayed", true);
		app.start();
		assertTrue(app.waitForState("Login", 5000));
		// Tags "20" and "21" are the name and password fields, and "30" is the button that sends
		// them.
		app.type("20", "alice");
		app.type("21", "secret1");
		app.tap("30");
		assertTrue(app.waitForState("SelectSite", 15000));
		// The site list counts as ready only once tag "40" is shown and enabled and tag "14" is
		// shown; the tests go on to tap "40", "41" or "42".
		assertTrue(app.runUntil(() -> app.byTag("40") != null && app.byTag("40").isEnabled() && app.byTag("14") != null, 15000));
	}

	private void toSites(String script) throws Exception
	{
		toSites(app, new File("src/test/resources/" + script));
	}

	private void toGames(String script) throws Exception
	{
		toSites(script);
		app.tap("40");
		assertTrue(app.waitForState("SelectGame", 30000));
	}

	private void toGame() throws Exception
	{
		toGames("site-games.script");
		// Tag "1" is the first game's button; it appears only once the site's game list has
		// arrived.
		assertTrue(app.runUntil(() -> app.byTag("1") != null, 20000));
		app.tap("1");
		assertTrue(app.waitForState("PlayGame", 20000));
		// Gives the game screen a second to settle before any key is tapped.
		app.run(1000);
	}

	private boolean siteGot(String fragment) throws InterruptedException
	{
		// There are up to 100 tries, with the main looper run for 100 ms after each miss so the
		// app keeps sending and receiving. A false result comes only after all of them, which
		// takes at least 10 s.
		for (int i = 0; i < 100; i++) {
			if (StandIns.gameServer.awaitSiteLog(fragment, 1)) return true;
			app.run(100);
		}
		return false;
	}

	@Test
	public void joiningASiteLogsOnAndOpensTheGameMenu() throws Exception
	{
		toGames("site-games.script");
		assertTrue(siteGot("<logon playerid='1001' pin='4321' handle='Alice'"));
		assertTrue(app.runUntil(() -> app.byTag("1") != null, 20000));
		assertEquals("Countdown", ((Button) app.byTag("1")).getText().toString());
		// Tag "3" is the second game's button (channel 2, as below), so with one game it is
		// absent.
		assertEquals(null, app.byTag("3"));
	}

	@Test
	public void theSiteListConnectsOnlyToJoinAndLeavingASiteClosesItsSocket() throws Exception
	{
		toSites("site-games.script");
		BTSiteConnectionManager.clearLog();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // past the 10 s reconnect of NOT_CONNECTED
		app.run(500);
		// After 11 s of looper time, no entry may mention reconnecting and the socket must be
		// closed: the site list keeps no connection.
		for (BTSiteConnectionManager.LogEntry entry : BTSiteConnectionManager.allLogEntries) assertFalse(entry.title, entry.title.contains("reconnecting"));
		assertFalse(BTSiteConnectionManager.sharedManager().sfsIsConnected());
		app.tap("40");
		assertTrue(app.waitForState("SelectGame", 30000));
		// The private client is taken before going back, so its socket can still be checked after
		// leaving the site.
		SmartFoxClient client = ReflectionHelpers.getField(BTSiteConnectionManager.sharedManager(), "sfs");
		app.pressBack();
		assertTrue(app.waitForState("SelectSite", 5000));
		assertTrue(app.runUntil(() -> !client.isConnected(), 20000));
	}

	@Test
	public void aSiteWhoseRoomTheServerLacksShowsJoinFailure() throws Exception
	{
		toSites("site-games.script");
		app.tap("41");
		assertTrue(app.runUntil(() -> app.texts().contains("Join Failure!"), 20000));
		assertEquals("SelectSite", app.state());
	}

	@Test
	public void aSiteThatDoesNotAnswerTimesOut() throws Exception
	{
		toSites("site-games.script");
		// In this script, site "42" joins the room but never sends a welcome, so the join runs
		// into the timeout; the last test uses this to push a welcome late.
		app.tap("42");
		assertTrue(app.runUntil(() -> app.texts().contains("Connection Timeout!"), 30000));
		assertEquals("SelectSite", app.state());
	}

	@Test
	public void twoGamesGiveTwoButtonsOnChannelsOneAndTwo() throws Exception
	{
		toGames("site-two-games.script");
		assertTrue(app.runUntil(() -> app.byTag("3") != null, 20000));
		assertEquals("Countdown", ((Button) app.byTag("1")).getText().toString());
		assertEquals("The Season", ((Button) app.byTag("3")).getText().toString());
		app.tap("3");
		assertTrue(siteGot("<play channel='2'/>"));
	}

	@Test
	public void noGamesShowTheLabelAndTheScheduleOpensTheBrowser() throws Exception
	{
		toGames("site-no-games.script");
		assertTrue(app.runUntil(() -> app.byTag("5") != null, 20000));
		assertEquals(null, app.byTag("1"));
		// Tag "5" is the no-games label and "13" is the schedule button; the browser intent must
		// carry the URL that URLManager gives for the schedule.
		app.tap("13");
		Intent schedule = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, schedule.getAction());
		assertEquals(URLManager.getURL("BTGameScheduleURL"), schedule.getDataString());
	}

	@Test
	public void aFullGameShowsGameFull() throws Exception
	{
		toGames("site-game-full.script");
		assertTrue(app.runUntil(() -> app.byTag("1") != null, 20000));
		app.tap("1");
		assertTrue(app.runUntil(() -> app.texts().contains("Game Full!"), 20000));
		assertEquals("SelectGame", app.state());
	}

	@Test
	public void theKeypadGameDrawsFramesSendsKeysAndBeeps() throws Exception
	{
		toGame();
		// The first PMBitmap found in the screen's view tree is taken as the keypad game's
		// display.
		PMBitmap lcd = (PMBitmap) Util.buildListofSubviewsOfView(app.root(), PMBitmap.class).get(0);
		assertTrue(lcd.isShown());
		app.tapText("1");
		// 49 is the character code of '1', the key tapped.
		assertTrue(siteGot("<key code='49' data=''/>"));
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// Either check passes, since the vibration may already be over when the vibrator is
		// checked.
		assertTrue(app.runUntil(() -> shadowOf(vibrator).isVibrating() || shadowOf(vibrator).getMilliseconds() > 0, 10000));
	}

	@Test
	public void messageBoxButtonsSendTheirKeyCodes() throws Exception
	{
		toGame();
		app.tapText("1");
		// The script answers this key with a message box; the neutral button of that box must send
		// code 51 to the site.
		assertTrue(app.runUntil(() -> app.texts().contains("Time's up!"), 15000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(siteGot("<key code='51' data=''/>"));
	}

	/** The team name and player count fields of the live team prompt. */
	private static List<View> promptFields(Dialog prompt)
	{
		// The fields come in view order: the team name first, then the player count, as fill
		// relies on.
		return Util.buildListofSubviewsOfView(prompt.getWindow().getDecorView(), EditText.class);
	}

	/** Goes to the keypad game and taps key 2, which the site answers with the live team prompt. */
	private AlertDialog openLiveTeamPrompt() throws Exception
	{
		toGame();
		app.tapText("2");
		assertTrue(app.runUntil(() -> app.texts().contains("Live Team Name and # of Players"), 15000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types a team name and a player count into the live team prompt. */
	private void fill(Dialog prompt, String name, String players)
	{
		List<View> fields = promptFields(prompt);
		app.type((EditText) fields.get(0), name);
		app.type((EditText) fields.get(1), players);
	}

	@Test
	public void theLiveTeamPromptRefusesAShortNameAndSendsTheFormResponse() throws Exception
	{
		AlertDialog prompt = openLiveTeamPrompt();
		fill(prompt, "Bob", "4");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.run(500);
		// No form response may reach the site for the three-letter name, which the prompt refuses.
		// Because this check is negative, siteGot runs its full 10 s or more.
		assertFalse(siteGot("formresponse"));

		app.tapText("2");
		// The prompt counts as reopened only once a dialog other than the first shows the prompt's
		// title.
		assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() != prompt && app.texts().contains("Live Team Name and # of Players"), 15000));
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		fill(again, "Bobs Team", "4");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(siteGot("<formresponse formname='createteam' teamname='Bobs Team' numplayers='4'/>"));
	}

	@Test
	public void theLiveTeamPromptComesBackWithItsTextWhenTheSiteSelectsTheGameAgain() throws Exception
	{
		AlertDialog prompt = openLiveTeamPrompt();
		fill(prompt, "Bobs Team", "4");
		// Sends a message, outside the script, that selects Countdown again while the filled
		// prompt is open.
		StandIns.gameServer.push("000127", "<msg t='player'><body action='playmaker'><game name='Countdown' type='1' subtype='4' deriv='87'/></body></msg>");
		assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing(), 15000));
		List<View> fields = promptFields(ShadowDialog.getLatestDialog());
		assertEquals("Bobs Team", ((EditText) fields.get(0)).getText().toString());
		assertEquals("4", ((EditText) fields.get(1)).getText().toString());
		// The name field's input class must be plain text.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) fields.get(0)).getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void menuAndBackLeaveToTheGameMenu() throws Exception
	{
		toGame();
		// Both the on-screen menu key and the back key must leave the game for the game menu.
		app.tapText("menu");
		assertTrue(app.waitForState("SelectGame", 10000));
		assertTrue(app.runUntil(() -> app.byTag("1") != null, 20000));
		app.tap("1");
		assertTrue(app.waitForState("PlayGame", 20000));
		app.pressBack();
		assertTrue(app.waitForState("SelectGame", 10000));
	}

	@Test
	public void theSiteEndsTheGameWithTermGameOrANewGameList() throws Exception
	{
		toGame();
		// Keys 3 and 4 make the site end the game in its two ways; after each, the game menu
		// returns and the game is opened again in between.
		app.tapText("3");
		assertTrue(app.waitForState("SelectGame", 20000));
		assertTrue(app.runUntil(() -> app.byTag("1") != null, 20000));
		app.tap("1");
		assertTrue(app.waitForState("PlayGame", 20000));
		app.run(1000);
		app.tapText("4");
		assertTrue(app.waitForState("SelectGame", 20000));
	}

	@Test
	public void aLostConnectionDropsToNotConnectedAndALateWelcomeStillLogsOn() throws Exception
	{
		toSites("site-games.script");
		app.tap("42");
		assertTrue(app.runUntil(() -> BTSiteConnectionManager.sharedManager().getCurrentState() == SiteConnectionState.JOINED_TO_SITE_ROOM, 20000));
		// The welcome arrives after the room join, and it must still lead on to the game menu.
		StandIns.gameServer.push("000126", "<msg t='player'><body action='playmaker'><welcome/></body></msg>");
		assertTrue(app.waitForState("SelectGame", 20000));

		StandIns.gameServer.stop();
		StandIns.gameServer = null;
		// Once the server is gone, the connection manager must fall back to NOT_CONNECTED within
		// 20 s.
		assertTrue(app.runUntil(() -> BTSiteConnectionManager.sharedManager().getCurrentState() == SiteConnectionState.NOT_CONNECTED, 20000));
	}
}
