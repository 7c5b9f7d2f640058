/*
 * Drives the site selection screen. begin() starts location updates, resets the desired connection
 * to NOT_CONNECTED, registers two connection listeners and enters the site list micro state; end()
 * undoes these steps. Choosing a room goes through setRoomToJoin, which arms a timeout and asks
 * the shared connection manager to log in to that room. The attempt then resolves in one of three
 * ways: the state change listener switches to SelectGame once logged in, the room-does-not-exist
 * listener shows an alert, or the timeout runnable shows one. The last two return to the site
 * list. The connectionAttemptHalted flag, written by these paths and read by the state change
 * listener, stops a late login from advancing after a failure.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.SiteInfo;
import com.cymedex.android.mobileplaymaker.SiteListManager;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.SiteConnectionState;
import com.cymedex.uilib.BTUILib;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GameState_SelectSite extends GameState 
{
	/**
	 * Delay in milliseconds passed to postDelayed, so a connection attempt gets 10 seconds before
	 * the timeout alert appears.
	 */
	private static final long CONNECT_TO_ROOM_TIMEOUT = 10000;
	private static final String TAG = "GameState_SelectSite";
		
	private String roomToJoinName = "";
	/**
	 * Keyed by micro state class. It is rebuilt in begin() and onResume() and set to null in
	 * end(); changeToMicroStateOfClassKey treats null as "this state is no longer active".
	 */
	private HashMap<Class<?>, GameState_SelectSiteMicroStateBase> microStateMap = null;
    private GameState_SelectSiteMicroStateBase currentMicroState = null;
    private AlertDialog roomNotAvailableAlertDialog = null;
    private AlertDialog connectionTimeoutDialog = null;
    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * this state; it carries only the connection timeout runnable.
     */
    private Handler handler = new Handler();
    /**
     * Set true by the timeout and the missing-room paths, and reset to false at the start of each
     * attempt in setRoomToJoin; while true, the state change listener will not advance to
     * SelectGame.
     */
    private boolean connectionAttemptHalted;
	
	GameState_SelectSite(MobilePlaymaker activity)
	{
		super(activity);
	}
	
	@Override
	public void loadViews() 
	{
		// Background frame.
        ViewGroup bgLayout = getRootViewGroup( R.layout.backgroundpm_android ); 
        // SelectSite frame.
        ViewGroup ssLayout = getRootViewGroup( R.layout.locationfinder_android );     
        
        // The background is stretched to fill (FIT_XY), while the foreground keeps its aspect
        // ratio (ASPECT_FIT), both scaled against the same reference size.
        BTUILib.scaleLayout(parentActivity.getWindow(), bgLayout, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
        BTUILib.scaleLayout(parentActivity.getWindow(), ssLayout, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
        
        backgroundView = bgLayout;
        backgroundAlpha = 0.5F;    
        forgroundView = ssLayout;
		super.loadViews();
	}
	
	@Override
	public void begin()
	{       
		CymedexLocationManager bzLocMgr = CymedexLocationManager.sharedManager();
        bzLocMgr.start();
        
        BTSiteConnectionManager bzConnMgr = BTSiteConnectionManager.sharedManager();
        // The screen starts disconnected; a login is requested only after a room is chosen in
        // setRoomToJoin.
        bzConnMgr.setDesiredConnectionState(SiteConnectionState.NOT_CONNECTED);
        // Both listeners are removed in end(); if they were left on the shared manager, it would
        // keep calling into this state after it is gone.
        bzConnMgr.addStateChangeListener(stateChangeListener);
        bzConnMgr.addRoomDoesNotExistListener(roomDoesNotExistListener);
        
		super.setupGenericButtons(View.VISIBLE, View.VISIBLE);
		
		// Check if location providers are enabled.
		bzLocMgr.checkIfLocationProvidersEnabled();
        
		roomToJoinName = "";
		
		// A fresh map on every begin. Only the site list micro state is registered, so any other
		// class key passed to changeToMicroStateOfClassKey just ends the current micro state.
		microStateMap = new HashMap<Class<?>, GameState_SelectSiteMicroStateBase>();
	    
		microStateMap.put(GameState_SelectSiteMicroStateSiteList.class, new GameState_SelectSiteMicroStateSiteList(parentActivity, this));
		changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
		super.begin();
	}

	@Override
	public void end()
	{
		// Cancel a pending timeout so its alert cannot appear after this state has ended.
		handler.removeCallbacks(onConnectingToSiteTimeoutRunnable);
		// Null has no entry in the map, so this ends the current micro state without beginning
		// another. The loop below then ends every registered micro state, including that one.
		changeToMicroStateOfClassKey(null);
		
		Set<Class<?>> keySet = microStateMap.keySet();
	    Iterator<Class<?>> iter = keySet.iterator();
	    while (iter.hasNext())
	    {
	    	Class<?> key = iter.next();
	    	GameState_SelectSiteMicroStateBase microState = microStateMap.get(key);
	        if (microState != null)
	        {
	        	microState.end();
	        }
	    }
	    // With the map null, later changeToMicroStateOfClassKey calls, for example from a
	    // still-open dialog button, only log instead of beginning a micro state.
	    microStateMap = null;
	    
	    BTSiteConnectionManager bzConnMgr = BTSiteConnectionManager.sharedManager();
	    bzConnMgr.removeStateChangeListener(stateChangeListener);
	    bzConnMgr.removeRoomDoesNotExistListener(roomDoesNotExistListener);
	    super.end();
	    this.backgroundView = this.forgroundView = null;
	}
	
	/**
	 * Rebuilds the map and re-enters the site list, as begin() does, but does not touch the
	 * listeners, the desired connection state or the room name.
	 */
	@Override
	public void onResume() 
	{
		CymedexLocationManager bzLocMgr = CymedexLocationManager.sharedManager();
        bzLocMgr.start();
        
		microStateMap = new HashMap<Class<?>, GameState_SelectSiteMicroStateBase>();
	    
		microStateMap.put(GameState_SelectSiteMicroStateSiteList.class, new GameState_SelectSiteMicroStateSiteList(parentActivity, this));
		changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
	}
	
	/**
	 * Always ends the current micro state first, then begins the one mapped to classKey if there
	 * is one. If the key is unmapped, currentMicroState still points at the instance that was just
	 * ended. Passing the site list class re-begins a new instance only after begin() or onResume()
	 * has rebuilt the map; otherwise it re-begins the same instance.
	 */
	public void changeToMicroStateOfClassKey(Class<?> classKey)
    {
		BTLog.v(true, TAG, "Attempting to change to the micro state of class: " + ((classKey != null) ? classKey.toString() : "null"));
		if (currentMicroState != null)
		{
			currentMicroState.end();
		}
	    if (microStateMap != null)
	    {
	    	GameState_SelectSiteMicroStateBase newMicroState = microStateMap.get(classKey);
	    	if (newMicroState != null)
	    	{
	    		currentMicroState = newMicroState;
	    		currentMicroState.begin();
	    	}
	    }
	    else
	    {
    		BTLog.v(true, TAG, "Unable to change micro states because GameState_SelectSite is no longer active.");
	    }	    
    }
	
	/**
	 * When there is no network, the alert's button resets the connection to NOT_CONNECTED and
	 * returns to the site list, and no attempt starts.
	 */
	public void setRoomToJoin(String roomName)
	{	
		boolean networkConnectionExists = networkConnectExistsOrDisplayAlertIfNone(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BTSiteConnectionManager.sharedManager().setDesiredConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
				changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
			}
		});

		if (networkConnectionExists) {
			connectionAttemptHalted = false;
			// Removing before posting keeps only one timeout pending, so a repeated call restarts
			// the full 10 second window.
			handler.removeCallbacks(onConnectingToSiteTimeoutRunnable);
			handler.postDelayed(onConnectingToSiteTimeoutRunnable, CONNECT_TO_ROOM_TIMEOUT);
			
			roomToJoinName = roomName;
		    
		    // Set the status label to Connecting.
		    setStatusText("Connecting...");
			BTSiteConnectionManager bzConnMgr = BTSiteConnectionManager.sharedManager();
			// The room is set before the desired state is raised, so the manager already has the
			// target room when it is asked to log in.
			bzConnMgr.setSiteRoom(roomName);
			bzConnMgr.setDesiredConnectionState(SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE);
		}
	}
	
	public String getRoomToJoin()
	{
		return roomToJoinName;
	}
	
	/**
	 * Halts the attempt and cancels the timeout, then shows the "not available" alert unless one
	 * is already showing. If building or showing the dialog throws, it falls back to the same
	 * cleanup the OK button performs.
	 */
	protected BTSiteConnectionManager.RoomDoesNotExistListener roomDoesNotExistListener = new BTSiteConnectionManager.RoomDoesNotExistListener() {
		public void onRoomDoesNotExist() {
			connectionAttemptHalted = true;
			handler.removeCallbacks(onConnectingToSiteTimeoutRunnable);
			if ((roomNotAvailableAlertDialog == null) || (!roomNotAvailableAlertDialog.isShowing())) {
				try {
					BTSiteConnectionManager.sharedManager().setDesiredConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
					AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
					builder.setTitle("Join Failure!");
					builder.setMessage("The site you selected is not available currently.  Please try again later.");
					builder.setCancelable(false);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setStatusText(null);
			            	changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
			            	roomNotAvailableAlertDialog = null;
						}
					});
					roomNotAvailableAlertDialog = builder.show();
				} catch (Exception e) {
					if (roomNotAvailableAlertDialog != null) {
						roomNotAvailableAlertDialog.dismiss();
					}
					roomNotAvailableAlertDialog = null;
					setStatusText(null);
	            	changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
				}
			}
		}
	};		
	
	/**
	 * Moves to SelectGame only when both the desired and the actual state are at or past
	 * LOGGED_IN_TO_CYMEDEX_SITE in enum order, and the attempt was not halted.
	 */
	protected BTSiteConnectionManager.StateChangeListener stateChangeListener =
		new BTSiteConnectionManager.StateChangeListener() {
			public void onStateChange(String connectionStateString, BTSiteConnectionManager.SiteConnectionState state) {
				BTSiteConnectionManager bzConnMgr = BTSiteConnectionManager.sharedManager();
				BTSiteConnectionManager.SiteConnectionState desiredConnectionState = bzConnMgr.getDesiredState();
				
				if (!connectionAttemptHalted && (desiredConnectionState.ordinal() >= SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE.ordinal()) && 
					   (state.ordinal() >= SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE.ordinal())) {
						// Success path: logs a Flurry "Joined Site" event with the site name, room
						// and distance bucket, saves the joined room, then switches to SelectGame
						// and clears the status text.
						stopRefreshTimer();
		
						Location myLocation = new Location((String) null);
						MobilePlaymakerApp sharedApplication = MobilePlaymakerApp.getSharedApplication();
						// As read here, index 0 holds the longitude and index 1 the latitude.
						double[] location = sharedApplication.getCurLocation();
						myLocation.setLatitude(location[1]);
						myLocation.setLongitude(location[0]);
		
						int selectedSiteIdx = sharedApplication.getCurSiteIdx();
						SiteInfo siteInfo = null;
						List<SiteInfo> siteList = SiteListManager.sharedManager().getSiteList();
		
						// With no site list, the analytics event and the saved room are skipped,
						// but the switch to SelectGame still happens.
						if (siteList != null)
							siteInfo = siteList.get(selectedSiteIdx);
		
						Location siteLocation = new Location((String) null);
		
						if (siteInfo != null) {
							siteLocation.setLatitude(siteInfo.getLatitude());
							siteLocation.setLongitude(siteInfo.getLongitude());
		
							// in Miles
							double distance = Util.metersToMiles(myLocation.distanceTo(siteLocation));		
							String org = String.format("%s (%s)", siteInfo.getName(), getRoomToJoin());

							HashMap<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("Organization Name (site id)", org);				
							flurryParams.put("Distance (miles)", getDistanceCategory(distance));			
							FlurryAgent.onEvent("Joined Site", flurryParams);
							
							UserDefaults.getSharedUserDefaults().setStringData("SmartFoxRoomJoined", getRoomToJoin());
						}
						
						GameStateManager.sharedManager().switchToState("SelectGame", 
						MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromRight,
						false);
		
						setStatusText(null);
				}
			}
		};
		
	/**
	 * Runs 10 seconds after setRoomToJoin unless it is cancelled by end(), by the missing-room
	 * listener or by a newer attempt. It halts the attempt, drops the desired state to
	 * NOT_CONNECTED and shows at most one timeout alert at a time.
	 */
	private Runnable onConnectingToSiteTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			connectionAttemptHalted = true;
			BTSiteConnectionManager.sharedManager().setDesiredConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
			if ((connectionTimeoutDialog == null) || 
				((connectionTimeoutDialog != null) && (!connectionTimeoutDialog.isShowing()))) {
				try {	
				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				builder.setTitle("Connection Timeout!");
				builder.setMessage("Mobile Playmaker was unable to connect to the selected site.  Please try again later.");
				builder.setCancelable(false);			
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                setStatusText(null);
		            	changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
		            	connectionTimeoutDialog = null;
					}
				});
				connectionTimeoutDialog = builder.show();
				} catch (Exception e) {
					if (connectionTimeoutDialog != null) {
						connectionTimeoutDialog.dismiss();
					}
					connectionTimeoutDialog = null;
					setStatusText(null);
					changeToMicroStateOfClassKey(GameState_SelectSiteMicroStateSiteList.class);
				}
			} 				
		}
	};
	
	@Override
	public void genericBackButtonUp()
	{    								
		uiClick();
		setStatusText(null);
		// Back leads to the Login state, sliding in from the left.
		GameStateManager.sharedManager().switchToState("Login", 
								 MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, 
								 false);
		
		super.genericBackButtonUp();
	}
	
	/**
	 * Buckets are half-open ranges in miles that include the lower bound. For example, 0.5 gives
	 * "0.5 - 1", 1.99 gives "1 - 2" and 100 gives "100+". A negative value gives "0 - 0.5", and
	 * NaN fails every comparison, so it gives "100+".
	 */
	private String getDistanceCategory(double dist)
	{
		String dc;
		if (dist < 0.5)
			dc = "0 - 0.5";
		else if (dist < 1)
			dc = "0.5 - 1";
		else if (dist < 2)
			dc = "1 - 2";
		else if (dist < 5)
			dc = "2 - 5";
		else if (dist < 10)
			dc = "5 - 10";
		else if (dist < 20)
			dc = "10 - 20";
		else if (dist < 50)
			dc = "20 - 50";
		else if (dist < 100)
			dc = "50 - 100";
		else
			dc = "100+";
		
		return dc;
	}

}
