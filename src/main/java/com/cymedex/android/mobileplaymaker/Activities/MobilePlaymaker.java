/*
 * Hosts the game in a single activity. onCreate sets up the connection manager, crash and
 * analytics reporting, the game-state manager on the base layout, and the site list and login
 * services. The lifecycle callbacks keep shared app state in step: onStop saves and mutes sound
 * and vibration, releases the wake lock and schedules a delayed shutdown, and onStart restores the
 * settings, takes the lock again and cancels that shutdown. onResume starts a network speed test,
 * which onPause cancels. Both onDestroy and the delayed task reach shutdownApp, and the app's
 * shutdown flag stops the teardown from running twice.
 */
package com.cymedex.android.mobileplaymaker.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewFlipper;

import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.CymedexLoginManager;
import com.cymedex.android.mobileplaymaker.CustomExceptionHandler;
import com.cymedex.android.mobileplaymaker.GameStates.GameState;
import com.cymedex.android.mobileplaymaker.GameStates.GameStateManager;
import com.cymedex.android.mobileplaymaker.GameStates.GameState_Login;
import com.cymedex.android.mobileplaymaker.GameStates.GameState_SelectSite;
import com.cymedex.android.mobileplaymaker.Globs;
import com.cymedex.android.mobileplaymaker.Messages.MessageClassFactory;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.SiteListManager;
import com.cymedex.android.mobileplaymaker.URLManager;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.android.mobileplaymaker.VersionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import comTest.example.mobile.analytics.http.EventServiceClient;
import comTest.example.mobile.analytics.utils.DualTestClient;
import comTest.example.mobile.analytics.utils.PhoneInfo;

import java.util.HashMap;

public class MobilePlaymaker extends FragmentActivity {
	/**
	 * These are the animation choices read by setTransitionAnims. kStateTransitionSnap has no case
	 * there, so it falls to the default, which snaps both views.
	 */
	public enum eStateTransition{
		kStateTransitionSnap,
		kStateTransitionCrossFade,
		kStateTransitionSlideInFromLeft,
		kStateTransitionSlideInFromRight
	
	}
	
	/**
	 * Static, so it outlives the activity instance. It is set only when onResume actually starts a
	 * test and cleared when onPause cancels one, so onPause skips a client that never ran.
	 */
	private static boolean mTestingInProgress = false;
	DualTestClient testClient;	// For auto speed test after onResume() is called
	// Tags to be used to add/retrieve DialogFragments
	public static final String FRAGMENT_TAG_UPDATE_LOCATION 	= "update_location";
	public static final String FRAGMENT_TAG_CANT_GET_LOCATION 	= "cant_get_location";
	public static final String FRAGMENT_TAG_CANT_UPDATE_SITE_LIST 	= "cant_update_site_list";
	public static final String FRAGMENT_TAG_UPDATE_SITE_LIST 	= "update_site_list";
	public static final String FRAGMENT_TAG_LOCATION_SLOW 	= "location_slow";
	public static final String FLURRY_AGENT_PRODUCTION_MODE_KEY = "FLURRY_PRODUCTION_KEY_PLACEHOLDER";
	public static final String FLURRY_AGENT_DEBUG_MODE_KEY = "FLURRY_DEBUG_KEY_PLACEHOLDER";
	
	
	public static final float REFERENCE_WIDTH = 320.0f;
	public static final float REFERENCE_HEIGHT = 480.0f;

	/**
	 * Holds the pending destroyAppTask from onStop until the next onStart. It is null when no
	 * shutdown is scheduled.
	 */
	private Handler destroyAppHandler = null;
	/**
	 * Read by onKeyDown. While false, the back key is still consumed outside the login state but
	 * does nothing.
	 */
	private boolean backButtonEnabled;
	private String TAG = "MobilePlaymaker";
	private LocationServiceFailListener locationServiceFailListener;

	private ViewGroup baseViewGroup;

	/**
	 * Keep the user's sound and vibration choices while the app is stopped. onStop turns both off
	 * in the shared application, and onStart and onDestroy write these saved values back.
	 */
	private boolean soundEnabled, vibrateEnabled;


	private WifiManager wifi = null;
	ConnectivityManager connectivityManager = null;
	private Handler wifiTimer = null;
	/**
	 * Last observed Wi-Fi state, so logWiFiStatus logs only on a change. Starting at false means
	 * the first poll logs only if Wi-Fi is already connected.
	 */
	private boolean wifiConnected = false;
	public static final String SMART_FOX_URL = "SmartFoxURL";
	
	/**
	 * Debug-only poll that re-posts itself every 1000 ms on wifiTimer until onStop removes the
	 * callback and drops the handler. It reads connectivityManager and wifi, so onStart sets both
	 * before posting it.
	 */
	private Runnable logWiFiStatus = new Runnable(){
		@Override
		public void run() {
			boolean prevConnected = wifiConnected;
			
			NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifiConnected = netInfo.isConnected();
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			int rssi = 0;
			if(wifiInfo != null){
				rssi = wifiInfo.getRssi(); 
			}
			// Example: connected on the previous poll and disconnected now logs "Wifi is NOT
			// connected" with the RSSI read now. The RSSI stays 0 when there is no connection
			// info.
			if(prevConnected != wifiConnected){
				BTLog.i(true, TAG, "--------------- Wifi is " + (wifiConnected ? "" : "NOT ") + "connected. RSSI = " + rssi);
			}
			
			wifiTimer.postDelayed(this, 1000);			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BTLog.v(true, TAG, this.getClass() + ".onCreate() called.");
		
		super.onCreate(savedInstanceState);
		
		//setting the server url for smartfox to connect to
    	String serverUrl = URLManager.getURL(SMART_FOX_URL);
    	Crashlytics.start(this);
    	// The connection manager gets the URL looked up for SMART_FOX_URL and port 29999 before
    	// the game-state manager is started further down.
    	BTSiteConnectionManager.initialize(this, serverUrl, 29999, true);
    	// Replaces the default uncaught-exception handler for every thread in the process.
    	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
		// requestWindowFeature has to come before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		MobilePlaymaker.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Display metrics are captured once here and stored on the shared application.
		// onConfigurationChanged does not refresh them.
		MobilePlaymakerApp.getSharedApplication().setDisplayMetrics(metrics);

		setContentView(R.layout.base);
		
		
		
		
		// Seed the saved settings from the shared application, so the first onStart writes back
		// the same values.
		soundEnabled = MobilePlaymakerApp.getSharedApplication().getSoundEnabled();
		vibrateEnabled = MobilePlaymakerApp.getSharedApplication().getVibrationEnabled();
		
		// Let the hardware volume keys control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Looked up after setContentView, since the view does not exist before the layout is set.
		// GameStateManager then builds its screens inside this group.
		baseViewGroup = (ViewGroup) findViewById(R.id.Base_AbsoluteLayout);

		GameStateManager.sharedManager().startAndUseBaseView(MobilePlaymaker.this, baseViewGroup);

		backButtonEnabled = true;
		
		// Flurry Event logging
		if (MobilePlaymakerApp.getSharedApplication().isProductionBuild() && !MobilePlaymakerApp.getSharedApplication().inDebugMode()) {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_AGENT_PRODUCTION_MODE_KEY);
		}
		else {
			FlurryAgent.onStartSession(getApplicationContext(), FLURRY_AGENT_DEBUG_MODE_KEY);
		}
		FlurryAgent.setReportLocation(true);
		
		//Crashlytics
		try{
			// A failure from this start call is logged and does not stop onCreate.
			Crashlytics.start(this);
		}
		catch (Exception e) {
			Log.e(TAG, "Error Starting Crashlytics: " + e.getMessage(), e);
		}
		
		// Version Event
		HashMap<String, String> params = new HashMap<String, String>();
		// Each launch sends one Version event carrying the formatted version and build string.
		params.put("Version", VersionManager.sharedManager().formattedVersionAndBuild());
		FlurryAgent.onEvent("Version", params);

		locationServiceFailListener = new LocationServiceFailListener();
		// The listener is kept in a field so shutdownApp can remove this same instance from the
		// notification center.
		NotificationCenter.getDefaultCenter().addObserver(locationServiceFailListener, "LocationService_ErrorUserDeniedAccess");
		
		
		SiteListManager.sharedManager().start(this);		
		
		CymedexLoginManager.sharedInstance().start();
      	
     	// Clears the flag that shutdownApp sets. onDestroy and destroyAppTask check it to decide
     	// whether teardown still has to run.
     	MobilePlaymakerApp.getSharedApplication().setAppIsShutdown(false);
     	// Debug log output goes to the game-state manager's text view, which the menu key toggles
     	// in onKeyDown.
     	BTLog.setTextView(GameStateManager.sharedManager().getDebugTextView());
	}
	

	@Override
	protected void onDestroy() {
		BTLog.v(true, TAG, this.getClass() + ".onDestroy() called.");
		
		//Restore sound and vibrate settings before shutting down the application.
		MobilePlaymakerApp.getSharedApplication().setSoundEnabled(soundEnabled);
		MobilePlaymakerApp.getSharedApplication().setVibrationEnabled(vibrateEnabled);

		
		
		// Skipped when destroyAppTask has already run shutdownApp, so the teardown happens once.
		if (!MobilePlaymakerApp.getSharedApplication().appIsShutdown()) {
			BTLog.v(true, TAG, "onDestroy() called.");
			shutdownApp();
		}
		// The connection manager is shut down on every destroy, even when shutdownApp ran earlier.
		BTSiteConnectionManager.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		BTLog.v(true, TAG, this.getClass() + ".onStart() called.");
		
		// Balanced by releaseWakelock in onStop.
		MobilePlaymakerApp.getSharedApplication().acquireWakelock();

		// Undo the muting done by onStop, using the values it saved.
		MobilePlaymakerApp.getSharedApplication().setSoundEnabled(soundEnabled);
		MobilePlaymakerApp.getSharedApplication().setVibrationEnabled(vibrateEnabled);

		// Coming back within 700 s of onStop cancels the pending shutdown, so the session
		// survives.
		if (destroyAppHandler != null) {
			destroyAppHandler.removeCallbacks(destroyAppTask);
			destroyAppHandler = null;
		}
		if (MobilePlaymakerApp.getSharedApplication().inDebugMode()) {	
			// Any earlier poller is removed first, so only one logWiFiStatus chain is posted.
			if (wifiTimer != null) {
				wifiTimer.removeCallbacks(logWiFiStatus);
				wifiTimer = null;
			}
	
			wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			wifiTimer = new Handler();
			wifiTimer.postDelayed(logWiFiStatus, 1000);
		}
		super.onStart();
	}


	@Override
	protected void onResume() {
		BTLog.v(true, TAG, this.getClass() + ".onResume() called.");
		
		super.onResume();
		
		// Run the auto speed test on resume
		try {
			
			// The label and event-service URL follow Globs.ENVIRONMENT. Values other than 1 to 4
			// leave the label empty and the URL unchanged. Only 2 changes the test host and sets
			// overrideAlreadyRanTest to false.
			String environment = "";
			String hostName = "http://nextgen.stage.gamehost.example";
			if(Globs.ENVIRONMENT == 1)
			{
				environment = "STAGE";
				EventServiceClient.DEFAULT_SERVICE_URL = "https://services.stage.gamehost.example/Operations/Network/EventService/EventService.svc";
			}
			else if(Globs.ENVIRONMENT == 2)
			{
				environment = "PRD";
				EventServiceClient.DEFAULT_SERVICE_URL = "https://services.gamehost.example/Operations/Network/EventService/EventService.svc";
				hostName = "http://mobiletest.gamehost.example";
				DualTestClient.overrideAlreadyRanTest = false;
			}
			else if(Globs.ENVIRONMENT == 3)
			{
				environment = "DEV";
				EventServiceClient.DEFAULT_SERVICE_URL = "https://services.dev.gamehost.example/Operations/Network/EventService/EventService.svc";
			}
			else if(Globs.ENVIRONMENT ==4)
			{
				environment = "INT";
				EventServiceClient.DEFAULT_SERVICE_URL = "https://services.int.gamehost.example/Operations/Network/EventService/EventService.svc";
			}
			
			// Tags crash reports with the environment label chosen above.
			Crashlytics.setString("Env", environment);
			
			// The test sends 10 packets of size 1000, 1000 ms apart, to port 9011 and UDP port
			// 15001 on hostName.
			int port = 9011;
			int udpPort = 15001;
			int sizeOfTestPacket = 1000;
			int numberOfPackets = 10;
			int delayBetweenPacketsMillis = 1000;
						
			// A client left from an earlier resume is cancelled, and the phone-info instance
			// cleared, before a new client replaces it.
			if(testClient!=null)
			{
				testClient.cancel();
				PhoneInfo.clearInstance();
			}
			
			testClient = new DualTestClient(this, port, udpPort, hostName);
			
			// needsToRunTest decides whether a test runs at all. mTestingInProgress is set only
			// after runDualTest returns without throwing.
			if(testClient.needsToRunTest())
			{
				testClient.runDualTest(sizeOfTestPacket, numberOfPackets, delayBetweenPacketsMillis);
				mTestingInProgress = true;
			}
		} catch (Exception e) {
			// Any failure while setting up or starting the test is logged, and onResume still
			// resumes the game states.
			Log.e(TAG, "Error Running Tests Error: " + e.getMessage(), e);
		}
		
		GameStateManager.sharedManager().onResume();
		
		// postInvalidate requests a redraw of the base layout.
		baseViewGroup.postInvalidate();

	}


	@Override
	protected void onPause() {
		BTLog.v(true, TAG, this.getClass() + ".onPause() called.");
		
		super.onPause();

		GameStateManager.sharedManager().onPause();
		
		// Only a test that onResume started is cancelled. The client object is kept and gets
		// replaced on the next onResume.
		if (testClient != null && mTestingInProgress) {
			testClient.cancel();
			PhoneInfo.clearInstance();
			mTestingInProgress = false;
			Log.v(TAG, "****************Stop Test if running*******************");
		}
		
	}

	@Override
	protected void onStop() {
		BTLog.v(true, TAG, this.getClass() + ".onStop() called.");
		
		// Read the current settings before muting, so onStart and onDestroy can restore what the
		// user had.
		soundEnabled = MobilePlaymakerApp.getSharedApplication().getSoundEnabled();
		vibrateEnabled = MobilePlaymakerApp.getSharedApplication().getVibrationEnabled();

		//Disable sound and vibrate settings. If they were enabled, record that fact.
		if (soundEnabled) {
			MobilePlaymakerApp.getSharedApplication().setSoundEnabled(false);
		}
		if (vibrateEnabled) {
			MobilePlaymakerApp.getSharedApplication().setVibrationEnabled(false);
		}



		MobilePlaymakerApp.getSharedApplication().releaseWakelock();
		
		if (destroyAppHandler != null) {
			destroyAppHandler.removeCallbacks(destroyAppTask);
			destroyAppHandler = null;
		}

		// Schedule a full shutdown 1000 * 700 ms = 700 s after the activity stops. onStart cancels
		// it if the user returns sooner.
		destroyAppHandler = new Handler();
		
		destroyAppHandler.postDelayed(destroyAppTask, 1000 * 700);
		
		// Stops the debug Wi-Fi poller. onStart recreates it when debug mode is on.
		if (wifiTimer != null) {
			wifiTimer.removeCallbacks(logWiFiStatus);
			wifiTimer = null;
		}
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
		
	}

	/**
	 * Runs on the main thread through destroyAppHandler. The shutdown-flag check skips work that
	 * onDestroy already did; otherwise it tears down and then calls finish() to close the
	 * activity.
	 */
	private Runnable destroyAppTask = new Runnable() {
		@Override
		public void run() {
			if (!MobilePlaymakerApp.getSharedApplication().appIsShutdown()) {
				BTLog.v(true, TAG, "destroyAppTask.run() called.");
				shutdownAppAndFinish();
			}
		}
	};
	
	/**
	 * calcPingData runs before the Flurry session ends, so the Ping Data event is sent within it.
	 * The shutdown flag is set only after every other step.
	 */
	private void shutdownApp() {
		BTLog.v(true, TAG, this.getClass() + ".shutdownApp() called.");

		calcPingData(); // send saved the ping data to flurry
		FlurryAgent.onEndSession(getApplicationContext()); // close our flurry session
		SiteListManager.sharedManager().stop();
		
		GameStateManager.sharedManager().close();
		
		if (MobilePlaymakerApp.getSharedApplication().inDebugMode()) {
			String logText = BTLog.getLogText();
			Util.writeToFile("mp_log.txt", logText);
		}
		
		NotificationCenter.getDefaultCenter().removeObserver(locationServiceFailListener);
	
		// Cancelled here as well, because onDestroy can reach shutdownApp while the task scheduled
		// by onStop is still pending.
		if (destroyAppHandler != null) {
			destroyAppHandler.removeCallbacks(destroyAppTask);
			destroyAppHandler = null;
		}
		
		MobilePlaymakerApp.getSharedApplication().setAppIsShutdown(true);
	}

	private void shutdownAppAndFinish() {
		shutdownApp();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		
		if (keyCode == KeyEvent.KEYCODE_MENU && event != null && event.getRepeatCount() == 0) {
			//Toggle the drawing of the debug info.
			event.startTracking();
			GameStateManager.sharedManager().toggleDebugView();
		}
		else {
			GameState gs = GameStateManager.sharedManager().getCurrentGameState();
			
			// Comparing class names excludes only the exact GameState_Login class, not its
			// subclasses.
			if (gs != null && keyCode == KeyEvent.KEYCODE_BACK && gs != null && event.getRepeatCount() == 0 && !gs.getClass().getName().equals(GameState_Login.class.getName())) {
				if (backButtonEnabled) {
					gs.genericBackButtonUp();
				}
			} else {
				bHandled = super.onKeyDown(keyCode, event);
			}
			
		}
	
		return bHandled;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event){
		// Consume long presses of the menu and search keys
		if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH){
			return true;
		}
		else{
			return super.onKeyLongPress(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Consume trackball events so they have no effect.
		return true;
	}


	/**
	 * Registered in onCreate for the LocationService_ErrorUserDeniedAccess notification. It shows
	 * the dialog only while the site-selection state is current. Both OK and cancelling the dialog
	 * finish the activity.
	 */
	public class LocationServiceFailListener implements NotificationCenter.NotificationListener {

		@Override
		public void onNotification(Object object) {
			if (GameStateManager.sharedManager().getCurrentGameState() instanceof GameState_SelectSite) {
				try {
					new AlertDialog.Builder(MobilePlaymaker.this)
						.setTitle("Where are you?")
						.setMessage("In order to play, we need to know where you are. Make sure Location Services are turned on.")
						.setOnCancelListener(new DialogInterface.OnCancelListener() {				
							@Override
							public void onCancel(DialogInterface arg0) {
								MobilePlaymaker.this.finish();
								
							}
						})
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {
												
							public void onClick(DialogInterface dialog, int whichButton) {
						    	MobilePlaymaker.this.finish();
						    }
						}).show();
				}
				catch (RuntimeException ex) {
					// A RuntimeException thrown while building or showing the dialog is logged and
					// not propagated.
					BTLog.e(false, TAG, ex.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * Controls whether onKeyDown forwards back presses to the game state. While disabled, the
	 * press is still consumed.
	 */
	public void setBackButtonEnabled(boolean state) {
		backButtonEnabled = state; 
	}

	/**
	 * Pairs the i-th sent and received ping timestamps for i from 1 to the smaller count, then
	 * reports the average, maximum and minimum differences as one Ping Data event. Example: 3 sent
	 * and 2 received gives numPings 2. Round trips of 40 and 60 then give min 40, max 60 and
	 * average 100 / 2 = 50.
	 */
	private void calcPingData() {
		MessageClassFactory messageClassFactory = MessageClassFactory.GetSharedInstance();
		int pingsSent = messageClassFactory.getPingSentSize();
		int pingsReceived = messageClassFactory.getPingReceivedSize();
		
		int numPings = Math.min(pingsSent, pingsReceived);
		// 6 * 100000 = 600000 is the starting minimum, which any paired round trip shorter than
		// that lowers.
		long minPingTime = 6 * 100000; // Assume no ping takes longer than 600 seconds
		long maxPingTime = 0;
		long totalPingTime = 0;
		for (int i = 1; i <= numPings; ++i) {
			if (pingsReceived >= i && pingsSent >= i) { // square up the data
				long elapsedTime = messageClassFactory.getPingReceived(i) - messageClassFactory.getPingSent(i);
				minPingTime = Math.min(minPingTime, elapsedTime);
				maxPingTime = Math.max(maxPingTime, elapsedTime);
				totalPingTime = totalPingTime + elapsedTime;
			}
		}
		
		long averagePingTime = 0;
		if (numPings > 0) {
			averagePingTime = totalPingTime / numPings;
		}
		else {
			// With no pairs nothing lowered the minimum, so it is reported as 0 instead of 600000.
			// The average stays 0, which also avoids dividing by zero.
			minPingTime = 0;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Average Ping Time (Milliseconds)", Long.toString(averagePingTime));
		params.put("Maximum Ping Time (Milliseconds)", Long.toString(maxPingTime));
		params.put("Minimum Ping Time (Milliseconds)", Long.toString(minPingTime));

		FlurryAgent.onEvent("Ping Data", params);
	}
	
	enum eShortsState {
		kNotActive,
		kIntro,

		kQuestion0,
		kReveal0,

		kQuestion1,
		kReveal1,

		kQuestion2,
		kReveal2,

		kOutro,

		kMax
	};
	/**
	 * Sets the enter and exit animations the flipper uses on its next view change. Crossfade fades
	 * the new view in while the old one snaps away. Each slide case moves both views in the same
	 * direction.
	 */
	public void setTransitionAnims(ViewFlipper vf, eStateTransition stateTransition) {
		switch (stateTransition) {
			case kStateTransitionCrossFade:
				vf.setInAnimation(getApplicationContext(), R.anim.fade_in);
				vf.setOutAnimation(getApplicationContext(), R.anim.snap);
				break;
			case kStateTransitionSlideInFromRight:
				vf.setInAnimation(getApplicationContext(), R.anim.slide_in_from_right);
				vf.setOutAnimation(getApplicationContext(), R.anim.slide_out_to_left);
				break;
			case kStateTransitionSlideInFromLeft:
				vf.setInAnimation(getApplicationContext(), R.anim.slide_in_from_left);
				vf.setOutAnimation(getApplicationContext(), R.anim.slide_out_to_right);
				break;
			default:
				vf.setInAnimation(getApplicationContext(), R.anim.snap);
				vf.setOutAnimation(getApplicationContext(), R.anim.snap);
				break;
		}

	}
}
