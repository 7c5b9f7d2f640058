/*
 * Tests two things the app does when it starts. It installs a CustomExceptionHandler as the
 * default uncaught-exception handler, which writes the crash to mp_stacktrace.txt on external
 * storage and then passes it to the handler that was there before. It also makes a fixed series of
 * FlurryAgent and Crashlytics calls. Recorded calls are cleared before each test, and the saved
 * handler is put back after it.
 */
package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The crash handler the activity installs, and the analytics calls of the start.
@RunWith(RobolectricTestRunner.class)
public class CrashAndAnalyticsTest
{
	private final AppDriver app = new AppDriver();
	/**
	 * Read when the test instance is built, before the activity can replace it; JUnit builds a new
	 * instance for each test.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void clearCalls()
	{
		FlurryAgent.clearCalls();
		Crashlytics.clearCalls();
	}

	@After
	public void stop()
	{
		app.stop();
		// Restoring the saved handler keeps the activity's handler out of later tests in the same
		// JVM.
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void anUncaughtExceptionIsRecordedAndHandedOnToThePreviousHandler() throws Exception
	{
		final List<Object> handedOn = new ArrayList<Object>();
		// This handler is set before start, so it is the one in place when the activity installs
		// its own; the assertion below expects the crash to arrive here.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { handedOn.add(t); handedOn.add(e); });
		app.start();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		File record = new File(Environment.getExternalStorageDirectory(), "mp_stacktrace.txt");
		// The file is deleted so that the text read later can only come from this crash.
		record.delete();

		final IllegalStateException crash = new IllegalStateException("crash for the handler");
		// The thread has no handler of its own, so its exception goes to the default handler; join
		// waits at most 5 s.
		Thread thread = new Thread(() -> { throw crash; }, "crashing-thread");
		thread.start();
		thread.join(5000);

		assertEquals(Arrays.asList(thread, crash), handedOn);
		String text = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("java.lang.IllegalStateException: crash for the handler"));
		// The lambda's body runs in a method of this class, so the trace names this class.
		assertTrue(text, text.contains("at " + getClass().getName()));
	}

	@Test
	public void theStartReportsToFlurryAndCrashlytics()
	{
		app.start();

		// debug key (the DEV environment is no production build), then the version of the manifest
		assertEquals(Arrays.asList("onStartSession(" + MobilePlaymaker.FLURRY_AGENT_DEBUG_MODE_KEY + ")", "setReportLocation(true)",
				"onEvent(Version, {Version=v1.0.0 - 1})"), FlurryAgent.calls());
		// started in onCreate (onCreate calls start twice; the count is not checked here), environment set in onResume
		assertEquals(Arrays.asList("start()", "setString(Env, DEV)"),
				new ArrayList<String>(new LinkedHashSet<String>(Crashlytics.calls())));
	}
}
