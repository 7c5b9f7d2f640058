package com.cymedex.android.mobileplaymaker;

/**
 * Build settings. Not final, so a run (or a test) can choose them before the app starts.
 */
public class Globs
{
	// 1 = STAGE, 2 = PRD, 3 = DEV, 4 = INT
	public static int ENVIRONMENT = 3;

	// enables the debug HUD, the debug log file and other debug-only behaviour
	public static boolean DEBUG_MODE = false;
}
