/*
 * Starts location tracking, turns each location broadcast into an HTTP request for a list of game
 * sites near that point, and publishes the parsed list. onStart fixes the requested range and
 * starts LocationService. The two receivers registered in onCreate relay that service's broadcasts
 * into NotificationCenter. Each new location launches a SiteSelectTask, which fetches in the
 * background and then, on the main thread, stores the list, location and lockout distances in the
 * app singleton and posts either the list or an error map. The from, to, numParcels, latitude and
 * longitude fields are shared between the lifecycle methods, the receivers and the task.
 */
package com.cymedex.android.mobileplaymaker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;

import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.GameSite;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.SiteListParser;
import com.cymedex.android.mobileplaymaker.URLManager;
import com.cymedex.android.mobileplaymaker.Utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class SiteListService extends Service {

	private static final String TAG = "SiteListService";

	private LocationReceiver receiver;
	private ServiceDeniedReceiver serviceDenied;
	private GameSite[] siteList;
	/**
	 * Kept as strings because they are only used as segments of the request URL.
	 */
	private String from;
	private String to;
	/**
	 * Inclusive count of the requested range; the parser is built with it.
	 */
	private int numParcels;
	/**
	 * Last broadcast coordinates; 0.0 until the first location arrives.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Only the latest task is held, so onDestroy can cancel at most that one.
	 */
	private AsyncTask<Double, Void, String> siteSelectTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		receiver = new LocationReceiver();

		serviceDenied = new ServiceDeniedReceiver();

		// Registered once here, as onDestroy unregisters them once; onStart runs on every start.
		IntentFilter filter = new IntentFilter("LocationService_UpdateLocation");
		registerReceiver(receiver, filter);

		IntentFilter deniedFilter = new IntentFilter("LocationService_ErrorUserDeniedAccess");
		registerReceiver(serviceDenied, deniedFilter);

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Missing extras or a null intent give the range 1 to 5 with no force.
		int fromInt = (intent != null) ? intent.getIntExtra("from", 1) : 1;

		int toInt = (intent != null) ? intent.getIntExtra("to", 5) : 5;

		int force = (intent != null) ? intent.getIntExtra("force", 0) : 0;

		from = Integer.toString(fromInt);
		to = Integer.toString(toInt);

		// Inclusive count, e.g. from 1 to 5 gives 5; to must be at least from - 1, or the array
		// size below is negative.
		numParcels = toInt - fromInt + 1;

		// Empty placeholders, replaced wholesale by the parser's result.
		siteList = new GameSite[numParcels];

		for (int i = 0; i < numParcels; i++) {
			siteList[i] = new GameSite();
		}

		// Forwarding force lets LocationService broadcast even when the device has not moved 100
		// m.
		Intent i = new Intent(this, LocationService.class);
		i.putExtra("force", force);
		startService(i);

		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		unregisterReceiver(serviceDenied);
		
		//Is the AsyncTask running?  Stop it.
		if(siteSelectTask != null && siteSelectTask.getStatus() == AsyncTask.Status.RUNNING) {
			siteSelectTask.cancel(true);
			siteSelectTask = null;
		}

		// Stopping LocationService removes its location updates, so no further broadcasts reach
		// this service.
		stopService(new Intent(this, LocationService.class));

		super.onDestroy();
	}

	public class ServiceDeniedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationCenter.getDefaultCenter().postNotification("LocationService_ErrorUserDeniedAccess", null);
		}
	}

	public class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BTLog.i(true, TAG, "Got new location");
			// A missing extra reads as 0.
			latitude = intent.getDoubleExtra("lat", 0);
			longitude = intent.getDoubleExtra("lon", 0);

			onNewLocation(latitude, longitude);
		}
	}

	public void onNewLocation(double lat, double lon) {
		// Null provider: the Location only carries coordinates for observers.
		Location newLoc = new Location((String) null);
		newLoc.setLatitude(lat);
		newLoc.setLongitude(lon);
		NotificationCenter.getDefaultCenter().postNotification("LocationService_UpdateLocation", newLoc);
		
		// A new task starts for every location, and the field is overwritten even if an earlier
		// task is still running.
		siteSelectTask = new SiteSelectTask().execute(lat, lon);
	}

	private class SiteSelectTask extends AsyncTask<Double, Void, String> {

		@Override
		public String doInBackground(Double... params) {
			String stream = null;
			String url = URLManager.getURL("SiteServicesURL");

			String lat = params[0].toString();
			String lon = params[1].toString();
			// With lat 12.5, lon -3.25 and the default range this appends "/12.5/-3.25/1/5/v1.0"
			// to the base URL.
			url = url + "/" + lat + "/" + lon + "/" + from + "/" + to + "/v1.0";

			try {
				URL known_url = new URL(url);

				URLConnection conn = known_url.openConnection();

				HttpURLConnection httpConn = (HttpURLConnection) conn;

				// Any status other than 200 leaves stream null, which onPostExecute reports as an
				// error.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = httpConn.getInputStream();
					stream = Util.streamToString(in);
				}
			} catch (MalformedURLException e) {
				BTLog.e(false, TAG, e.getMessage());
			} catch (IOException e) {
				BTLog.e(false, TAG, e.getMessage());
			}
			return stream;
		}

		@Override
		public void onPostExecute(String stream) {
			// Runs on the main thread; a failed fetch and an unparsable body both post the same
			// error notification.
			if (stream != null) {
				SiteListParser parser = new SiteListParser(numParcels);

				siteList = parser.parse(stream);
				
				if (siteList != null) {
					MobilePlaymakerApp appDelegate = MobilePlaymakerApp.getSharedApplication();
					
					BTLog.i(true, TAG, "Updating site list!");
					
					appDelegate.setSiteList(siteList);
					// setCurLocation takes longitude first.
					appDelegate.setCurLocation(longitude, latitude);
					appDelegate.setGPSLockoutGameDist(parser.getlockoutGameDist());
					appDelegate.setGPSLockoutSiteDist(parser.getlockoutSiteDist());
					
					// SmartfoxLoginService observes this and builds its room filter from the
					// array.
					NotificationCenter.getDefaultCenter().postNotification("SiteListService_ReceivedList", siteList);
				}
				else {
					BTLog.i(true, TAG, "Site list is null!");
					
					BTLog.i(true, TAG, "Stream = " + stream);
					
					HashMap<String, String> errorMap = new HashMap<String, String>();
					errorMap.put("error", "The Cymedex site location service is not responding.");
					NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
				}
			}
			else {
				HashMap<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("error", "The Cymedex site location service is not responding.");
				NotificationCenter.getDefaultCenter().postNotification("kSiteListService_Error", errorMap);
			}
		}
	}
}
