/*
 * Base class for the select site micro states. It tracks whether a micro state is active, owns one
 * optional alert dialog, and runs at most one delayed callback through a refresh timer. end()
 * dismisses the alert, clears the active flag and cancels the pending callback. The activity and
 * the parent state are held through weak references, so a micro state does not keep them alive.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.os.Handler;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;

import java.lang.ref.WeakReference;

public class GameState_SelectSiteMicroStateBase 
{
	private static final String TAG = "GameState_SelectSiteMicroStateBase";
	
	protected WeakReference<MobilePlaymaker> activity; // MobilePlaymaker activity.
	protected WeakReference<GameState_SelectSite> parentState;		// GameState_SelectSite parent state.
	protected boolean activeState = false;		// Flag that keeps track of the active state of this micro state.
	protected AlertDialog alertView = null;
	
	private Handler refreshTimer = null;
	private Runnable currentRunnable = null;
	
	public GameState_SelectSiteMicroStateBase(MobilePlaymaker parentActivity, GameState_SelectSite parentState)
	{
		activity = new WeakReference<MobilePlaymaker>(parentActivity);
		this.parentState = new WeakReference<GameState_SelectSite>(parentState);
	}
	
	public void begin()
	{
		activeState = true;
		BTLog.v(true, TAG, "begin() called for " + this.toString());
	}
	
	public void end()
	{
		if(alertView != null)
		{
			alertView.dismiss();
			alertView = null;
		}
		
		activeState = false;
		
		if (refreshTimer != null)
		{               		
			refreshTimer.removeCallbacks(currentRunnable);
		}
	}
	
	/**
	 * Does nothing by default; subclasses can override it to react to events.
	 */
	public void onMessage(Object eventData)
	{
		
	}
	
	/**
	 * Cancels any earlier callback before posting, so at most one is pending. rate is the delay in
	 * milliseconds, and the callback is posted once rather than repeated. A null callback only
	 * cancels.
	 */
	public void startRefreshTimer(Runnable callback, int rate)
	{
		stopRefreshTimer();

		if (callback != null)
		{
			currentRunnable = callback;
			refreshTimer = new Handler();
			refreshTimer.postDelayed(callback, rate);
		}			
	}
	
	public void stopRefreshTimer()
	{        
		if (refreshTimer != null && currentRunnable != null)
		{               		
			refreshTimer.removeCallbacks(currentRunnable);
		}
		refreshTimer = null;			
	}
}
