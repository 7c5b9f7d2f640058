/*
 * Keeps a SmartFoxConnection singleton connected and logged in, driven by NotificationCenter
 * notifications. connect() does nothing in airplane mode. If the connection is up but not logged
 * in, it logs in directly. Otherwise it arms a 20-second timeout and starts a connect; the timeout
 * posts a failure and calls connect() again, so retries repeat until a connection notification
 * clears the timer. A received site list sets the room filter and reconnects, and a lost
 * connection posts a counted failure and reconnects. Observers are added in onCreate and removed
 * in onDestroy, which also hard-disconnects.
 */
package com.cymedex.android.mobileplaymaker.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.GameSite;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.SmartFoxConnection;

import java.util.ArrayList;
import java.util.HashMap;

public class SmartfoxLoginService extends Service {
	
	private static final String TAG = "SmartfoxLoginService";
	
	/**
	 * A Handler posts to the looper of the thread that created it. It is null when no timeout is
	 * pending, for example after ConnectionListener clears it.
	 */
	private Handler connectionTimeoutTimer = null;
	/**
	 * Set by ConnectionListener before login is confirmed; onStart uses it to decide whether to
	 * hard-disconnect first.
	 */
	private boolean loggedIn = false;

	/**
	 * Counts connection losses since the last successful connection and is reported as the "count"
	 * entry.
	 */
	private int errorCount;

	private LoginListener onLogin;
	private ConnectionListener onConnection;
	private ConnectionLostListener onConnectionLost;
	private RoomListUpdateListener onRoomListUpdate;
	private LogoutListener onLogout;
	private SiteListReceivedListener onSiteListReceived;
	
	/**
	 * Each firing calls connect(), which re-arms this timeout, so failures repeat about every 20
	 * s.
	 */
	private Runnable connectionTimeout = new Runnable() {

		@Override
		public void run() {

			BTLog.i(false, TAG, "connectionTimeout called.");

			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("error", "Network problems are causing difficulties connecting to the Cymedex service.");
			NotificationCenter.getDefaultCenter().postNotification("SmartfoxLogin_OnFailure", errorMap);

			connect();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		onConnection = new ConnectionListener();
		onConnectionLost = new ConnectionLostListener();
		onLogin = new LoginListener();
		onLogout = new LogoutListener();
		onRoomListUpdate = new RoomListUpdateListener();
		onSiteListReceived = new SiteListReceivedListener();

		NotificationCenter.getDefaultCenter().addObserver(onConnection, "SmartfoxConnection_OnConnection");
		NotificationCenter.getDefaultCenter().addObserver(onConnectionLost, "SmartfoxConnection_OnConnectionLost");
		NotificationCenter.getDefaultCenter().addObserver(onLogin, "SmartfoxConnection_OnLogin");
		NotificationCenter.getDefaultCenter().addObserver(onLogout, "SmartfoxConnection_OnLogout");
		NotificationCenter.getDefaultCenter().addObserver(onRoomListUpdate, "SmartfoxConnection_OnRoomListUpdate");
		NotificationCenter.getDefaultCenter().addObserver(onSiteListReceived, "SiteListService_ReceivedList");
		
		errorCount = 0;
		
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// Drops any pending timeout before a fresh Handler replaces the old one.
		if (connectionTimeoutTimer != null) {
			connectionTimeoutTimer.removeCallbacks(connectionTimeout);
			connectionTimeoutTimer = null;
		}
	
		connectionTimeoutTimer = new Handler();

		// Restarting a logged-in service disconnects, then blocks the calling thread for 2000 ms
		// before reconnecting.
		if (loggedIn) {

			SmartFoxConnection.getInstance().hardDisconnect();

			loggedIn = false;

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				BTLog.e(false, TAG, e.getMessage());
			}
		}

		connect();
		
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		
		if (connectionTimeoutTimer != null) {
			connectionTimeoutTimer.removeCallbacks(connectionTimeout);
			connectionTimeoutTimer = null;
		}

		NotificationCenter.getDefaultCenter().removeObserver(onConnection);
		NotificationCenter.getDefaultCenter().removeObserver(onConnectionLost);
		NotificationCenter.getDefaultCenter().removeObserver(onLogin);
		NotificationCenter.getDefaultCenter().removeObserver(onLogout);
		NotificationCenter.getDefaultCenter().removeObserver(onRoomListUpdate);
		NotificationCenter.getDefaultCenter().removeObserver(onSiteListReceived);

		SmartFoxConnection.getInstance().hardDisconnect();

		super.onDestroy();
	}

	private void connect() {
		BTLog.i(false, TAG, "connect called.");

		// A missing setting reads as 0, meaning not in airplane mode.
		boolean airplane = (Settings.System.getInt(getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1);

		if (airplane) {

			BTLog.i(false, TAG, "Airplane mode is turned on: not connecting");

		} else {

			// If we're connected, try to log in.
			if (SmartFoxConnection.getInstance().connected()) {
				// Connected and already logged in: nothing to do.
				if (!SmartFoxConnection.getInstance().loggedIn()) {
					// Reuses the connection handler directly with a null payload, which clears the
					// timer and requests login.
					onConnection.onNotification(null);
				}
			} else {
				// Otherwise, try to connect.
				if (connectionTimeoutTimer == null) {
					// The Handler may have been nulled by ConnectionListener and needs recreating.
					connectionTimeoutTimer = new Handler();
				}

				// The timeout is armed before connecting, so a connect that never reports back is
				// retried after 20000 ms. A timeout still pending from an earlier call is replaced.
				connectionTimeoutTimer.removeCallbacks(connectionTimeout);
				connectionTimeoutTimer.postDelayed(connectionTimeout, 20000);

				SmartFoxConnection.getInstance().connect();
			}
		}
	}

	private class SiteListReceivedListener implements NotificationCenter.NotificationListener {
		public void onNotification(Object object) {
			if (object != null) {
				BTLog.i(false, TAG, "onSiteListReceived: " + object.toString());

				// Assumes the payload is the GameSite[] posted by SiteListService.
				GameSite[] siteList = (GameSite[]) object;
				ArrayList<String> filter = new ArrayList<String>(siteList.length);

				for (int i = 0; i < siteList.length; i++) {
					if (siteList[i] != null) {
						// Pads numeric IDs to six digits, e.g. "42" becomes "000042"; a
						// non-numeric ID makes parseInt throw. Null entries are skipped.
						String siteID = String.format("%06d", Integer.parseInt(siteList[i].getString("SiteID")));
						filter.add(siteID);
					}
				}

				// The filter is set before connect(), which may log in straight away.
				SmartFoxConnection.getInstance().setRoomFilter(filter);
				
				connect();
			}
		}
	}

	private class RoomListUpdateListener implements NotificationCenter.NotificationListener {
		public void onNotification(Object object) {
			
			// Success is signalled when the room list arrives, not at login; the payload must be
			// non-null for toString.
			BTLog.i(false, TAG, "onRoomListUpdate fired!: " + object.toString());
			
			NotificationCenter.getDefaultCenter().postNotification("SmartfoxLogin_OnSuccess", null);
		}
	}

	private class LogoutListener implements NotificationCenter.NotificationListener {
		public void onNotification(Object object) {
			
			BTLog.i(false, TAG, "onLogout fired! Why, Why, Why????");
			
		}
	}

	private class LoginListener implements NotificationCenter.NotificationListener {
		public void onNotification(Object object) {
			// Only logs; the payload must be non-null.
			BTLog.i(false, TAG, "onLogin: " + object.toString());

		}
	}

	private class ConnectionLostListener implements NotificationCenter.NotificationListener {
		public void onNotification(Object object) {
			BTLog.i(false, TAG, "onConnectionLost called.");

			// TODO: HOW SHOULD WE RE-CONNECT IF WE LOSE CONNECTION?? POSSIBLE INFINITE LOOP?
			loggedIn = false;

			// Clearing loggedIn above keeps onStart from hard-disconnecting an already lost
			// connection.
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("error", "Network problems caused a disconnect of the Cymedex service.");
			// Pre-increment, so the first loss reports "1".
			errorMap.put("count", new Integer(++errorCount).toString());

			NotificationCenter.getDefaultCenter().postNotification("SmartfoxLogin_OnFailure", errorMap);

			// Reconnects at once, which also arms a new timeout.
			connect();
		}
	}

	private class ConnectionListener implements NotificationCenter.NotificationListener {
		public void onNotification(Object object) {
			BTLog.i(false, TAG, "onConnection called.");

			// A successful connection resets the loss count.
			errorCount = 0;
			
			if (connectionTimeoutTimer != null) {
				connectionTimeoutTimer.removeCallbacks(connectionTimeout);
				connectionTimeoutTimer = null;
			}

			// Marked logged in as soon as the login request is sent.
			loggedIn = true;

			SmartFoxConnection.getInstance().loginToSmartFox();
		}
	}
}
