package com.cymedex.android.mobileplaymaker;

import java.io.File;

import standin.gameserver.GameServer;

/**
 * Starts the stand-ins from stubs/ that the app talks to, on this machine (the host names reach them
 * through the hosts file the test JVM is given), once per run; a test that names another site
 * script gets a game server with that script.
 */
public class StandIns
{
	public static final File STUBS = new File("stubs");
	public static final File SITES = new File(STUBS, "data/sites.csv");

	public static GameServer gameServer;
	private static File gameScript;

	public static synchronized void start(File siteScript) throws Exception
	{
		if (gameServer != null && !siteScript.equals(gameScript)) {
			gameServer.stop();
			gameServer = null;
		}
		if (gameServer == null) {
			gameServer = GameServer.start(29999, SITES, siteScript);
			gameScript = siteScript;
		}
	}
}
