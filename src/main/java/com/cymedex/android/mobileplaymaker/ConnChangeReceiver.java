/*
 * Reacts to connectivity broadcasts while the app is marked active. When a network comes up with a
 * type different from the last one handled, it drops the SmartFox connection unless the intro or
 * initial-warning state is current. From the game-selection or play states it also sends the user
 * back to the Login state. The static networkType carries the last handled type across broadcasts,
 * so repeated broadcasts for the same type do nothing.
 */
package com.cymedex.android.mobileplaymaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.GameStates.GameState;
import com.cymedex.android.mobileplaymaker.GameStates.GameStateManager;

/**
 * This class receives broadcast notifications on network (re-)connection and
 * handles the connection state transition for the application.
 * 
 */
public class ConnChangeReceiver extends BroadcastReceiver {

	public static final String TAG = "ConnChangeReceiver";

	/**
	 * While false, each broadcast is only logged and then ignored.
	 */
	public static boolean appActive = false;
	
	/**
	 * -1 is never the type of an active network, so the first connected broadcast always counts as
	 * a change.
	 */
	private static int networkType = -1;

	public void onReceive(Context context, Intent intent) {
		BTLog.i(false, TAG, "Application is " + (appActive ? "" : "NOT ") + "active!");
		
		if (appActive == false)
			return;
		
		ConnectivityManager cm = 
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// A null NetworkInfo means no active network; that case is only logged and networkType is
		// kept.
		if (ni != null) {
			BTLog.i(true, TAG, "Regained connection!");
			BTLog.i(true, TAG, "Active connection type: " + ni.getTypeName());
			
			int newNetworkType = ni.getType();
			if ((! MobilePlaymakerApp.getSharedApplication().appIsShutdown()) && (networkType != newNetworkType)) {
				GameState curState = GameStateManager.sharedManager().getCurrentGameState();
				if (curState != null) {
					String gameStateName = curState.getClass().getName();
					// In the intro and initial-warning states nothing is torn down and networkType
					// is not updated, so the same change is handled again on a later broadcast.
					if (! (gameStateName.equals("com.cymedex.android.mobileplaymaker.GameStates.GameState_Intro")
							|| gameStateName.equals("com.cymedex.android.mobileplaymaker.GameStates.GameState_InitialWarning"))) {
						SmartFoxConnection.getInstance().hardDisconnect();
						SmartFoxConnection.getInstance().disconnectOnly();
						
						// Reset where we're going to go
						if (gameStateName.equals("com.cymedex.android.mobileplaymaker.GameStates.GameState_SelectGame") || 
								gameStateName.equals("com.cymedex.android.mobileplaymaker.GameStates.GameState_PlayGame")) {
							GameStateManager.sharedManager().switchToState("Login", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, true);
							GameStateManager.sharedManager().onConnectionChanged();
						}
	
						// The type is recorded only after the disconnect has run.
						networkType = newNetworkType;
					}
				}
			}
		} else {
			BTLog.i(true, TAG, "Lost connection!");
		}
	}
}
