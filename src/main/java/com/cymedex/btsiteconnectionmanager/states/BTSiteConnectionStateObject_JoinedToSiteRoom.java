/*
 * State for having joined the site room. update() leaves the site room and steps down to
 * LOGGED_IN_TO_SMARTFOX when a lower state is desired. It asks the delegate to log in to the site
 * PC when a higher state is desired, and does nothing when the desired state equals its own.
 */
package com.cymedex.btsiteconnectionmanager.states;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.Messages.Message_Welcome;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.SiteConnectionState;

import it.gotoandplay.smartfoxclient.data.Room;

/**
 * State after joining the site room. The move up to LOGGED_IN_TO_CYMEDEX_SITE comes from the base
 * welcome listener after loginToSitePC.
 */
public class BTSiteConnectionStateObject_JoinedToSiteRoom extends BTSiteConnectionStateObject
{
		private static final String TAG = "BTSiteConnectionStateObject_JoinedToSiteRoom";
		private static long UPDATE_INTERVAL = 10000;
		
		private long accumulatedPeriodicInterval = 0;
		
		private BTSiteConnectionManager.MessageListener messageListener = new BTSiteConnectionManager.MessageListener()
		{

			@Override
			public void onMessage(Object obj)
			{
				if(obj instanceof Message_Welcome)
				{
				}
			}
			
		};
		
		public BTSiteConnectionStateObject_JoinedToSiteRoom(BTSiteConnectionStateObjectDelegate delegate, SiteConnectionState state)
		{
			super(delegate, state);
		}
		
		@Override
		public void start(boolean update)
		{
			super.start(update);
			Log.v(TAG, "start");
			delegate.addMessageListener(messageListener);
			
			if(update)
			{
				update();
			}
		}
		
		@Override
		public void stop()
		{
			super.stop();
			Log.v(TAG, "stop");
			delegate.removeMessageListener(messageListener);
		}
		
		public void update()
		{
			Log.v(TAG, "update");
			final SiteConnectionState desiredState = delegate.getDesiredState();
			// delegate.getSiteRoom() must be non-null on this path; a null room throws
			// NullPointerException at getId().
			if(desiredState.ordinal() < SiteConnectionState.JOINED_TO_SITE_ROOM.ordinal())
			{
				final Room siteRoom = delegate.getSiteRoom();
				delegate.sfsLeaveRoom(siteRoom.getId());
				delegate.changeConnectionState(SiteConnectionState.LOGGED_IN_TO_SMARTFOX);
			}
			else if(desiredState.ordinal() > SiteConnectionState.JOINED_TO_SITE_ROOM.ordinal())
			{
				// No state change here; while the desired state stays higher, each periodic update
				// repeats this login request until the welcome arrives and the state changes.
				delegate.loginToSitePC();
			}
		}
		
		public void periodicUpdate(long periodicUpdateInterval)
		{
			accumulatedPeriodicInterval += periodicUpdateInterval;
				
			// Same scheme as the game-channel state: update() runs once the summed intervals reach
			// 10000, and the sum restarts at 0.
			if(accumulatedPeriodicInterval >= UPDATE_INTERVAL)
			{
				BTSiteConnectionManager.sharedManager().connLog(BTSiteConnectionManager.LogEntry.Type.GENERIC, BTSiteConnectionManager.LogEntry.Severity.NORMAL, "BTSiteConnectionStateObject_JoinedToSiteRoom.periodicUpdate", null);
				update();
				accumulatedPeriodicInterval = 0;
			}
		}
}
