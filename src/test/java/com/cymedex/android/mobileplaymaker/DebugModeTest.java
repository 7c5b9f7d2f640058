/*
 * Checks what a debug build adds to the game screen. Using GameFlowTest's sign-in, the menu key
 * shows and hides the debug view, and that view's text holds the app's traces. A tap on the
 * connection status text starts ViewLogActivity, which then lists log entries.
 */
package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Activities.ViewLogActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A debug build (Globs.DEBUG_MODE, read when the app's managers are built) shows the log HUD and
// the connection log.
@RunWith(RobolectricTestRunner.class)
public class DebugModeTest
{
	private final AppDriver app = new AppDriver();

	@Before
	public void debugBuild()
	{
		// This is set before each test, ahead of start, because the flag is read when the managers
		// are built.
		Globs.DEBUG_MODE = true;
	}

	@After
	public void stop()
	{
		app.stop();
	}

	@Test
	public void theMenuKeyTogglesTheLogAndTheStatusTextOpensTheConnectionLog() throws Exception
	{
		GameFlowTest.toSites(app, new File("src/test/resources/site-games.script"));
		View debug = app.controller.get().findViewById(R.id.debug_view);
		assertFalse(debug.isShown());
		app.pressMenu();
		assertTrue(debug.isShown());
		// the HUD shows the debug traces, e.g. the site list's
		assertTrue(((TextView) app.controller.get().findViewById(R.id.debug_text)).getText().toString().contains("updateSites() called!"));
		app.pressMenu();
		assertFalse(debug.isShown());
		app.tap(app.controller.get().findViewById(R.id.connection_status_text_view));
		// Robolectric records the started intent but does not start the activity, so the next line
		// builds it from that intent.
		Intent log = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ViewLogActivity.class.getName(), log.getComponent().getClassName());
		ViewLogActivity logScreen = Robolectric.buildActivity(ViewLogActivity.class, log).setup().get();
		// The log screen gets time to fill its list before the count is checked.
		app.run(300);
		assertTrue(((ListView) logScreen.findViewById(R.id.logListView)).getAdapter().getCount() > 0);
	}
}
