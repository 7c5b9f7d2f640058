package com.cymedex.android.mobileplaymaker.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.cymedex.android.mobileplaymaker.BTLog;

/**
 * Started service that picks a location provider and broadcasts "LocationService_UpdateLocation"
 * with "lat" and "lon" extras. It broadcasts on the first fix, when forced, or after a move of 100
 * m or more.
 */
public class LocationService extends Service {
	
	private static final String TAG = "LocationService";
	
	private String bestProvider;
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	private Location oldLoc = null;
	/**
	 * Static, so it stays false across later instances of this service in the same process. After
	 * the first broadcast, only "force" bypasses the distance check.
	 */
	private static boolean firstTime = true;
	private int force = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Criteria for best provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);

		// Get the best location provider satisfying our criteria
		bestProvider = locationManager.getBestProvider(criteria, true);

		// No enabled provider matched the criteria. Receivers treat this broadcast as denied
		// access, and onStart then does nothing.
		if (bestProvider == null) {
			Intent intent = new Intent("LocationService_ErrorUserDeniedAccess");
			sendBroadcast(intent);
		}

		locationListener = new MyLocationListener();

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (bestProvider == null) {
			super.onStart(intent, startId);
			return;
		}

		BTLog.i(false, TAG, "onStart");
		
		// A nonzero "force" makes the next fix broadcast regardless of distance. updateLocation
		// resets it to 0 after broadcasting.
		force = (intent != null) ? intent.getIntExtra("force", 0) : 0;

		// The "loc" extra is {longitude, latitude}. When present, live updates stop and this fixed
		// position is used instead.
		double[] spoofLocation = (intent != null) ? intent.getDoubleArrayExtra("loc") : null;
		Location loc;
		if (spoofLocation == null) {
			// Register the listener with the Location Manager to receive
			// location updates
			locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);

			// Initialize the location fields
			loc = locationManager.getLastKnownLocation(bestProvider);

		} else {
			loc = new Location(bestProvider);
			loc.setLatitude(spoofLocation[1]);
			loc.setLongitude(spoofLocation[0]);
			locationManager.removeUpdates(locationListener);
		}

		// Compared with the last broadcast location, so a move of 100 m or more since then is broadcast.
		updateLocation(loc);

		super.onStart(intent, startId);

	}

	@Override
	public void onDestroy() {
		BTLog.i(false, TAG, "onDestroy");

		locationManager.removeUpdates(locationListener);

		super.onDestroy();
	}

	private void updateLocation(Location loc) {
		// A null fix, such as no last known location, is ignored.
		if (loc != null) {

			// If it's our first time - we don't care how far we've traveled.
			// If force - we been ask to force a "first time"
			// If oldLoc is null - there is nothing to compare against
			if (!firstTime && force == 0 && oldLoc != null && oldLoc.distanceTo(loc) < 100) {
				// distanceTo is in meters, so moves under 100 m are not broadcast.
				return;
			}

			force = 0;

			BTLog.i(true, TAG, "Lat: " + loc.getLatitude() + " - Lon: " + loc.getLongitude());

			firstTime = false;

			oldLoc = loc;

			Intent intent = new Intent("LocationService_UpdateLocation");
			intent.putExtra("lat", loc.getLatitude());
			intent.putExtra("lon", loc.getLongitude());
			sendBroadcast(intent);
		}
	}

	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			updateLocation(loc);
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
