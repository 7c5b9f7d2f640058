/*
 * Base class for one step of the site connection state machine; each object pairs its
 * SiteConnectionState with the delegate that carries out the SmartFox and site work. Subclasses
 * put their transition logic in update(): they compare the delegate's desired state with their
 * own, then call delegate actions or changeConnectionState. Subclasses that override start or stop
 * must call super, or the shared welcome listener is not added and removed.
 */
package com.cymedex.btsiteconnectionmanager.states;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cymedex.android.mobileplaymaker.Messages.Message_Welcome;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.MessageListener;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.SiteConnectionState;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.data.Room;

import java.util.Map;

/**
 * One connection state. Its listener moves to LOGGED_IN_TO_CYMEDEX_SITE on Message_Welcome; it is
 * registered in start and removed in stop.
 */
public abstract class BTSiteConnectionStateObject {
		protected static final String TAG = "BTSiteConnectionStateObject";
		
		/**
		 * Shared by the base welcome listener and every subclass; all side effects go through it.
		 */
		public final BTSiteConnectionStateObjectDelegate delegate;
		/**
		 * The enum value this object stands for, fixed at construction.
		 */
		public final BTSiteConnectionManager.SiteConnectionState state;
		
		public BTSiteConnectionStateObject(BTSiteConnectionStateObjectDelegate delegate, SiteConnectionState state)
		{
			this.delegate = delegate;
			this.state = state;
		}
		
		public abstract void update();
		
		/**
		 * Does nothing by default; subclasses add up the intervals passed in and run update() once
		 * their own threshold is reached.
		 */
		public void periodicUpdate(long elapsedInterval)
		{
			
		}
		
		/**
		 * causeImmediateUpdate is not read here; subclasses check it to decide whether to call
		 * update() right away.
		 */
		public void start(boolean causeImmediateUpdate)
		{
			delegate.addMessageListener(messageListener);
		}
		
		public void stop()
		{
			delegate.removeMessageListener(messageListener);
		}
		
		/**
		 * Private, so a subclass field with the same name is a second, separate listener, and both
		 * stay registered while the state is started.
		 */
		private MessageListener messageListener = new BTSiteConnectionManager.MessageListener()
		{

			@Override
			public void onMessage(Object obj)
			{
				if(obj instanceof Message_Welcome)
				{
					Log.v(TAG, "Welcome received");
					//move to the "logged in" state
					delegate.changeConnectionState(SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE);
				}
			}
			
		};
	
	/**
	 * Everything a state may ask of its owner: SmartFox client calls, room and user bookkeeping,
	 * site-PC login and logoff, and state changes.
	 */
	public interface BTSiteConnectionStateObjectDelegate
	{	
		public void sfsSendXtMessage(final String xtName, final String cmd, final String[] params);
		public void sfsLogin(String zone, String uname, String pword);
		public void sfsConnect(String ip, int port);
		public void sfsLeaveRoom(int roomId);
		public void sfsLogout();
		public void sfsAddEventListener(String eventType, ISFSEventListener evtListener);
		public void sfsJoinRoom(String roomName, String password, boolean isSpectator, boolean dontLeave, int oldRoom);
		public void sfsRemoveEventListener(String eventType, ISFSEventListener evtListener);
		public Room sfsGetRoomByName(String room);
		public Room getSiteRoom();
		public boolean sfsIsConnected();
		public Map<Integer, Room> sfsGetRoomList();
		public void setSiteRoom(Room room);
		public Room getSfsActiveRoom();
		public void joinGameChannel();
		public void killConnection();
		public void setSmartfoxUserName(String name);
		public void setSfsUserIdAndName(int userId, String userName);
		public void setSelectedGameKey(String key);
		public String getSelectedGameKey();
		public int getSmartfoxPort();
		public String getSmartfoxUrlString();
		public String getSiteRoomString();
		public Handler getHandler();
		public void requestGameList();
		public void logoffSitePC();
		public void loginToSitePC();
		public void onGameOverRequest();
		public void changeConnectionState(SiteConnectionState newState);
		public SiteConnectionState getDesiredState();
		public SiteConnectionState getCurrentState();
		public Context getContext();
		public void changeConnectionState(SiteConnectionState newState, boolean update);
		public void triedToJoinRoomWhichDoesNotExist();
		public void addMessageListener(MessageListener listener);
		public void removeMessageListener(MessageListener listener);
	}
}
