/*
 * Runs the site-list step of site selection. On begin it either shows the cached site list at
 * once, or starts a 20-second timeout and waits for the site-list service. It also registers two
 * notification observers and hooks touch handling onto five site image buttons. A list
 * notification stops the timer, clears any alert and the status, and refills up to five
 * name/address rows on the UI thread; an error notification or the timeout shows one
 * non-cancelable alert whose OK returns to Login. Touching a site button records that site's index
 * and room, then disables the buttons. end() must undo begin's observers, timer and listeners.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.SiteInfo;
import com.cymedex.android.mobileplaymaker.SiteListManager;
import com.cymedex.android.mobileplaymaker.Utils.ExecutorUtils;
import com.cymedex.android.mobileplaymaker.dialogs.UpdateSiteListDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameState_SelectSiteMicroStateSiteList extends GameState_SelectSiteMicroStateBase implements View.OnTouchListener {
	/**
	 * Log tag shared by the Log and BTLog calls below.
	 */
	private static final String TAG = "GameState_SelectSiteMicroStateSiteList";
	
    /**
     * Views are found by string tag, not id. The location tag and address tag at the same array
     * position in updateSites fill the same row.
     */
    private static final String kTag_LocationText1 = "10";
    private static final String kTag_LocationText2 = "11";
    private static final String kTag_LocationText3 = "12";
    private static final String kTag_LocationText4 = "13";
    private static final String kTag_LocationText5 = "14";
    private static final String kTag_AddressText1 = "20";
    private static final String kTag_AddressText2 = "21";
    private static final String kTag_AddressText3 = "22";
    private static final String kTag_AddressText4 = "23";
    private static final String kTag_AddressText5 = "24";
    /**
     * Site button tags; siteButtonTagMap turns each one into a site index from 0 to 4.
     */
    private static final String kTag_SiteButton1 = "40";
    private static final String kTag_SiteButton2 = "41";
    private static final String kTag_SiteButton3 = "42";
    private static final String kTag_SiteButton4 = "43";
    private static final String kTag_SiteButton5 = "44";
    /**
     * Debug-only controls that updateSites reveals when the app is in debug mode.
     */
    private static final String kTag_CurrentLatLongLabel = "700";
    private static final String kTag_PrevLocButton = "701";
    private static final String kTag_DesiredLocLabel = "702";
    private static final String kTag_NextLocButton = "703";
    
    /**
     * 20000 ms is 20 seconds before connectionTimoutTimerTask fires, unless SelectSiteListener
     * stops the timer first.
     */
    private static final int kTimeoutMilliseconds = 20000;
    private SelectSiteListener siteListListener = new SelectSiteListener();
    private SelectSiteErrorListener siteListErrorListener = new SelectSiteErrorListener(); 
    /**
     * Index into locationList. 0 is the "Current Location" entry, which means no spoofing;
     * incSelectedLocation wraps it at both ends.
     */
    private int selectedLocationId = 0;
    /**
     * Maps a site button tag to a site index. The constructor uses it to collect the buttons, and
     * onTouch uses it to turn a touched tag into an index; unknown tags give null.
     */
    private HashMap<String, Integer> siteButtonTagMap = new HashMap<String, Integer>();
    
    /**
     * Fires only if the timer started in begin expires before a list arrives. The alert it raises
     * leads back to Login.
     */
    private Runnable connectionTimoutTimerTask = new Runnable() {
        public void run() {
            String alertTitle = "Connection Failure!";
            String alertText = "Unable to connect to site list server.  Please try again later.";
            showAlertViewIfNotYetShown(alertTitle, alertText);
        }};
    
    /**
     * Debug location choices, each with a "name". All but the first also carry "lat"/"lon"
     * strings, which incSelectedLocation parses.
     */
    private ArrayList<HashMap<String,String>> locationList = 
            new ArrayList<HashMap<String,String>>();
    /**
     * The five site image buttons, looked up once in the constructor; listeners and enabled state
     * are always changed on all of them together.
     */
    private List<ImageButton> locButtonList;
    
    /**
    Constructor for the site list micro state.
    */
public GameState_SelectSiteMicroStateSiteList(
		MobilePlaymaker parentActivity, 
		GameState_SelectSite parentState) {
        // The lookups below read parentState.forgroundView, so the parent state's views must
        // already be loaded when this micro state is built.
        super(parentActivity, parentState);
        
        // Build list of locations for debug purposes.
        HashMap<String, String> location1 = new HashMap<String, String>();
        location1.put("name", "Current Location");
        locationList.add(location1);
        HashMap<String, String> location2 = new HashMap<String, String>();
        location2.put("name", "Quizhall");
        location2.put("lat", "34.000000");
        location2.put("lon", "-118.000000");
        locationList.add(location2);
        HashMap<String, String> location3 = new HashMap<String, String>();
        location3.put("name", "Philly");
        location3.put("lat", "39.9522");
        location3.put("lon", "-75.1642");
        locationList.add(location3);
        
        // Build list of site preference button id's.
        siteButtonTagMap.put(kTag_SiteButton1, Integer.valueOf(0));
        siteButtonTagMap.put(kTag_SiteButton2, Integer.valueOf(1));
        siteButtonTagMap.put(kTag_SiteButton3, Integer.valueOf(2));
        siteButtonTagMap.put(kTag_SiteButton4, Integer.valueOf(3));
        siteButtonTagMap.put(kTag_SiteButton5, Integer.valueOf(4));  
        
        // Build list of site button views.
        locButtonList = new ArrayList<ImageButton>(); 
        // HashMap key order is unspecified, so this list need not follow tag order. It is only
        // used in whole-list loops, so order has no effect.
        for (String tag : siteButtonTagMap.keySet()) {
        	ImageButton bt = (ImageButton)(parentState.forgroundView.findViewWithTag(tag));
        	locButtonList.add(bt);
        }    	
    }
    
    public void begin()
    {
    	super.begin();
        
        // Update the site preference list.
        if ( SiteListManager.sharedManager().getSiteList() == null ) {
            startRefreshTimer(connectionTimoutTimerTask, kTimeoutMilliseconds);
            
            // Do a forced update of the site list.
            updateSiteList(true);
        }
        else {
            updateSites();
        }
        
        // Set the button listeners.
        setButtonListenersTo(this);   
        // Listeners are attached before the buttons are enabled, so an enabled button always has a
        // handler.
        enableButtons(true);
        
        // Send a refresh to the location service.
        forceUpdateLocation();
        
        // Register for the site list service notifications.
        NotificationCenter.getDefaultCenter().addObserver(siteListListener, "SiteListService_ReceivedList");
        // Observers are registered last and removed first in end(). Both notification names must
        // match exactly what the service posts, including the k prefix on the error one.
        NotificationCenter.getDefaultCenter().addObserver(siteListErrorListener, "kSiteListService_Error");
    }
    
    /**
     * Does not refresh the location itself. When location providers are enabled and the activity
     * still exists, it shows UpdateSiteListDialogFragment under the tag "update_site_list".
     */
    private void forceUpdateLocation() {
    	Log.d(TAG, "Going to force update location!");
    	
    	CymedexLocationManager lms = CymedexLocationManager.sharedManager();
    	if ( ! lms.checkIfLocationProvidersEnabled() ) {
    		Log.d(TAG, "Location providers are disabled, nothing to do! Return.");
    		return;
    	}
    	
    	Log.d(TAG, "Retrieveing location service...");
        // activity.get() can return null once the activity is gone; in that case no dialog is
        // shown.
        if (activity.get() != null) {
        	FragmentManager fm = activity.get().getSupportFragmentManager();
        	
        	// Don't show the dialog again if it is already shown.
        	Fragment prev = fm.findFragmentByTag("update_site_list");
        	// Looking the dialog up by tag keeps a second copy from stacking when begin runs again
        	// while the first is still attached.
        	if (prev instanceof DialogFragment) {
        		if (prev.isAdded()) {
        			return;
        		}	
        	}
        	
        	UpdateSiteListDialogFragment newFragment = new UpdateSiteListDialogFragment();
        	newFragment.show(fm, "update_site_list");
        }
    }
    
    /**
     * Observers are removed and the timer stopped first, so neither a late notification nor the
     * timeout alert can fire after leaving. Each enableButtons call also clears the pressed state
     * before the listeners are detached and the buttons disabled.
     */
    public void end()
    {
        NotificationCenter.getDefaultCenter().removeObserver(siteListListener);
        NotificationCenter.getDefaultCenter().removeObserver(siteListErrorListener);
        stopRefreshTimer();
        enableButtons(true);
        setButtonListenersTo(null);
        enableButtons(false);
        super.end();
    }
    
	/**
	 * Only puts a progress message in the parent's status text and does not fetch anything. The
	 * list itself arrives through the SiteListService_ReceivedList notification.
	 */
	private void updateSiteList(boolean force)
    {	
		GameState_SelectSite state = parentState.get();
		if (state != null){
	         state.setStatusText("Building site list...");
        }
    }
    
    /**
     * Posts its work to the UI thread executor because it touches views and is also called from
     * the notification listener. The whole body is skipped if the parent state is gone or the list
     * is still null.
     */
    private void updateSites()
    {
    	BTLog.i(true, TAG, "updateSites() called!");
    	
    	ExecutorUtils.getUiThreadExecutor().execute(new Runnable() {
    		@Override
    		public void run() {
    	    	GameState_SelectSite state = parentState.get();
    	    	if (state != null){	
    		   		MobilePlaymakerApp app = MobilePlaymakerApp.getSharedApplication();
    		   	    List<SiteInfo> siteList = SiteListManager.sharedManager().getSiteList();
    		   		if ( siteList != null ) {  
        				int i = 0;
        				String[] locTags = { kTag_LocationText1, kTag_LocationText2, kTag_LocationText3, kTag_LocationText4, kTag_LocationText5 };
        				String[] addrTags = { kTag_AddressText1, kTag_AddressText2, kTag_AddressText3, kTag_AddressText4, kTag_AddressText5 };
        	
        				// Populate the site list with the found sites.
        				for (SiteInfo info : siteList) {
        					// Set publisher site name.
        					TextView nameView = (TextView)(state.forgroundView.findViewWithTag(locTags[i]));
        					if (nameView != null) {
	        					nameView.setText(info.getName());
        					}
        					// Set address. 
        					TextView addressView = (TextView)(state.forgroundView.findViewWithTag(addrTags[i]));
        					if (addressView != null) {
        						// Example: city "Springfield", state "IL", distance 3.456 gives
        						// "Springfield, IL   3.46 miles"; %.2f rounds the distance to two
        						// decimals.
        						addressView.setText(String.format("%s, %s   %.2f miles", 
        								info.getCity(), info.getState(), info.getDistance()));
        					}
        					i++;
        				}
                    
        				// Now make the list visible.
        				state.forgroundView.findViewById(R.id.LocationFinder_android_Table).setVisibility(View.VISIBLE);
                   
        				// If we are supposed to show buttons for debugging, set them up and show them.
                        if (MobilePlaymakerApp.getSharedApplication().inDebugMode()) {
                        
                        	// Only the first two elements are shown, joined by ", ".
                        	double[] curLocation = app.getCurLocation();
                           
                        	TextView latLongLabel = (TextView)(state.forgroundView.findViewWithTag(kTag_CurrentLatLongLabel));  
                        	latLongLabel.setVisibility(View.VISIBLE);
                        	latLongLabel.setText(String.valueOf(curLocation[0]) + ", " + String.valueOf(curLocation[1]));

                        	TextView desiredLocLabel = (TextView)(state.forgroundView.findViewWithTag(kTag_DesiredLocLabel)); 
                        	desiredLocLabel.setVisibility(View.VISIBLE);
												
                        	// The label is set only here, so after incSelectedLocation changes the
                        	// choice it shows the new name the next time updateSites runs.
                        	desiredLocLabel.setText(locationList.get(selectedLocationId).get("name"));
                            
                        	Button nextLocButton = (Button)(state.forgroundView.findViewWithTag(kTag_NextLocButton));
                        	nextLocButton.setVisibility(View.VISIBLE);
                        	// The next and previous buttons share this class's onTouch and are
                        	// told apart by their tags.
                        	nextLocButton.setOnTouchListener(GameState_SelectSiteMicroStateSiteList.this);
                           
                        	Button prevLocButton = (Button)(state.forgroundView.findViewWithTag(kTag_PrevLocButton));
                        	prevLocButton.setVisibility(View.VISIBLE);
                        	prevLocButton.setOnTouchListener(GameState_SelectSiteMicroStateSiteList.this);
                        }    		   	    	
    		   		}    		   		
    	    	}
    		}
    	});
    }
    
    /**
     * Passing null detaches the listener from every site button.
     */
    private void setButtonListenersTo(View.OnTouchListener listener)
    {    	
    	for (ImageButton bt : locButtonList) {
    		bt.setOnTouchListener(listener);
    	}
    }
    
    /**
     * setPressed(false) clears any pressed look left over from a touch still in progress.
     */
    private void enableButtons(boolean enabled)
    {    	
    	for (ImageButton bt : locButtonList) {
    		bt.setEnabled(enabled);
    		bt.setPressed(false);
    	}	
    }
    
    /**
     * Clears the status text, then builds a dialog only when none exists or the current one is
     * hidden, so repeated failures show one alert. The message is still logged whenever the
     * activity exists.
     */
    private void showAlertViewIfNotYetShown(String alertTitle, String alertMessage)
    {
        GameState_SelectSite state = parentState.get();
        if (state != null){
            state.setStatusText(null);
        }
       
        MobilePlaymaker parentActivity = activity.get();
        if (parentActivity != null) {
        	
        	BTLog.i(true, TAG, "Error Getting Site List dialog shown!");
        	if (alertView == null || ! alertView.isShowing()) {    	
        		AlertDialog.Builder alertViewBld = new AlertDialog.Builder(parentActivity);
        		alertViewBld.setTitle(alertTitle);
        		alertViewBld.setMessage(alertMessage);
        		// Non-cancelable, so OK is the only way out, and OK always switches to Login.
        		alertViewBld.setCancelable(false);   
        		alertViewBld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        		        BTLog.i(true, TAG, "Error Getting Site List dialog dismissed!");
        		        GameStateManager.sharedManager().switchToState(
        		        		"Login", 
        		        		MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
        				// Clearing alertView lets a later failure show a new alert.
        				GameState_SelectSiteMicroStateSiteList.this.alertView = null;
        			}
        		});
        		
        		alertView = alertViewBld.create();
        		alertView.show();
        	}   
                
            BTLog.e(false, TAG, alertMessage);
        }
    }
    
    /**
     * Moves the choice and wraps it. With 3 entries, 2 + 1 = 3 wraps to 0, and 0 - 1 = -1 wraps to
     * 2. The wrap assumes steps of at most the list size, and callers pass ±1.
     */
    private void incSelectedLocation(int incOrDecAmt)
	{
	   // Reset selected location ID.
	   selectedLocationId += incOrDecAmt;
	   if (selectedLocationId >= locationList.size()) {
	      selectedLocationId = 0;
	   }
   	   else if (selectedLocationId < 0) {
       	   selectedLocationId = locationList.size() - 1;
   	   }
   
       // Index 0 is "Current Location", so spoofing is turned off instead of set.
       if (selectedLocationId == 0) {
          // If we are going back to current location, turn off spoof location.
          SiteListManager.sharedManager().stopSpoofingLoc();
       }
       else {
    	   // Otherwise, set the spoofed location.
    	   HashMap<String, String> locMap = locationList.get(selectedLocationId);
    	   String latStr = locMap.get("lat"); 
    	   String lonStr = locMap.get("lon"); 
    	   
    	   // An entry without both coordinates leaves the current spoof unchanged. A malformed
    	   // number makes Double.valueOf throw NumberFormatException.
    	   if (latStr != null && lonStr != null) {
	    	   double lat = Double.valueOf(latStr);
	    	   double lon = Double.valueOf(lonStr);
	    	   
	           // Set the spoofed location to the new location.
	           SiteListManager.sharedManager().startSpoofingLoc(lat, lon);
    	   }
       }
	}

    /**
     * Acts only on ACTION_UP while the parent state is in focus. It returns false so the view
     * still runs its own touch handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	
        GameState_SelectSite state = parentState.get();
        
        if (state != null && event.getAction() == MotionEvent.ACTION_UP && state.isInFocus())
        {
            String tag = (String)v.getTag();
            
            if (tag.equals(kTag_NextLocButton)) {
               incSelectedLocation(1);
            }
            else if (tag.equals(kTag_PrevLocButton)) {
            	incSelectedLocation(-1); 
            }
            else
            {
            	// Check to see if this is one of the site buttons.
               	Integer siteIdx = siteButtonTagMap.get(tag);
               	// Any tag other than next/previous reaches the enableButtons(false) below, even
               	// when it is not a site button.
               	if (siteIdx != null) {
                        
                    // If we got here, then the selected site is valid, so join it.
               		MobilePlaymakerApp.getSharedApplication().setCurSiteIdx(siteIdx.intValue());
               		// The site index also indexes SiteListManager's id list. Example: tag "42"
               		// maps to index 2 and joins the third id.
               		state.setRoomToJoin(SiteListManager.sharedManager().getSiteIdList().get(siteIdx.intValue()));
                        
               		state.uiClick();
               	}
        	
                // Disable all buttons since we are going to join.
               	enableButtons(false);
            }
        }
        return false;
    }
    
    /**
     * Always stops the timer and refreshes the rows. Dismissing the alert and clearing the status
     * happen only while this micro state is active.
     */
    private class SelectSiteListener implements NotificationCenter.NotificationListener {
    	public void onNotification(Object object) {    		
    		stopRefreshTimer();
            if (activeState) {
            	
                // Cancel alert view.
                if (alertView != null) {
                    alertView.dismiss();
                    alertView = null;
                }
                   
                GameState_SelectSite state = parentState.get();
                // Clear the status text.
                if (state != null){
                    state.setStatusText(null);
                }
            }
            updateSites();
    	}
    }
    
    private class SelectSiteErrorListener implements NotificationCenter.NotificationListener {
    	
    	public void onNotification(Object object) {    		
    		if (activeState) {	
                // The payload is read as a string map. The defaults stay unless it has a "message"
                // key; then both title and message come from the map.
                HashMap<String, String> errorMap = (HashMap<String, String>)object;
                
                String errorTitle = "Site List Error!";
                String errorMessage = "An error occurred retrieving the Quizhall site list.  Please try again.";
                if (errorMap.containsKey("message")) {
                    errorTitle = errorMap.get("title");
                    errorMessage = errorMap.get("message");
                }
               
                showAlertViewIfNotYetShown(errorTitle, errorMessage);
            }
        }
    }
}
