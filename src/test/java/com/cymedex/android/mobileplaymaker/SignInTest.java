package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.cymedex.android.mobileplaymaker.Utils.BirthdateInputManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.webservices.WebServices;

// Sign in, the birthdate prompt, a new account and the web links, against the
// web services stand-in and its players (stubs/data/players.csv).
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	private final AppDriver app = new AppDriver();

	@Before
	public void startAtLogin() throws Exception
	{
		StandIns.start(new File("stubs/data/site-keypad.script"));
		// This flag is set before app.start(), because the setup then expects the Login state to
		// come up directly.
		UserDefaults.getSharedUserDefaults().setBool("InitialWarningDisplayed", true);
		app.start();
		assertTrue(app.waitForState("Login", 5000));
	}

	@After
	public void stop()
	{
		app.stop();
	}

	private void signIn(String username, String password)
	{
		// Tags 20 and 21 are the username and password fields, and tag 30 is the sign-in button.
		app.type("20", username);
		app.type("21", password);
		app.tap("30");
	}

	@Test
	public void signInOpensTheSiteList()
	{
		signIn("alice", "secret1");
		assertTrue(app.waitForState("SelectSite", 15000));
		assertEquals("1001", UserDefaults.getSharedUserDefaults().getStringData("CymedexPlayerId"));
	}

	@Test
	public void wrongPasswordShowsTheFailureAlert()
	{
		signIn("alice", "wrong");
		assertTrue(app.runUntil(() -> app.texts().contains("Authentication Failed."), 15000));
		// A failed sign-in shows the alert and does not change the state.
		assertEquals("Login", app.state());
	}

	@Test
	public void signInStaysDisabledWhileAFieldIsEmpty()
	{
		app.type("20", "alice");
		app.type("21", "");
		// The button is checked while each field in turn is empty, so either empty field alone
		// must disable it.
		assertFalse(app.byTag("30").isEnabled());
		app.type("21", "secret1");
		assertTrue(app.byTag("30").isEnabled());
		app.type("20", "");
		assertFalse(app.byTag("30").isEnabled());
	}

	@Test
	public void theSignInAndNewAccountFieldsTakeText()
	{
		// Masking with TYPE_MASK_CLASS compares only the input class and ignores the variation and
		// flag bits.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) app.byTag("20")).getInputType() & InputType.TYPE_MASK_CLASS);
		app.tap("40");
		assertTrue(app.waitForState("Register", 5000));
		for (String tag : new String[] {"username", "password", "email", "display_name"})
			assertEquals(tag, InputType.TYPE_CLASS_TEXT, ((EditText) app.byTag(tag)).getInputType() & InputType.TYPE_MASK_CLASS);
		// For the email field the variation is checked as well, so that it uses the email
		// keyboard.
		assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) app.byTag("email")).getInputType() & InputType.TYPE_MASK_VARIATION);
	}

	@Test
	public void aStatusPostedWhileTheLastOneFadesOutStaysShown()
	{
		NotificationCenter.getDefaultCenter().postNotification("SetStatusText", "Logging in...");
		app.run(500);
		// Posting null clears the status and starts the fade-out of "Logging in...".
		NotificationCenter.getDefaultCenter().postNotification("SetStatusText", null);
		// the next text comes once the fade-out has started
		new Handler(Looper.getMainLooper()).post(() -> NotificationCenter.getDefaultCenter().postNotification("SetStatusText", "Updating birthdate..."));
		app.run(800);
		assertTrue(app.texts().contains("Updating birthdate..."));
	}

	private Dialog birthdatePrompt()
	{
		// The wait is on the latest dialog that holds the month field, because a different dialog
		// could be the latest one shown.
		assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.DOB_Prompt_month) != null, 15000));
		return ShadowDialog.getLatestDialog();
	}

	private void submitBirthdate(Dialog prompt, String month, String day, String year)
	{
		app.type((EditText) prompt.findViewById(R.id.DOB_Prompt_month), month);
		app.type((EditText) prompt.findViewById(R.id.DOB_Prompt_day), day);
		app.type((EditText) prompt.findViewById(R.id.DOB_Prompt_year), year);
		// The click goes straight to the prompt's button, and the 300 ms run lets the main looper
		// handle it.
		prompt.findViewById(R.id.DOB_Prompt_Register).performClick();
		app.run(300);
	}

	@Test
	public void anAccountWithoutBirthdateGivesOneThroughThePrompt()
	{
		signIn("bob", "secret2");
		submitBirthdate(birthdatePrompt(), "7", "4", "1985");
		assertTrue(app.waitForState("SelectSite", 15000));
		assertEquals("1985-07-04", StandIns.webServices.player("bob").get("birthdate"));
	}

	@Test
	public void anInvalidBirthdateShowsBirthdateError()
	{
		signIn("bob", "secret2");
		// February 30 in 1985, which is not a leap year, is rejected with the 1-28 range.
		submitBirthdate(birthdatePrompt(), "2", "30", "1985");
		assertTrue(app.texts().contains("Birthdate Error"));
		assertTrue(app.texts().contains("Invalid day of month.  Must be 1-28."));
		assertEquals("Login", app.state());
	}

	@Test
	public void birthdateRulesKnowMonthLengthsLeapYearsAndTheYearRange()
	{
		EditText month = new EditText(app.controller.get()), day = new EditText(app.controller.get()), year = new EditText(app.controller.get());
		BirthdateInputManager rules = new BirthdateInputManager(app.controller.get(), month, day, year);
		app.type(month, "2");
		app.type(day, "29");
		app.type(year, "2000");
		// 2000 is a leap year, so February 29 is valid.
		assertTrue(rules.isBirthdateValid());
		app.type(month, "13");
		// When "13" is typed, the month field keeps only "1", so no month above 12 can stand in
		// it.
		assertEquals("1", month.getText().toString());
		app.type(year, "1800");
		// A year of 1800 leaves the fields counted as incomplete, not as holding a valid date.
		assertFalse(rules.allFieldsHaveData());
	}

	@Test
	public void tooYoungClearsTheCredentialsAndTooOldAsksAgain()
	{
		signIn("bob", "secret2");
		Dialog prompt = birthdatePrompt();
		submitBirthdate(prompt, "1", "1", "1910");
		// A birthdate in 1910 counts as too old: the prompt shows again and the typed username is
		// kept.
		assertTrue(app.runUntil(() -> prompt.isShowing(), 15000));
		assertEquals("bob", ((EditText) app.byTag("20")).getText().toString());

		// A year five years before the current one counts as too young: the prompt closes, the
		// username field and the stored password are cleared, and the app returns to Login.
		submitBirthdate(prompt, "1", "1", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 5));
		assertTrue(app.runUntil(() -> !prompt.isShowing() && ((EditText) app.byTag("20")).getText().length() == 0, 15000));
		assertEquals("", UserDefaults.getSharedUserDefaults().getStringData("CymedexPassword"));
		assertEquals("Login", app.state());
	}

	@Test
	public void aFailedLoginKeepsThePlayerThatTheBirthdateUpdateNames()
	{
		signIn("bob", "secret2");
		Dialog prompt = birthdatePrompt();
		// This second, failing login happens while the prompt is still open from the first
		// sign-in.
		CymedexLoginManager.sharedInstance().loginWithUsername("bob", "wrong", false);
		assertTrue(app.runUntil(() -> app.texts().contains("Authentication Failed."), 15000));
		// too old: the server answers for the player id sent, and the prompt asks again
		submitBirthdate(prompt, "1", "1", "1910");
		// The prompt reopening shows the update still reached the server for the first sign-in's
		// player.
		assertTrue(app.runUntil(() -> prompt.isShowing(), 15000));
	}

	@Test
	public void createAccountOpensTheSiteListAndAFieldErrorOrNoServerShowsItsAlert() throws Exception
	{
		app.tap("40");
		assertTrue(app.waitForState("Register", 5000));
		app.type("username", "alice");
		app.type("password", "pw1234");
		app.type("email", "carol@example.com");
		app.type("display_name", "Carol");
		app.type("month", "3");
		app.type("day", "15");
		app.type("year", "1990");
		app.tap("Register");
		assertTrue(app.runUntil(() -> app.texts().contains("Username Error!"), 15000));
		assertEquals("Register", app.state());

		app.tapText("OK");
		app.type("username", "carol");
		// With the web services stopped, registration fails with its alert; the finally block
		// restarts them on port 443 with the same players and sites and reassigns the field, so
		// the rest of the test and later lookups use the new instance.
		StandIns.webServices.stop();
		try {
			app.tap("Register");
			assertTrue(app.runUntil(() -> app.texts().contains("Registration failed!"), 15000));
		} finally {
			StandIns.webServices = WebServices.start(443, StandIns.PLAYERS, StandIns.SITES);
		}
		app.tapText("OK");
		app.tap("Register");
		assertTrue(app.waitForState("SelectSite", 15000));
		assertNotNull(StandIns.webServices.player("carol"));
	}

	@Test
	public void webLinksOpenTheBrowser()
	{
		// Tag 50 opens the forgot-password URL from URLManager through an ACTION_VIEW intent.
		app.tap("50");
		Intent forgot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertEquals(URLManager.getURL("ForgotPasswordURL"), forgot.getDataString());

		app.tap("70");
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, profile.getAction());
		// Only the start of the profile link is compared, up to pid=0 and the ts= parameter name.
		assertTrue(profile.getDataString().startsWith("http://dev.quizhall.example/m?pid=0&ts="));
	}
}
