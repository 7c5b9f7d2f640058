package com.cymedex.android.mobileplaymaker;

import java.io.File;

import standin.gameserver.GameServer;
import standin.speedtest.SocketIoEcho;
import standin.speedtest.UdpEcho;
import standin.webservices.WebServices;

/**
 * Starts the stand-ins from stubs/ that the app talks to, on this machine (the host names reach them
 * through the hosts file the test JVM is given), once per run; a test that names another site
 * script gets a game server with that script.
 */
public class StandIns
{
	public static final File STUBS = new File("stubs");
	public static final File SITES = new File(STUBS, "data/sites.csv");

	public static final File PLAYERS = new File(STUBS, "data/players.csv");

	public static GameServer gameServer;
	public static WebServices webServices;
	public static UdpEcho udpEcho;
	public static SocketIoEcho socketIoEcho;
	private static File gameScript;

	public static synchronized void start(File siteScript) throws Exception
	{
		if (gameServer != null && !siteScript.equals(gameScript)) {
			gameServer.stop();
			gameServer = null;
		}
		if (webServices == null)
			webServices = WebServices.start(443, PLAYERS, SITES);
		webServices.setSiteListError(false);
		if (udpEcho == null)
			udpEcho = UdpEcho.start(15001);
		if (socketIoEcho == null)
			socketIoEcho = SocketIoEcho.start(new File(STUBS, "socketio-echo"), 9011);
		if (gameServer == null) {
			gameServer = GameServer.start(29999, SITES, siteScript);
			gameScript = siteScript;
		}
	}
}
