package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.GameStates.GameStateManager;
import com.cymedex.android.mobileplaymaker.ViewControllers.HoldemViewController;
import com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason.ITheSeasonMessageDecoderDelegate;
import com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason.TheSeasonHash;
import com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason.TheSeasonViewController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// The Season (TheSeasonViewController and its decoder) and Texas Hold'em
// (HoldemViewController), played through the running app against the game server stand-in with
// stubs/data/site-theseason.script and stubs/data/site-holdem.script. Native graphics, so the LCD
// bitmap really holds the drawn text.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesTest
{
	private final AppDriver app = new AppDriver();

	@After
	public void stop()
	{
		app.stop();
	}

	// ------------------------------------------------------------ The Season, in the app

	@Test
	public void theSeasonKeysYesNoPanelAndOnePageTeamList() throws Exception
	{
		playGame("site-theseason.script");
		assertTrue(controller() instanceof TheSeasonViewController);
		// Opening frame: "THE SEASON" on row 1, the menu on rows 3 and 4.
		assertTrue(app.runUntil(() -> inked(0) && inked(2) && inked(3), 10000));
		assertFalse(inked(5));

		int[] keys = {R.id.KeypadTheSeason_Button1, R.id.KeypadTheSeason_Button2, R.id.KeypadTheSeason_Button3,
				R.id.KeypadTheSeason_Button4};
		for (int k = 0; k < keys.length; k++)
			press(keys[k], '1' + k, 5); // "You picked N" on row 6

		// '5' → "Change team?" and the "Y or N" frame at row 8 col 8: the keys flip to Yes/No.
		press(R.id.KeypadTheSeason_Button5, '5', 5);
		assertTrue(app.runUntil(() -> shown(R.id.KeypadTheSeason_ButtonYes), 5000));
		assertFalse(shown(R.id.KeypadTheSeason_Button1));
		assertTrue(inked(7));

		// No sends N and brings the keys 1-5 back.
		press(R.id.KeypadTheSeason_ButtonNo, 'N', 5);
		assertTrue(shown(R.id.KeypadTheSeason_Button1));

		// Asked again, Yes sends Y; the one-page team list arrives and shows as ListView rows.
		app.tap(app.root().findViewById(R.id.KeypadTheSeason_Button5));
		assertTrue(app.runUntil(() -> shown(R.id.KeypadTheSeason_ButtonYes), 5000));
		app.tap(app.root().findViewById(R.id.KeypadTheSeason_ButtonYes));
		assertTrue(StandIns.gameServer.awaitSiteLog("<key code='89'", 5000));
		assertTrue(app.runUntil(() -> teamRows().size() == 6, 10000));
		assertEquals(Arrays.asList("Atlanta", "Arizona", "Baltimore", "Kansas City", "San Francisco", "Pittsburgh"), teamRows());

		// Tapping a team sends its key (PIT is 6) and goes back to the LCD, which shows the reply.
		app.tapText("Pittsburgh");
		assertTrue(StandIns.gameServer.awaitSiteLog("<key code='54'", 5000));
		assertTrue(app.runUntil(() -> shown(R.id.KeypadTheSeason_Button1) && inked(5), 5000));
	}

	// ------------------------------------------------------------ Texas Hold'em, in the app

	@Test
	public void holdemOpensFromItsGameKeyShowsTheLcdAndSendsItsKeys() throws Exception
	{
		playGame("site-holdem.script");
		assertEquals("9-4-0", MobilePlaymakerApp.getSharedApplication().getSelectedGameKey());
		assertTrue(controller() instanceof HoldemViewController);
		// Opening frame on rows 1, 3 and 5.
		assertTrue(app.runUntil(() -> inked(0) && inked(2) && inked(4), 10000));
		assertFalse(inked(6));

		press(R.id.KeypadHoldem_Button2, '1', 6);    // keypad "1"
		press(R.id.KeypadHoldem_Button11, 25, 6);    // keypad "enter"
		press(R.id.Holdem_Show_Button, 'Y', 6);      // action "Show"
	}

	// ------------------------------------------------------------ The Season decoder rules

	@Test
	public void seasonDecoderSplitsOnF4AndDropsAnUnendedTail() throws Exception
	{
		Decoder d = new Decoder();
		d.decode("F2C70935F4" + "F2C7080B313141F4" + "F2C70936");
		assertEquals(Arrays.asList("onUnhandledMsg F2C70935F4", "onUnhandledMsg F2C7080B313141F4"), d.calls);
	}

	@Test
	public void seasonDecoderCachesPositionedTextByRowAndColumn() throws Exception
	{
		Decoder d = new Decoder();
		d.decode("F2C70B353141F4"); // row '5' col '1' → cell (4,0), which has no handler
		d.decode("F2C70B353142F4");
		d.decode("F2C7080B363143F4"); // a frame led by another command is not cached
		assertEquals("F2C70B353142F4", d.cached(4, 0));
		assertNull(d.cached(5, 0));
		assertEquals("onUnhandledMsg F2C70B353141F4", d.calls.get(0));
	}

	@Test
	public void seasonDecoderPicksTheHandlerByCellAndRow8Signature() throws Exception
	{
		Decoder d = new Decoder();
		d.decode("F2C70B3232506C65617365206A6F696E2061207465616D3AF4"); // title (1,1): kept quiet
		d.decode("F2C70B3434312E2041544C202020322E20415AF4");           // team rows (3..6,3): kept quiet
		d.decode("F2C70B3534352E20534620202020362E20504954F4");
		assertEquals(0, d.calls.size());

		d.decode("F2C70B3734476F207465616DF4");                         // (6,3) but not a team row
		d.decode("F2C70B38380359206F72204E02F4");                       // (7,7): the Yes/No prompt
		d.decode("F2C70B3831" + "20".repeat(21) + "F4");                // (7,0) 21 spaces: single page
		d.decode("F2C70B3831423D6261636BF4");                           // (7,0) "B=back": its signature is blank
		assertEquals(Arrays.asList(
				"onUnhandledMsg F2C70B3734476F207465616DF4",
				"onSelectNewTeamPrompt F2C70B38380359206F72204E02F4 ",
				"onSingleTeamSelectionPageTeamList [1 ATL, 2 AZ, 5 SF, 6 PIT]",
				"onUnhandledMsg F2C70B3831423D6261636BF4"), d.calls);
	}

	// ------------------------------------------------------------ helpers

	/** Signs in as alice, joins the first site and taps its one game, with this site script. */
	private void playGame(String script) throws Exception
	{
		GameFlowTest.toSites(app, new File("stubs/data/" + script));
		app.tap("40");
		assertTrue(app.waitForState("SelectGame", 15000));
		assertTrue(app.runUntil(() -> app.byTag("1") != null, 15000));
		app.tap("1");
		assertTrue(app.waitForState("PlayGame", 15000));
	}

	/** Taps the key, checks the site got its code and the LCD row changed with the site's reply. */
	private void press(int id, int code, int row) throws Exception
	{
		int[] before = lcdRow(row);
		StandIns.gameServer.clearSiteLog();
		app.tap(app.root().findViewById(id));
		assertTrue("key " + code, StandIns.gameServer.awaitSiteLog("<key code='" + code + "'", 5000));
		assertTrue("LCD row " + row + " after key " + code, app.runUntil(() -> !Arrays.equals(before, lcdRow(row)), 5000));
	}

	private boolean shown(int id)
	{
		View v = app.root().findViewById(id);
		return v != null && v.isShown();
	}

	private Object controller()
	{
		return ReflectionHelpers.getField(GameStateManager.sharedManager().getCurrentGameState(), "gameViewController");
	}

	/** The pixels of LCD row r (0-based: 18 px cells from y 8) in the bitmap the PMBitmap holds. */
	private int[] lcdRow(int r)
	{
		return pixels("bitmap", r);
	}

	/** Whether LCD row r differs from the blank LCD art, i.e. something is drawn there. */
	private boolean inked(int r)
	{
		return !Arrays.equals(pixels("bitmap", r), pixels("lcdBitmap", r));
	}

	private int[] pixels(String bitmapField, int r)
	{
		Bitmap b = ReflectionHelpers.getField(ReflectionHelpers.getField(controller(), "pmBitMap"), bitmapField);
		int[] px = new int[b.getWidth() * 18];
		b.getPixels(px, 0, b.getWidth(), 0, 8 + 18 * r, b.getWidth(), 18);
		return px;
	}

	private ListView teamTable()
	{
		return (ListView) app.byTag("Select_Team_Table");
	}

	/** The team names the list's rows show. */
	private List<String> teamRows()
	{
		List<String> names = new ArrayList<String>();
		ListView list = teamTable();
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewWithTag("TableRowTextView")).getText().toString());
		return names;
	}

	private static String hex(char[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : data) sb.append(String.format("%02X", (int) c));
		return sb.toString();
	}

	/**
	 * The Season decoder (package-private, so built by reflection) with a delegate that writes each
	 * call down: the method name, then frames as hex and team lists as "key NAME".
	 */
	private static final class Decoder
	{
		final List<String> calls = new ArrayList<String>();
		final Object decoder;

		Decoder() throws Exception
		{
			Class<?> c = Class.forName("com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason.TheSeasonMessageDecoder");
			Constructor<?> k = c.getDeclaredConstructor(ITheSeasonMessageDecoderDelegate.class);
			k.setAccessible(true);
			decoder = k.newInstance(Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {ITheSeasonMessageDecoderDelegate.class}, (p, m, args) -> {
						StringBuilder sb = new StringBuilder(m.getName());
						for (Object a : args) {
							if (a instanceof char[]) sb.append(' ').append(hex((char[]) a));
							else if (a instanceof List) sb.append(' ').append(a.toString().replaceAll("name:(\\S+) pageIndex:\\d+ keyIndex:(\\d+)", "$2 $1"));
							else sb.append(' ').append(a);
						}
						calls.add(sb.toString());
						return null;
					}));
		}

		void decode(String hex) throws Exception
		{
			char[] data = new char[hex.length() / 2];
			for (int i = 0; i < data.length; i++)
				data[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			Method m = decoder.getClass().getDeclaredMethod("decodeMessage", Object.class);
			m.setAccessible(true);
			m.invoke(decoder, (Object) data);
		}

		/** The frame cached for the 0-based cell, as hex; null if none. */
		String cached(int row, int col) throws Exception
		{
			char[] frame = (char[]) ((Map<?, ?>) ReflectionHelpers.getField(decoder, "lcdStringCache")).get(new TheSeasonHash(row, col));
			return frame == null ? null : hex(frame);
		}
	}
}
