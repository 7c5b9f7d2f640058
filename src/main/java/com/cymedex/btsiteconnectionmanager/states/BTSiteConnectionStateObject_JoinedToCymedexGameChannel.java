/*
 * State for having joined the game channel; from here it only steps back down. Each update()
 * checks the desired state: if it is below JOINED_CYMEDEX_GAME_CHANNEL, it logs off the site PC
 * and moves to JOINED_TO_SITE_ROOM. A Message_GameList received while started calls
 * onGameOverRequest, and periodicUpdate reruns update() each time UPDATE_INTERVAL is reached.
 */
package com.cymedex.btsiteconnectionmanager.states;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.Messages.Message_GameList;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.MessageListener;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.SiteConnectionState;

public class BTSiteConnectionStateObject_JoinedToCymedexGameChannel extends BTSiteConnectionStateObject
{
		private static final String TAG = "BTSiteConnectionStateObject_JoinedToSiteRoom";
		/**
		 * Threshold in the same units as the values passed to periodicUpdate.
		 */
		private static long UPDATE_INTERVAL = 10000;
		
		private long accumulatedPeriodicInterval = 0;
		
		private MessageListener messageListener = new BTSiteConnectionManager.MessageListener()
		{

			@Override
			public void onMessage(Object obj)
			{
				if( obj instanceof Message_GameList)
				{
					delegate.onGameOverRequest();
				}
			}
			
		};
		
		public BTSiteConnectionStateObject_JoinedToCymedexGameChannel(BTSiteConnectionStateObjectDelegate delegate, SiteConnectionState state)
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
			// Relies on the enum's declaration order, where a smaller ordinal means an earlier
			// connection step.
			if(desiredState.ordinal() < SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL.ordinal())
			{
				delegate.logoffSitePC();
				delegate.changeConnectionState(SiteConnectionState.JOINED_TO_SITE_ROOM);
			}
		}
		
		public void periodicUpdate(long periodicUpdateInterval)
		{
			accumulatedPeriodicInterval += periodicUpdateInterval;
				
			// Example: calls of 3000 sum to 3000, 6000, 9000, then 12000, which reaches 10000,
			// runs update() and resets to 0, so the extra 2000 is dropped.
			if(accumulatedPeriodicInterval >= UPDATE_INTERVAL)
			{
				BTSiteConnectionManager.sharedManager().connLog(BTSiteConnectionManager.LogEntry.Type.GENERIC, BTSiteConnectionManager.LogEntry.Severity.NORMAL, "BTSiteConnectionStateObject_JoinedToCymedexGameChannel.periodicUpdate", null);
				update();
				accumulatedPeriodicInterval = 0;
			}
		}
}
