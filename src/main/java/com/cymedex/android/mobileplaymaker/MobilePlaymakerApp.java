/*
 * Holds process-wide app state in an Application subclass that stores itself in a static field
 * during onCreate, so any code can reach it through getSharedApplication. onCreate loads the sound
 * effects and the vibrator, and reads the raw "gamemap" plist into a map; the selected game key
 * later picks one dictionary out of that map. Sound, vibration and intro flags are read and
 * written through UserDefaults under the keys declared here. Location, login, shutdown and
 * wake-lock state live in fields guarded by the instance lock. Browser launches set the pause flag
 * before starting a view intent.
 */
package com.cymedex.android.mobileplaymaker;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class MobilePlaymakerApp extends Application 
{
    /**
     * Also names the wake lock created in acquireWakelock.
     */
    public static final  String TAG = "MobilePlaymakerApp";

    // Keys used for values stored in the user defaults.
    public static final String kUserDefaultsKey_CymedexDisplayName  = "CymedexDisplayName";
    public static final String kUserDefaultsKey_CymedexUsername     = "CymedexUsername";
    public static final String kUserDefaultsKey_CymedexPassword     = "CymedexPassword";
    public static final String kUserDefaultsKey_CymedexPlayerId     = "CymedexPlayerId";
    public static final String kUserDefaultsKey_CymedexPlayerPIN    = "CymedexPlayerPIN";
    public static final String kUserDefaultsKey_CymedexAvatarCRC    = "CymedexAvatarCRC";  
    public static final String kUserDefaultsKey_VibrateEnabled       = "VibrateEnabled";
    public static final String kUserDefaultsKey_SoundEnabled         = "SoundEnabled";
    public static final String kUserDefaultsKey_InitialWarningDisplayed = "InitialWarningDisplayed";
    public static final String kUserDefaultsKey_SelectedSiteDict     = "SelectedSiteDict";
    // Exit State.
    public static final String kUserDefaultsKey_ExitState            = "ExitState";
    public static final String kUserDefaultsKey_ExitTime             = "ExitTime";
    public static final String kUserDefaultsKey_CymedexBirthdate    = "CymedexBirthdate";
    public static final String kUserDefaultsKey_SelectedGameKey      = "SelectedGameKey";
    public static final String kUserDefaultsKey_IntroHasBeenViewed   = "IntroHasBeenViewed" ;
    
    public static final String kUserDefaultsKey_SelectedGameChannel  = "SelectedGameChannel";
    
    public static final String kUserDefaultsKey_SmartFoxRoomJoined   = "SmartFoxRoomJoined";
	
	
	/**
	 * Indexes into curLocation: setCurLocation writes longitude to slot 0 and latitude to slot 1.
	 */
	public static final int LONGITUDE = 0;
	public static final int LATITUDE  = 1;
    
	/**
	 * Starts at -1 and keeps that value until setCurSiteIdx stores an index.
	 */
	private int currentSite = -1;
	private double[] curLocation = new double[2];
    private boolean gpsLockoutEnabled = true;
    /**
     * Both lockout distances start at 500 and change only through their setters; getGPSLockoutDist
     * reports the site distance.
     */
    private double gpsLockoutGameDist = 500;
    private double gpsLockoutSiteDist = 500;
    private boolean gpsHoldemAlertHasBeenShown = false;
    
    private boolean loggedIn = false;
    
    private MediaPlayer player;
    private SoundFX soundFX;
    
    private String selectedGameKey = "";
    
    private PowerManager powerManager;
	private String phoneModel = "";
	private Vibrator myVibrator = null;
    /**
     * Null whenever no lock is held; acquireWakelock and releaseWakelock both use that null as the
     * held test.
     */
    private PowerManager.WakeLock wakeLock = null;
    private boolean shouldPause = false;
    // Set when the app has been torn down.
    private boolean appIsShutdown = false;
    // Map of game dictionaries that have been read from a plist on bootup.
    private HashMap<String, Object> gameMap;
    
    /**
     * Assigned in onCreate, so getSharedApplication returns null until the framework has created
     * the application.
     */
    private static MobilePlaymakerApp inst;
	public static MobilePlaymakerApp getSharedApplication() { return inst;}
    
    private DisplayMetrics displayMetrics = null;
    
    /**
	 *  Returns if we are in Debug mode. This is controlled by the DEBUG_MODE flag located in Globs.
	 */
	public boolean inDebugMode()
	{
		return Globs.DEBUG_MODE;
	}
	
	/** 
	 *  Returns if we are a 'staging' app build. This is controlled by the Environment variable found in Globs.
	 */
	public boolean isStagingBuild()
	{
		return (Globs.ENVIRONMENT == 1);
	}
	
	/**
	 *  Returns if we are in a production build.
	 */
	public boolean isProductionBuild()
	{
		return (Globs.ENVIRONMENT == 2);
	}
	/**
	 * Returns if we are an 'int' app build. This is controlled by the environment variable found in Globs.
	 */
	public boolean isIntBuild(){
		return (Globs.ENVIRONMENT == 4);
	}
	
	/**
	 * Returns if we are a 'dev' app build. This is set by Globs.
	 */
	public boolean isDevBuild(){
		return (Globs.ENVIRONMENT == 3);
	}
	
	/**
	 *  Returns the current environment.
	 */
	public String getEnvironmentString()
	{
		// Maps Globs.ENVIRONMENT to a short label: 1 gives STG, 3 DEV, 4 INT and 2 an empty label,
		// and any other value keeps Unknown. For example, ENVIRONMENT 3 returns DEV.
		String environString = "Unknown";
 		switch (Globs.ENVIRONMENT)
		{
		case 2:
			environString = "";
			break;
 		case 1:
			environString = "STG";
			break;
		case 4:
			environString = "INT";
			break;
		case 3:
			environString = "DEV";
			break;
 		}
 		
 		return environString;		
	}
	
	/**
	 *  Returns the current site index.
	 */
	public int getCurSiteIdx() 
	{
		return currentSite;
	}
	
	/**
	 *  This routine will update the current site index.
	 */
	public void setCurSiteIdx(int idx)
	{
		currentSite = idx; 
	}
	
	public boolean gpsLockoutEnabled()
	{
		return gpsLockoutEnabled;
	}
	
	public void setGPSLockoutGameDist(double dist)
	{
		gpsLockoutGameDist = dist;
	}
	
	public double gpsLockoutGameDist()
	{
		return gpsLockoutGameDist;
	}

	
	public void setGPSLockoutSiteDist(double dist)
	{
		gpsLockoutSiteDist = dist;
	}
	
	public double gpsLockoutSiteDist()
	{
		return gpsLockoutSiteDist;
	}
	
	synchronized public void acquireWakelock()
	{
		// The null check keeps a single lock: a second call while one is held neither creates nor
		// acquires another, so one releaseWakelock undoes any number of acquires.
		if (wakeLock == null)
		{
			powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen and keyboard lit as well as the CPU running.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
		
	}

	synchronized public void releaseWakelock()
	{
		
		if (wakeLock != null)
		{
			wakeLock.release();
			// Clearing the field lets the next acquireWakelock build and acquire a fresh lock.
			wakeLock = null;
		}
	}
	
	synchronized public boolean appIsShutdown()
	{
		return appIsShutdown;
	}
	
	synchronized public void setAppIsShutdown(boolean isShutdown)
	{
		appIsShutdown = isShutdown;
	}
	
	synchronized public boolean gpsHoldemAlertHasBeenShown()
	{
		return gpsHoldemAlertHasBeenShown;
	}
	
	synchronized public void setGpsHoldemAlertHasBeenShown(boolean hasBeenShown)
	{
		gpsHoldemAlertHasBeenShown = hasBeenShown;
	}
	
	synchronized public void setCurLocation(double longitude, double latitude)
	{
		this.curLocation[LONGITUDE] = longitude;
		this.curLocation[LATITUDE] = latitude;
		
	}
	
	synchronized public double[] getCurLocation()
	{
		// Returns the field itself, not a copy; index it with LONGITUDE and LATITUDE.
		return curLocation;
	}
	
	public SoundFX getSoundFX()
	{
		return soundFX;
	}
	
	public MediaPlayer getMediaPlayer()
	{
		return player;
	}
	
	public void setMediaPlayer(MediaPlayer mp)
	{
		this.player = mp;
	}	

    synchronized public void setLoggedIn(boolean loggedIn)
    {
    	this.loggedIn = loggedIn;
    }
    
    synchronized public boolean getLoggedIn()
    {
    	return loggedIn;
    }
    
    public String getModel()
    {
    	return phoneModel;
    }
   
    public boolean shouldPause()
    {
    	return shouldPause;
    }
    
    public void setShouldPause(boolean pause)
    {
    	shouldPause = pause;
    }
    
    public void setIntroHasBeenViewed(boolean state)
    {
    	UserDefaults.getSharedUserDefaults().setBool(kUserDefaultsKey_IntroHasBeenViewed, state);
    }
    
    public boolean getIntroHasBeenViewed()
    {
    	return UserDefaults.getSharedUserDefaults().getBool(kUserDefaultsKey_IntroHasBeenViewed);
    }
    
    public void setSoundEnabled(boolean enabled)
    {
    	UserDefaults.getSharedUserDefaults().setBool(kUserDefaultsKey_SoundEnabled, enabled);
    }
    
    public boolean getSoundEnabled()
    {
    	// Defaults to true when the key was never stored, so sound and vibration start out enabled
    	// on a first run.
    	return UserDefaults.getSharedUserDefaults().getBool(kUserDefaultsKey_SoundEnabled, true);
    }
    
    public void setVibrationEnabled(boolean enabled)
    {
    	UserDefaults.getSharedUserDefaults().setBool(kUserDefaultsKey_VibrateEnabled, enabled);
    }
    
    public boolean getVibrationEnabled()
    {
    	return UserDefaults.getSharedUserDefaults().getBool(kUserDefaultsKey_VibrateEnabled, true);
    }
    
    public void uiClick()
    {
    	// soundFX is assigned in onCreate, so this and gameBeep depend on the application having
    	// been created.
    	if (this.getSoundEnabled())
    		this.getSoundFX().playSound(SoundFX.SOUND_POP5C);
    }
    
    public void uiVibrate()
    {
    	// myVibrator is null until onCreate fetches the service, hence the check; 300 is the
    	// vibration length in milliseconds.
    	if (this.getVibrationEnabled() && myVibrator != null)
    		myVibrator.vibrate(300);
    }
    
    public void gameBeep()
    {
    	if (this.getSoundEnabled())
    		this.getSoundFX().playSound(SoundFX.SOUND_CONGRATS_DOUBLE);
    }
    
    public HashMap<String, Object> getGameMap()
    {
    	return gameMap;
    }
    
    /**
     *  Returns the GPS Lockout Distance.
     */
    public float getGPSLockoutDist()
    {
    	// Narrows the site distance to float, so the default gives 500.0f; the game distance is
    	// not consulted here.
    	return (float)gpsLockoutSiteDist;
    }

	@Override
	public final void onCreate()
	{
		super.onCreate();
		// Set first so that anything the rest of onCreate calls can already use
		// getSharedApplication.
		inst = this;
		
		// Prefer IPv4 addresses over IPv6.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		
		
		BTLog.i(false, TAG, "debugMode = " + this.inDebugMode());
		
		// Only a model name containing myTouch changes phoneModel; every other device keeps the
		// initial empty string that getModel returns.
		if (Build.MODEL.contains("myTouch"))
			phoneModel = "myTouch";
		
		
		soundFX = SoundFX.GetSharedInstance();
		// Sounds are loaded once here and shared by uiClick and gameBeep.
		soundFX.initSounds(getApplicationContext());
		
		myVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		
		// Read in the game map plist
		Resources res = this.getResources();
		
		// Looks the raw resource up by name at runtime. getIdentifier returns 0 when no resource
		// named gamemap exists, and openRawResource then throws, which aborts startup.
		int resId = res.getIdentifier("gamemap","raw",this.getPackageName());		
		
		// The plist root must be a dictionary for this cast; getSelectedGameMap later indexes it
		// by selectedGameKey.
		gameMap = (HashMap<String, Object>)Plist.readPlist(res.openRawResource(resId));
	}

	@Override
	public final void onTerminate()
	{
		super.onTerminate();
		// Releases the sounds loaded in onCreate; the framework calls onTerminate only in emulated
		// processes, not on production devices.
		soundFX.destroy();
	}
	
	@Override
	public final void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public String getSelectedGameKey()
	{
		return selectedGameKey;
	}

	public void setSelectedGameKey(String key)
	{
		selectedGameKey = key;
	}

	public HashMap<String, Object> getSelectedGameMap()
	{
		// Returns null when gameMap has no entry for selectedGameKey; an entry that exists must
		// itself be a dictionary for the cast.
		return (HashMap<String, Object>)gameMap.get(selectedGameKey);
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return displayMetrics;
	}

	public void setDisplayMetrics(DisplayMetrics dm)
	{
		displayMetrics = dm;
	}
	
    public void showToastMessage(String msg, int duration)
    {
        // Show toast message
        Context context = getApplicationContext();
        
        // The duration is passed straight to Toast, so callers are expected to pass
        // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

	public void launchExternalBrowserWithUrl(String urlStr)
	{
		Log.v(TAG, String.format("urlStr = %s", urlStr));
 		
		// Flag that the app should pause while the browser is shown.
		getSharedApplication().setShouldPause(true);
		
		Uri uri = Uri.parse(urlStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required because startActivity is called on the application context rather
		// than on an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Methods for launching the "mobile hooks" page.
	///////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("DefaultLocale")
	private void launchExternalBrowserWithPlayerProfile(String pId)
	{
		// Current time in whole seconds, truncated to int and written as decimal digits.
		String ts = String.format("%d", (int)Util.secondsSince1970UTC());
		String secret = "YOUR_MOBILE_SECRET";
		// The hash input is player id, timestamp and secret joined with no separators; for player
		// id 7 and timestamp 1000 it begins with 71000.
		String all = String.format("%s%s%s", pId, ts, secret);
		String hash = Util.md5(all);
		String urlStr = URLManager.getURL("PlayerProfileURL");
		// The template from URLManager is filled with player id, timestamp and hash in that order,
		// so its placeholders must follow the same order.
		urlStr = String.format(urlStr, pId, ts, hash);
		
		Log.v(TAG, String.format("urlStr = %s", urlStr));
		
		launchExternalBrowserWithUrl(urlStr);
		
		// Flurry
		FlurryAgent.onEvent("Accessed Mobile Hooks");
	}
	
	/**
	 *  This method will get the external browser to open and point to the Mobile Hooks.
	 */
	public void launchExternalBrowserWithPlayerProfile()
	{
		// Passes the player id stored under the CymedexPlayerId key through unchanged.
		String pId = UserDefaults.getSharedUserDefaults().getStringData(MobilePlaymakerApp.kUserDefaultsKey_CymedexPlayerId);
		launchExternalBrowserWithPlayerProfile(pId);
	}
	
	/**
	 *  Launch the 'Mobile Hooks' page, but with a playerId of '0'.
	 */
	public void launchExternalBrowserMobileHome()
	{
		launchExternalBrowserWithPlayerProfile("0");
	}
}
