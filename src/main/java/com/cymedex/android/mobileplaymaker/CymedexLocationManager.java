package com.cymedex.android.mobileplaymaker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Location source of the app. Posts NotificationCenter "LocationService_UpdateLocation" with the
 * android.location.Location on the first fix, on the next fix after requestSingleUpdate(), and
 * when the position has moved 100 m or more since the last posted fix.
 * Posts "LocationService_ErrorUserDeniedAccess" when checkIfLocationProvidersEnabled() finds no
 * enabled provider, and whenever the location permission is missing.
 * Call it on the main thread; the location callbacks also run there.
 */
public class CymedexLocationManager
{
	private static final String TAG = "CymedexLocationManager";

	private static final String kNotification_UpdateLocation = "LocationService_UpdateLocation";
	private static final String kNotification_ErrorUserDeniedAccess = "LocationService_ErrorUserDeniedAccess";

	private static final long MIN_UPDATE_TIME_MS = 2000;
	private static final float MIN_UPDATE_DISTANCE_M = 10;
	// a fix is posted only if it is this far (meters) from the last posted one, unless forced
	private static final float MIN_POST_DISTANCE_M = 100;

	private static final CymedexLocationManager inst = new CymedexLocationManager();

	// the system manager the state below belongs to
	private LocationManager locationManager = null;
	private boolean started = false;
	private boolean forceNextUpdate = false;
	private Location lastPostedLocation = null;

	private final LocationListener updatesListener = new UpdateListener();
	private final LocationListener singleUpdateListener = new UpdateListener();

	private CymedexLocationManager()
	{
	}

	public static CymedexLocationManager sharedManager()
	{
		return inst;
	}

	// start continuous updates from every enabled provider (no-op if already started)
	public void start()
	{
		LocationManager lm = getLocationManager();
		if (lm == null || started)
		{
			return;
		}
		List<String> providers = getEnabledProviders(lm);
		if (providers.isEmpty())
		{
			BTLog.i(false, TAG, "start: no location provider enabled");
			return;
		}
		try
		{
			for (String provider : providers)
			{
				lm.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, updatesListener, Looper.getMainLooper());
			}
			started = true;
			BTLog.i(false, TAG, "started with providers " + providers);
			updateLocation(getLastKnownBestLocation(lm));
		}
		catch (SecurityException ex)
		{
			lm.removeUpdates(updatesListener);
			onAccessDenied(ex);
		}
	}

	// stop all updates, including a pending single update
	public void stop()
	{
		LocationManager lm = getLocationManager();
		if (lm == null)
		{
			return;
		}
		lm.removeUpdates(updatesListener);
		lm.removeUpdates(singleUpdateListener);
		if (started)
		{
			BTLog.i(false, TAG, "stopped");
		}
		started = false;
	}

	// post the current position: the last known fix at once if there is one, else the next fix;
	// also asks every enabled provider for one fresh fix (posted if it moved far enough)
	public void requestSingleUpdate()
	{
		LocationManager lm = getLocationManager();
		if (lm == null)
		{
			return;
		}
		forceNextUpdate = true;
		try
		{
			updateLocation(getLastKnownBestLocation(lm));
			for (String provider : getEnabledProviders(lm))
			{
				lm.requestSingleUpdate(provider, singleUpdateListener, Looper.getMainLooper());
			}
		}
		catch (SecurityException ex)
		{
			lm.removeUpdates(singleUpdateListener);
			onAccessDenied(ex);
		}
	}

	// true if at least one location provider is enabled; otherwise posts the denied notification
	public boolean checkIfLocationProvidersEnabled()
	{
		LocationManager lm = getLocationManager();
		boolean enabled = lm != null && !getEnabledProviders(lm).isEmpty();
		if (!enabled)
		{
			BTLog.i(false, TAG, "no location provider enabled");
			NotificationCenter.getDefaultCenter().postNotification(kNotification_ErrorUserDeniedAccess, null);
		}
		return enabled;
	}

	// the newest last known fix of the enabled providers, or null if there is none
	public Location getLastKnownBestLocation()
	{
		LocationManager lm = getLocationManager();
		if (lm == null)
		{
			return null;
		}
		try
		{
			return getLastKnownBestLocation(lm);
		}
		catch (SecurityException ex)
		{
			onAccessDenied(ex);
			return null;
		}
	}

	private Location getLastKnownBestLocation(LocationManager lm)
	{
		Location best = null;
		for (String provider : lm.getProviders(true))
		{
			Location loc = lm.getLastKnownLocation(provider);
			if (loc == null)
			{
				continue;
			}
			if (best == null || loc.getTime() > best.getTime()
					|| (loc.getTime() == best.getTime() && loc.hasAccuracy() && (!best.hasAccuracy() || loc.getAccuracy() < best.getAccuracy())))
			{
				best = loc;
			}
		}
		return best;
	}

	// the enabled providers that give fixes of their own (the passive provider does not)
	private List<String> getEnabledProviders(LocationManager lm)
	{
		List<String> providers = new ArrayList<String>();
		for (String provider : lm.getProviders(true))
		{
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
			{
				providers.add(provider);
			}
		}
		return providers;
	}

	private LocationManager getLocationManager()
	{
		MobilePlaymakerApp app = MobilePlaymakerApp.getSharedApplication();
		LocationManager lm = (app == null) ? null : (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		if (lm != locationManager)
		{
			// a new application instance: nothing is registered with this manager yet
			locationManager = lm;
			started = false;
			forceNextUpdate = false;
			lastPostedLocation = null;
		}
		return lm;
	}

	private void updateLocation(Location loc)
	{
		// a null fix, such as no last known location, is ignored
		if (loc == null)
		{
			return;
		}
		if (!forceNextUpdate && lastPostedLocation != null && lastPostedLocation.distanceTo(loc) < MIN_POST_DISTANCE_M)
		{
			return;
		}
		forceNextUpdate = false;
		lastPostedLocation = loc;
		BTLog.i(true, TAG, "Lat: " + loc.getLatitude() + " - Lon: " + loc.getLongitude());
		NotificationCenter.getDefaultCenter().postNotification(kNotification_UpdateLocation, loc);
	}

	private void onAccessDenied(SecurityException ex)
	{
		BTLog.e(false, TAG, "location access denied: " + ex.getMessage());
		started = false;
		NotificationCenter.getDefaultCenter().postNotification(kNotification_ErrorUserDeniedAccess, null);
	}

	private class UpdateListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			updateLocation(loc);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	}
}
