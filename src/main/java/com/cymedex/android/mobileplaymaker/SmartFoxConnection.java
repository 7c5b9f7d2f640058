/*
 * Wraps one shared SmartFox client so the app can connect, log in, join a room and exchange XML
 * messages with a site PC in that room. Client callbacks arrive in handleEvent, are queued, and
 * are replayed one at a time through a Handler. There each event name is passed first to the
 * GameStateManager and then to NotificationCenter observers. Chat messages become message objects
 * through MessageClassFactory and go to the state manager. Three Handler timers share the
 * instance's state: a periodic ping, a retrying ping timeout and a 30-second stay-alive.
 * disconnect cancels all three and sets a flag that hides the next connection loss.
 */
package com.cymedex.android.mobileplaymaker;

import android.os.Handler;
import android.text.TextUtils;

import com.cymedex.android.mobileplaymaker.GameStates.GameStateManager;
import com.cymedex.android.mobileplaymaker.Messages.MessageClassFactory;
import com.cymedex.android.mobileplaymaker.Messages.Message_Ping;
import com.cymedex.android.mobileplaymaker.Messages.Message_Unknown;
import com.cymedex.android.mobileplaymaker.Messages.Message_Welcome;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;
import it.gotoandplay.smartfoxclient.SmartFoxClient;
import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.SFSObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartFoxConnection implements ISFSEventListener {
	
	private static final String TAG = "SmartFoxConnection";
	private static final boolean loggingEnabled = true;
	private static final SmartFoxConnection inst = new SmartFoxConnection();
	/**
	 * Used both as the ping period and as the first reply timeout; retries after a timeout wait
	 * 19000 ms instead.
	 */
	private static final int PING_TIMEOUT_TIME = 60000;	//timeout of waiting for ping / pong in ms
	/**
	 * Static sequence number written into each ping's data attribute; it grows on every sendPing
	 * run and every retry and is never reset.
	 */
	private static int pingCount = 0;
	private SmartFoxClient sfs = null;
	private String sitePlayerName;
	private String sitePlayerID;
	private String sitePlayerPIN;
	private String avatarCRC;
	private Room siteRoom;
	private int siteUserId;
	private Handler stayAliveTimer = null;
	/**
	 * Room name stored by joinRoom; while set, onRoomListUpdate tries to join it instead of
	 * reporting the list. Only onJoinRoom clears it.
	 */
	private String tryingToJoinRoom = null;
	/**
	 * Set by disconnect so the connection loss it leads to is not reported; cleared by the next
	 * onConnectionLost or successful onConnection. While set, handleMessage does not restart the
	 * stay-alive timer.
	 */
	private boolean tryingToDisconnect = false;
	/**
	 * Count of consecutive ping timeouts; reset by a ping reply, by startPingingSitePC, by
	 * stopPingingSitePC and after the third timeout.
	 */
	private int pingCounter = 0;
	
	private Handler pingTimeoutTimer;	// timer to cause a timeout when we don't receive a ping
	private Handler pingTimer;		// timer to send a ping when required
	/**
	 * Created with the singleton during class initialisation, so queued events run on the looper
	 * of whichever thread first loads this class.
	 */
	private Handler handler = new Handler();
	
	/**
	 * With pingCounter starting at 0, the first and second timeouts resend a ping with a 19000 ms
	 * timeout. The third makes the counter 3, which is over 2, so it resets the counter and posts
	 * OnPingTimedOut. Observers therefore hear of a loss after about 60 + 19 + 19 = 98 seconds
	 * without a reply.
	 */
	private Runnable pingTimedOut = new Runnable() {
		@Override
		public void run() {
		    //called when no ping reply has come in before the timeout
			BTLog.i(loggingEnabled, TAG, "pingTimedOut called. Ping #" + pingCount + " pingCounter = " + pingCounter);
			// Clearing the field lets the next sendPing start a fresh ping when this run reports
			// the timeout instead of retrying.
			if(pingTimeoutTimer != null) {
				pingTimeoutTimer.removeCallbacks(pingTimedOut);
				pingTimeoutTimer = null;
			}
            pingCounter ++;
            if(pingCounter > 2){
                pingCounter = 0;
			    NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnPingTimedOut", null);
            } else {
                // Each retry sends a new ping number but records no send time with
                // MessageClassFactory.
                pingCount++;
            	BTLog.i(loggingEnabled, TAG, "Sending ping #" + pingCount);
                //trying starting it over.
                pingTimeoutTimer = new Handler();
                pingTimeoutTimer.postDelayed(pingTimedOut, 19000);
                sendSiteMessage("<msg t='site'><body action='playmaker'><ping data='"+ pingCount + "'/></body></msg>");

            }
		}
	};

	/**
	 * Scheduled by startPingingSitePC and removed by stopPingingSitePC or disconnect; at most one
	 * ping reply is awaited at a time.
	 */
	private Runnable sendPing = new Runnable() {
		@Override
		public void run() {
			pingCount++;
			BTLog.i(loggingEnabled, TAG, "sendPing called. Ping #" + pingCount);
			// Acts only when no reply is still awaited. The next sendPing is scheduled either way,
			// so the periodic chain continues while a timeout is pending.
			//start next pingTimer
			pingTimer.postDelayed(sendPing, PING_TIMEOUT_TIME);
			if(pingTimeoutTimer == null){
                if(pingTimeoutTimer != null) {
                    pingTimeoutTimer.removeCallbacks(pingTimedOut);
                    pingTimeoutTimer = null;
                }
                //start new timer for timeout
                pingTimeoutTimer = new Handler();
                pingTimeoutTimer.postDelayed(pingTimedOut, PING_TIMEOUT_TIME);

                //send off ping!
                Calendar pingCal = Calendar.getInstance();
                // Send time in milliseconds since local midnight: 01:02:03.004 gives 3600000 +
                // 120000 + 3000 + 4 = 3723004, stored with the ping number.
                long pingTime = pingCal.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60;
                pingTime += (long) (pingCal.get(Calendar.MINUTE) * 1000 * 60);
                pingTime += (long) (pingCal.get(Calendar.SECOND) * 1000);
                pingTime += (long) pingCal.get(Calendar.MILLISECOND);
                MessageClassFactory.GetSharedInstance().setPingSent(pingCount, pingTime);
                sendSiteMessage("<msg t='site'><body action='playmaker'><ping data='"+ pingCount + "'/></body></msg>");
            }
		}
	};

	/**
	 * Sends a stayAlive extension message to the client's active room and reposts itself every
	 * 30000 ms. handleMessage restarts it after each recognised message, so it first fires 30 s
	 * after the latest one.
	 */
	private Runnable sendStayAlive = new Runnable() {
		@Override
		public void run() {
			BTLog.i(loggingEnabled, TAG, "sendStayAlive called.");
			JSONObject params = new JSONObject();
			try {
				params.put("0", "stayAlive");
			}
			catch(JSONException e){
				
			}
			sfs.sendXtMessage("cymedex","pubMsg", params, sfs.activeRoomId);
			stayAliveTimer.postDelayed(sendStayAlive, 30000);
		}
	};
	
	/**
	 * Filled by handleEvent on the client's thread and drained by handleEventOnUiThread; every
	 * access holds the list's own lock.
	 */
	private ArrayList<SFSEvent> eventQueue = new ArrayList<SFSEvent>();
	/**
	 * Each run takes exactly one event, matching the single post made per queued event, so events
	 * are handled in arrival order. The assert fails if runs ever outnumber queued events.
	 */
	private Runnable handleEventOnUiThread = new Runnable() {
		@Override
		public void run() {
			SFSEvent evt;
			synchronized(eventQueue) {
				Assert.assertTrue("eventQueue is empty", !eventQueue.isEmpty());
				evt = eventQueue.remove(0);
			}
			
			if(evt.getName().equals("onAdminMessage")) {
				BTLog.i(loggingEnabled, TAG, "onAdminMessage: " + evt.getParams().toString() + ".");
		    	NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnAdminMessage", evt.getParams());
			}
			else if(evt.getName().equals("onConnection")) {
				BTLog.i(loggingEnabled, TAG, "onConnection: " + evt.getParams().toString() + ".");
				if(evt.getParams().getBool("success")) {
					// A new connection ends any disconnect that was asked for before it.
					tryingToDisconnect = false;
					// This needs to happen before notifications in order that we get into the correct state
					GameStateManager.sharedManager().postEvent("onConnection", null);
					NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnConnection", evt.getParams());
				}
				else {
					// We couldn't connect to smartfox.
					NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnConnectionLost", evt.getParams());
				}
			}
			else if(evt.getName().equals("onConnectionLost")) {
                BTLog.i(loggingEnabled, TAG, "onConnectionLost message received!");
				// A loss that follows disconnect() is not passed to the state manager or to
				// observers; that loss clears the flag.
				if (!tryingToDisconnect)
				{
					BTLog.i(loggingEnabled, TAG, "Connection Lost.  Event: " + evt.getName());
									
					// This needs to happen before notifications in order that we get into the correct state
					GameStateManager.sharedManager().postEvent("onConnectionLost", null);
					NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnConnectionLost", evt.getParams());
				}
				tryingToDisconnect = false;
			}
			else if(evt.getName().equals("onCreateRoomError")) {
				BTLog.i(loggingEnabled, TAG, "onCreateRoomError: " + evt.getParams().toString() + ".");
			}
			else if(evt.getName().equals("onDebugMessage")) {
				//We've got a debug message from smartfox.
				//We don't do anything with these typically.
				BTLog.i(loggingEnabled, TAG, "onDebugMessage: " + evt.getParams().toString() + ".");
			}
			else if(evt.getName().equals("onJoinRoom")) {
				BTLog.i(loggingEnabled, TAG, "onJoinRoom params: " + evt.getParams().toString());
				BTLog.i(loggingEnabled, TAG, "room: " + evt.getParams().get("room").toString());
				// The joined room is the target of sendMessage and sendSiteMessage; until it is
				// set, both only log an error.
				siteRoom = (Room)(evt.getParams().get("room"));
				tryingToJoinRoom = null;
				
				// This needs to happen before notifications in order that we get into the correct state
				GameStateManager.sharedManager().postEvent("onJoinedSmartfoxRoom", null);
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnJoinRoom", evt.getParams());
			}
			else if(evt.getName().equals("onJoinRoomError")) {
				String errorStr = evt.getParams().get("error").toString();
				BTLog.i(loggingEnabled, TAG, "onJoinRoomError: " + errorStr);
				
				HashMap<String, String> err = new HashMap<String, String>();
				err.put("error", errorStr);
				
				// Posted even in the already-in-room case below, so those observers get an error
				// notification followed by the join notification.
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnJoinRoomError", err);
				
				// Being already in the room is treated as a successful join.
				if (errorStr.equals("User is already in this room!"))
				{
					GameStateManager.sharedManager().postEvent("onJoinedSmartfoxRoom", null);
					NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnJoinRoom", evt.getParams());
				}
			}
			else if(evt.getName().equals("onLogin")) {
				BTLog.i(loggingEnabled, TAG, "onLogin: " + evt.getParams().toString() + ".");
				
				// This needs to happen before notifications in order that we get into the correct state
				GameStateManager.sharedManager().postEvent("onSmartfoxLogin", evt.getParams());
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnLogin", evt.getParams());
			}
			else if(evt.getName().equals("onLogout")) {
				BTLog.i(loggingEnabled, TAG, "onLogout called!");
				// Closes the socket on a background thread; the state events below are posted
				// without waiting for it to finish.
				disconnectOnly();
				// This needs to happen before notifications in order that we get into the correct state
				GameStateManager.sharedManager().postEvent("onSmartfoxLogout", evt.getParams());
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnLogout", evt.getParams());
			}
			else if(evt.getName().equals("onPrivateMessage")) {
				BTLog.i(loggingEnabled, TAG, "onPrivateMessage: " + evt.getParams().toString() + ".");
				
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnPrivateMessage", evt.getParams());
				
				handleMessage(evt);
			}
			else if(evt.getName().equals("onPublicMessage")) {
				BTLog.i(loggingEnabled, TAG, "onPublicMessage: " + evt.getParams().toString() + ".");
				
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnPublicMessage", evt.getParams());
				
				handleMessage(evt);
			}
			else if(evt.getName().equals("onRoomAdded")) {
				BTLog.i(loggingEnabled, TAG, "onRoomAdded: " + evt.getParams().toString() + ".");
			}
			else if(evt.getName().equals("onRoomDeleted")) {
				BTLog.i(loggingEnabled, TAG, "onRoomDeleted: " + evt.getParams().toString() + ".");
			}
			else if(evt.getName().equals("onRoomLeft")) {
				BTLog.i(loggingEnabled, TAG, "onRoomLeft: " + evt.getParams().toString() + ".");
			}
			else if(evt.getName().equals("onRoomListUpdate")) {
				BTLog.i(loggingEnabled, TAG, "onRoomListUpdate: " + evt.getParams().toString() + ".");
				
				// Let's try and join a room.
				if (tryingToJoinRoom != null)
				{	
					
					// Only a room present in the client's list is joined. Otherwise observers get
					// OnRoomNotAvailableError, tryingToJoinRoom stays set, and the next list
					// update tries again.
					Room r = sfs.getRoomByName(tryingToJoinRoom);
					if (r != null)
						sfs.joinRoom(tryingToJoinRoom, "buzzr00m", false, false, -1);
					else
					{	
						NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnRoomNotAvailableError", null);
					}
				} 
				else
				{
					
					// With no join pending, the list goes to the state manager and observers as a
					// plain update.
					GameStateManager.sharedManager().postEvent("onRoomListReceived", evt.getParams());
					NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnRoomListUpdate", evt.getParams());
				}
			}
			else if(evt.getName().equals("onExtensionResponse")) {
				// A logOK command from the extension counts as a login: the user id and name are
				// stored on the client. A missing userId leaves the id at -1, so loggedIn stays
				// false.
				SFSObject dataObj = evt.getParams().getObj("dataObj");
				if (dataObj != null) {
					String cmd = dataObj.getString("cmd");
					if ((cmd != null) && (cmd.equals("logOK"))) {
						
						String userIdStr = dataObj.getString("userId");
						int i = -1;
						if (userIdStr != null) {
							i = Integer.parseInt(userIdStr);
						}
						
						String userName = dataObj.getString("userName");
						sfs.myUserId = i;
						sfs.myUserName = userName;
						
						// This needs to happen before notifications in order that we get into the correct state
						GameStateManager.sharedManager().postEvent("onSmartfoxLogin", evt.getParams());
						NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnLogin", evt.getParams());
					}
				}
				
				BTLog.i(loggingEnabled, TAG, "onExtensionResponse: " + evt.getParams().toString() + ".");
				// Posted for every extension response, including a logOK one, after its login
				// notifications.
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnExtensionResponse", evt.getParams());
			}
			else if(evt.getName().equals("onUserLeaveRoom")) {
				BTLog.i(loggingEnabled, TAG, "onUserLeaveRoom: " + evt.getParams().toString() + ".");	
			}
			else {
				BTLog.e(loggingEnabled, TAG, "Unrecognized message: " + evt.getName());
			}
		}
	};
	
	/**
	 * Registers for each event name the dispatcher handles; an event not registered here never
	 * reaches handleEvent.
	 */
	private SmartFoxConnection() {
		sfs = new SmartFoxClient(false);
		sfs.addEventListener("onAdminMessage", this);
		sfs.addEventListener("onConnection", this);
		sfs.addEventListener("onConnectionLost", this);
		sfs.addEventListener("onCreateRoomError", this);
		sfs.addEventListener("onDebugMessage", this);
		sfs.addEventListener("onJoinRoom", this);
		sfs.addEventListener("onJoinRoomError", this);
		sfs.addEventListener("onLogin", this);
		sfs.addEventListener("onLogout", this);
		sfs.addEventListener("onPrivateMessage", this);
		sfs.addEventListener("onPublicMessage", this);
		sfs.addEventListener("onRoomAdded", this);
		sfs.addEventListener("onRoomDeleted", this);
		sfs.addEventListener("onRoomLeft", this);
		sfs.addEventListener("onRoomListUpdate", this);
		sfs.addEventListener("onExtensionResponse", this);
		sfs.addEventListener("onUserLeaveRoom", this);
	}
	
	public static SmartFoxConnection getInstance() {
		return inst;
	}
	
	public String getSitePlayerName() {
		return sitePlayerName;
	}
	
	public String getSitePlayerID() {
		return sitePlayerID;
	}
	
	public String getSitePlayerPIN() {
		return sitePlayerPIN;
	}
	
	public boolean connected() {
		return sfs.isConnected();
	}
	
	public boolean loggedIn() {
		// A user id of -1, as left by a logOK response without userId, counts as not logged in
		// even while connected.
		return (connected() && (sfs.myUserId != -1));
	}
	
	public String getMyUserName() {
		// Returns an empty string rather than null when there is no client or no name.
		return ((sfs != null) ? ((sfs.myUserName != null) ? sfs.myUserName : "" ) : "");
	}
	
	public void logoffSitePC() {
		BTLog.i(loggingEnabled, TAG, "logoffSitePC called.");
		// Sent only while logged in with a joined room, as a public message to the whole room
		// rather than privately to the site PC.
		if(loggedIn() && siteRoom != null) {
			sfs.sendPublicMessage("<msg t='site'><body action='playmaker'><logoff/></body></msg>", siteRoom.getId());
		}
	}
	
	public void forcedLogoffSitePC() {
		BTLog.i(loggingEnabled, TAG, "forcedLogoffSitePC called.");
		// Sends the same logoff message under the same conditions as logoffSitePC.
		if(loggedIn() && siteRoom != null) {
			sfs.sendPublicMessage("<msg t='site'><body action='playmaker'><logoff/></body></msg>", siteRoom.getId());
		}
	}

	/**
	 * Cancels a pending ping timeout so it cannot fire during the new connection, then connects on
	 * a new thread. The outcome arrives later as an onConnection event.
	 */
	public void connect() {
		BTLog.i(loggingEnabled, TAG, "connect called.");
		if(pingTimeoutTimer != null) {
			pingTimeoutTimer.removeCallbacks(pingTimedOut);
			pingTimeoutTimer = null;
		}
		// Connect off the UI thread.
		Thread t = new Thread() { 
		    public void run() {
	        	connectToSmartfox();
		    }
		};
		
		try {
			t.start();
		} catch(NullPointerException e) {
			BTLog.e(false, TAG, e.getMessage());
		}
	}
	
	public void connectToSmartfox()
	{
	    // Blocks the calling thread in sfs.connect; locking on the client serialises concurrent
	    // calls of this method. Failures are only logged here.
	    synchronized(sfs) {
	    	try
	    	{
	    		sfs.connect(URLManager.getURL("SmartFoxURL"), 29999);
	    	}
	    	catch(Exception ex)
	    	{
	    		// Something went wrong?
	    		BTLog.i(loggingEnabled, TAG, "Exception on connect: " + ex.getMessage());
	    	}
	    }
	}
	
	/**
	 * Closes the socket without touching the timers or tryingToDisconnect, so the resulting
	 * connection loss is reported unless disconnect ran first.
	 */
	public void disconnectOnly()
	{
		
		// Disconnect off the UI thread.
		Thread t = new Thread() { 
		    public void run() {
			    sfs.disconnect();
		    }
		};
		t.start();
	}
	
	/**
	 * Does not close the socket. It stops all three timers, marks the next connection loss as
	 * expected and asks the site PC to log off. When not connected it does nothing.
	 */
	public void disconnect() {
		BTLog.i(loggingEnabled, TAG, "disconnect called.");
		if(connected()) {
			tryingToDisconnect = true;
			
			if(stayAliveTimer != null) {
				stayAliveTimer.removeCallbacks(sendStayAlive);
				stayAliveTimer = null;
			}
			
			if(pingTimer != null) {
				pingTimer.removeCallbacks(sendPing);
				pingTimer = null;
			}
			
			if(pingTimeoutTimer != null) {
				pingTimeoutTimer.removeCallbacks(pingTimedOut);
				pingTimeoutTimer = null;
			}
			
			logoffSitePC();
		}
	}
	
	/**
	 * disconnect runs first so the timers stop and the loss is hidden. If the client then raises
	 * onLogout, the dispatcher closes the socket through disconnectOnly.
	 */
	public void hardDisconnect() {
		BTLog.i(loggingEnabled, TAG, "hardDisconnect called.");
		if(connected()) {
			// First, log off.
			disconnect();
			// Then kill the connection to smartfox with no regrets.
			this.sfs.logout();
		}
	}
	
	/**
	 * Blocks the calling thread for 2000 ms between the logoff and the new connect; on the UI
	 * thread this also holds back queued events.
	 */
	public void reconnect() {
		disconnect();
		
		try {
			Thread.sleep(2000);
		
		} catch (InterruptedException e) {
			BTLog.e(false, TAG, e.getMessage());
		}
		
		connect();
	}

	/**
	 * Only stores the values; loginToSitePC reads them when it builds the logon message.
	 */
	public void setLoginCredentials(String playerName, String playerID, String playerPIN, String avatar_crc) {
		BTLog.i(loggingEnabled, TAG, "setLoginCredentials called.");
		sitePlayerName = playerName;
		sitePlayerID = playerID;
		sitePlayerPIN = playerPIN;
		avatarCRC = avatar_crc;
	}
	
	// Escapes a value for use inside a quoted XML attribute.
	private static String xmlAttr(String value) {
		// A null value becomes the literal text null, because String.valueOf returns "null" for a
		// null reference. Other values get markup characters entity-encoded, so a quote cannot end
		// the attribute early.
		return value == null ? String.valueOf(value) : TextUtils.htmlEncode(value);
	}
	
	public void loginToSitePC() {
		BTLog.i(loggingEnabled, TAG, "loginToSitePC called.");
		// A null avatar CRC is sent as an empty attribute instead of the text null.
		String s = avatarCRC;
		if(avatarCRC == null) {
			s = "";
		}
		String loginStr = "<msg t='site'><body action='playmaker'><logon playerid='" + xmlAttr(sitePlayerID) 
		               + "' pin='" + xmlAttr(sitePlayerPIN) 
		               + "' handle='" + xmlAttr(sitePlayerName)
		               + "' avatar_crc='" + xmlAttr(s)
		               + "' playmakertypeid='6' /></body></msg>";
		
		// Needs a joined site room; otherwise sendMessage drops the logon with only a log line.
		sendMessage(loginStr);
	}
	
	/**
	 * Builds a throwaway user name from the version digits and a random number. For a version of
	 * v1.2.3 the digits are 123, and a random value of 4321 gives a123004321. If the version does
	 * not reduce to exactly three characters, only an error is logged and no login is sent.
	 */
	public void loginToSmartFox() {
		BTLog.i(loggingEnabled, TAG, "loginToSmartFox called.");
		
		//Get the marketing version for the login request.
		String dotlessVersion = new String(VersionManager.sharedManager().version()).replace(".", "");
		// remove 'v.'
		dotlessVersion = dotlessVersion.substring(1);	
		if (!(dotlessVersion.length() == 3)) {
			BTLog.e(loggingEnabled, TAG, "the marketing version number needs to be 3 characters exactly without the '.'");	
		} else {
			//Generate a random number of 6 characters.
			int randInt = Math.abs(new Random().nextInt() % 1000000);
			String num = new Integer(randInt).toString();
			String numStr = num.substring(0, num.length()<6? num.length(): 6);
			// Values under 100000 have fewer than six digits and are zero-padded, so 42 becomes
			// 000042.
			if(numStr.length() < 6)
			{
				numStr =  String.format("%06d", randInt);	
			}
			String randName = new String("a" + dotlessVersion + numStr);
	
			sfs.login("mobileCustomLoginZone", randName, "");			
			
		}

	}
	
	public void getRoomList()
	{
		BTLog.i(loggingEnabled, TAG, "getRoomList called.");
		
		sfs.getRoomList();
	}
	
	/**
	 * The join is deferred: the extension's reply arrives as onRoomListUpdate, where the stored
	 * name is joined if the list contains it.
	 */
	public void joinRoom(String room) {
		BTLog.i(loggingEnabled, TAG, "joinRoom called.");
		tryingToJoinRoom = room;
		String[] args = { room };
		this.sfs.sendXtMessage("MobileHelperExtension", "getCustomRoomList", args);
	}
	
	/**
	 * Broadcasts to every user in the site room. With no room it only logs; with a dropped
	 * connection it tells the state manager but no NotificationCenter observers.
	 */
	public void sendMessage(String msg) {
		BTLog.i(loggingEnabled, TAG, "sendMessage called.");
		if(siteRoom == null) {
			BTLog.e(loggingEnabled, TAG, "siteRoom is null");
		}
		else if(!sfs.isConnected()) {
			BTLog.e(loggingEnabled, TAG, "Somehow we've lost the connection to smartfox.");
			GameStateManager.sharedManager().postEvent("onConnectionLost", null);
		}
		else {
			sfs.sendPublicMessage(msg, siteRoom.getId());
		}
	}
	
	/**
	 * Sends privately to the site PC's user id learned from its welcome message; before that
	 * message arrives, siteUserId is still 0. The guards are the same as in sendMessage.
	 */
	public void sendSiteMessage(String msg) {
		BTLog.i(loggingEnabled, TAG, "sendSiteMessage called.");
		if(siteRoom == null) {
			BTLog.e(loggingEnabled, TAG, "siteRoom is null");
		}
		else if(!sfs.isConnected()) {
			BTLog.e(loggingEnabled, TAG, "Somehow we've lost the connection to smartfox.");
			GameStateManager.sharedManager().postEvent("onConnectionLost", null);
		}
		else {
			sfs.sendPrivateMessage(msg, siteUserId, siteRoom.getId());
		}
	}
	
	public void sendSiteKeyPress(int key) {
		BTLog.i(loggingEnabled, TAG, "sendSiteKeyPress called with key: " + key + ".");
		sendSiteMessage("<msg t='site'><body action='playmaker'><key code='" + key + "' data=''/></body></msg>");
	}
	
	public void getGameList() {
		BTLog.i(loggingEnabled, TAG, "getGameList called.");
		sendSiteMessage("<msg t='site'><body action='playmaker'><gamelist/></body></msg> ");	
	}
	
	public boolean roomExists(String room) {
		return sfs.getRoomByName(room) != null;
	}
	
	public void setRoomFilter(ArrayList<String> roomNameList) {
	}
	
	/**
	 * Restarts the ping cycle; the first ping goes out 60000 ms from now, not immediately.
	 */
	public void startPingingSitePC() {
		BTLog.i(loggingEnabled, TAG, "startPingingSitePC called.");
		pingCounter = 0;
		if(pingTimer != null) {
			pingTimer.removeCallbacks(sendPing);
			pingTimer = null;
		}
		
		pingTimer = new Handler();
		pingTimer.postDelayed(sendPing, PING_TIMEOUT_TIME);
	}
	
	/**
	 * Stops both ping timers but leaves the stay-alive timer running.
	 */
	public void stopPingingSitePC() {
		BTLog.i(loggingEnabled, TAG, "stopPingingSitePC called.");
		pingCounter = 0;
		if(pingTimer != null) {
			pingTimer.removeCallbacks(sendPing);
			pingTimer = null;
		}
		if(pingTimeoutTimer != null) {
			pingTimeoutTimer.removeCallbacks(pingTimedOut);
			pingTimeoutTimer = null;
		}
	}

	@Override
	public void handleEvent(SFSEvent evt) {
		// Called on the client's thread; adding and posting under one lock keeps exactly one post
		// per queued event.
		synchronized(eventQueue) {
			eventQueue.add(evt);
			handler.post(handleEventOnUiThread);
		}
	}

	private void handleMessage(SFSEvent evt) {
		Object messageValue = evt.getParams().get("message");
		String message = messageValue != null ? messageValue.toString() : null;
		if(message != null)
		{
			BTLog.i(loggingEnabled, TAG, "Message: {" + message + "}");
			
			// Here we would figure out what the message is about.
			Object messageObj = MessageClassFactory.GetSharedInstance().getObjFromMsg(message);
			BTLog.i(true, TAG, "messageObj is kindof: " + messageObj.getClass().getName());
			if(messageObj.getClass().getName().contains("Unknown")) {
				BTLog.i(loggingEnabled, TAG, "Unknown Message: " + evt.getParams().toString());				
			}
			// The branches below differ only in timer and id bookkeeping; every message object, of
			// any type, still reaches postMessage.
			if(messageObj instanceof Message_Welcome) {
				// Remember the site PC's user id for private messages
				siteUserId = ((Integer)(evt.getParams().get("userId"))).intValue();
			} else if(messageObj instanceof Message_Ping){
				// A ping reply cancels the pending timeout and clears the retry count, so sendPing
				// sends again on its next run.
				if(pingTimeoutTimer != null) {
					pingTimeoutTimer.removeCallbacks(pingTimedOut);
					pingTimeoutTimer = null;
				}
				pingCounter = 0; //reset counter to 0 for when we do a send ping
				NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnPing", null);
			} else if (!(messageObj instanceof Message_Unknown) && !tryingToDisconnect) {
				// Any other recognised message postpones the stay-alive by restarting its 30000 ms
				// delay; nothing restarts it while a disconnect is pending.
				if(stayAliveTimer != null) {
					stayAliveTimer.removeCallbacks(sendStayAlive);
					stayAliveTimer = null;
				}
				
				stayAliveTimer = new Handler();
				stayAliveTimer.postDelayed(sendStayAlive, 30000);	
			}
			
			// Messages are handed to the game state manager to be handled on the main GUI thread.
			GameStateManager.sharedManager().postMessage(messageObj);
			

		} else {
			BTLog.e(loggingEnabled, TAG, "Couldn't find message in evt.params!  onPrivateMessage event: " + evt.getParams().toString() + ".");
		}
	}

}
