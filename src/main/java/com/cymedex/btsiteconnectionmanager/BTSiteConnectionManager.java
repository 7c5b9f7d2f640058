/*
 * Keeps one shared SmartFox connection and moves it up a ladder of SiteConnectionState values,
 * each handled by a state object that changeConnectionState builds by reflection from a map keyed
 * by that enum. SmartFox events arrive on client threads and are posted to the Handler. There they
 * are parsed by MessageClassFactory and fanned out to the registered listeners, and state changes
 * reach listeners the same way. Timers on the same Handler send stayAlive and ping messages, run a
 * two-second periodic update of the current state, and drop back to NOT_CONNECTED when no data
 * arrives for forty seconds while in a room. Blocking SmartFox calls run on new threads, a
 * connectivity receiver resets the state on every network change, and initialize must run before
 * sharedManager returns anything but null.
 */
package com.cymedex.btsiteconnectionmanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.cymedex.android.mobileplaymaker.Messages.MessageClassFactory;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameData;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameList;
import com.cymedex.android.mobileplaymaker.Messages.Message_Ingame;
import com.cymedex.android.mobileplaymaker.Messages.Message_MessageBox;
import com.cymedex.android.mobileplaymaker.Messages.Message_Unknown;
import com.cymedex.android.mobileplaymaker.Messages.Message_Welcome;
import com.cymedex.android.mobileplaymaker.Utils.ProfileTimer;
import com.cymedex.android.mobileplaymaker.ViewControllers.KeyPressDelegate;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject_ConnectedToSmartFox;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject_JoinedToCymedexGameChannel;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject_JoinedToSiteRoom;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject_LoggedInToSmartFox;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject_LoggedIntoCymedexSite;
import com.cymedex.btsiteconnectionmanager.states.BTSiteConnectionStateObject_NotConnected;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;
import it.gotoandplay.smartfoxclient.SmartFoxClient;
import it.gotoandplay.smartfoxclient.data.Room;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through sharedManager(). It drives a chain of state objects from NOT_CONNECTED
 * up to JOINED_CYMEDEX_GAME_CHANNEL and fans server messages and state changes out to listeners
 * on the handler's thread.
 */
public class BTSiteConnectionManager implements BTSiteConnectionStateObject.BTSiteConnectionStateObjectDelegate, KeyPressDelegate {

	/* **************************************
	 * CLASSES FOR THE BTSITECONNECTIONMANAGER
	 * ************************************** */
	
	public static abstract class StateChangeListener {
		/**
		 * Invoked when the network connection changes or the BTSiteConnectionManager's current state changes.
		 * @param connectionStateString A descriptive string giving an overall idea of the network connection ("Wifi", "Mobile", "WiMax", "Unknown", or "----" if there's no network at all)
		 * @param connectionState The current SiteConnectionState that the BTSiteConnectionManager has.  A useful way to get this is by calling BTSiteConnectionManager.sharedManager().getCurrentState();
		 */
		public abstract void onStateChange(String connectionStateString, SiteConnectionState connectionState); 
	}
	
	/**
	 * Whether a listener goes into the map of addMessageListener or of addInGameMessageListener
	 * decides whether it sees Message_Ingame objects or every other kind; either way onMessage
	 * runs on the handler's thread.
	 */
	public static abstract class MessageListener {
		/**
		 * Invoked when we receive a Message from the server.
		 * @param messageObj The object the MessageClassFactory built from the server message (a Message_Unknown if it could not be parsed).
		 */
		public abstract void onMessage(Object messageObj);
	}
	
	/**
	 * Unlike the other listeners, this one is called directly on the thread that calls
	 * triedToJoinRoomWhichDoesNotExist, and anything it throws is swallowed there.
	 */
	public static abstract class RoomDoesNotExistListener {
		/**
		 * Invoked whenever there is an attempt to join a room that does not exist.
		 */
		public abstract void onRoomDoesNotExist();
	}
	
	/**
	 * onGameOver is posted to the handler, so it runs after onGameOverRequest has already
	 * returned.
	 */
	public static abstract class GameOverListener {
		/**
		 * Invoked when a game over request is received.
		 */
		public abstract void onGameOver();
	}
	
	/**
	 * Ordinals are compared in several places, so the numbers matter: NOT_CONNECTED is 0,
	 * JOINED_TO_SITE_ROOM is 3, LOGGED_IN_TO_CYMEDEX_SITE is 4 and JOINED_CYMEDEX_GAME_CHANNEL is
	 * 5. For example, pings need ordinal 4 or higher and the data timeout needs 3 or higher.
	 */
	public enum SiteConnectionState {
		/**
		 * Waiting for a valid network connection before attempting to connect to SmartFox.
		 */
		NOT_CONNECTED,
		/**
		 * Waiting for a login response message from SmartFox
		 */
		CONNECTED_TO_SMARTFOX,
		/**
		 * Waiting to join a room
		 */
		LOGGED_IN_TO_SMARTFOX,
		/**
		 * Waiting for a message saying that we've joined a site (a SmartFox room).
		 */
		JOINED_TO_SITE_ROOM,
		/**
		 * Waiting for a welcome message from the Cymedex server.
		 */
		LOGGED_IN_TO_CYMEDEX_SITE,
		/**
		 * Waiting for a game to start
		 */
		JOINED_CYMEDEX_GAME_CHANNEL
	} // this enum MUST be ordered from least connected to most connected


	/* **************************************
	 *  CLASSES USED FOR LOGGING/DEBUGGING
	 * ************************************** */
	
	public static class LogEntry {
		/**
		 * CONNECTION marks state and network changes, MESSAGE marks sent and received messages,
		 * and PROFILE marks the timings that the sfs wrappers record.
		 */
		public enum Type { GENERIC, CONNECTION, MESSAGE, PROFILE}
		public enum Severity { NORMAL, WARNING, ERROR }
		
		public final Date date;
		public final Type type;
		public final Severity severity;	
		public final String title;
		/**
		 * Not final because AddLogEntryRunnable raises it on the last entry when the same title is
		 * logged again in a row.
		 */
		public int count = 1;
		public final String content;
		
		/**
		 * The timestamp is taken when connLog builds the entry, which is before the handler
		 * appends it.
		 */
		public LogEntry(Type type, Severity severity, String title, String content) {
			this.date = new Date(System.currentTimeMillis());
			this.type = type;
			this.severity = severity;
			this.title = title;
			this.count = 1;
			this.content = content;
		}
		
		/**
		 * Produces one line of the file that writeLogToFile writes, in the form date, type,
		 * severity, title(count), content.
		 */
		public String toString() {
			return date + ", " + type + ", "+severity+", "+title+"("+count+"), "+content;
		}
	}
	
	/**
	 * Runs on the handler's thread, so connLog calls made from background threads are appended in
	 * the order they were posted.
	 */
	private class AddLogEntryRunnable implements Runnable {
		/**
		 * Trimming runs before each append, so the list can briefly hold one entry more than this
		 * limit.
		 */
		private static final int MAX_CONN_LOG_ENTRIES = 1000;
		private LogEntry entry;
		AddLogEntryRunnable(LogEntry entry) {this.entry = entry;}
		public void run() {
			Log.v("Conn Log", entry.type.name()+", "+entry.severity.name()+", "+entry.title+", "+entry.content);
			// The empty check guards the get below. With 1001 entries, the loop trims to 1000, and
			// a new title brings the list back to 1001.
			if (allLogEntries.size()>0) {
				while (allLogEntries.size() > MAX_CONN_LOG_ENTRIES) allLogEntries.remove(0);
				// Repeated titles are collapsed into the last entry's count
				LogEntry lastInAll = allLogEntries.get(allLogEntries.size()-1);
				// Only consecutive repeats collapse. A repeat keeps the first entry's date and
				// content and drops its own, so three identical titles in a row give one entry
				// with count 3.
				if (lastInAll.title.equals(entry.title)) lastInAll.count++;
				else allLogEntries.add(entry);
			} else allLogEntries.add(entry);
		}
	}
	
	/**
	 * Static, so the log outlives and is shared by any instance that initialize creates.
	 */
	public static List<LogEntry> allLogEntries = new ArrayList<LogEntry>();
	/**
	 * Null arguments become "(none)". The entry itself is added later, when the handler runs the
	 * posted runnable.
	 */
	public void connLog(LogEntry.Type type, LogEntry.Severity severity, String title, String content) {
		if (title==null) title = "(none)";
		LogEntry entry = new LogEntry(type, severity, title, content!=null ? content : "(none)");
		handler.post(new AddLogEntryRunnable(entry));
	}
	
	public static void writeLogToFile(String filename){
		// Overwrites any existing file at that path. An IOException is printed and otherwise
		// ignored; the file is closed either way.
		try (FileWriter fw = new FileWriter(new File(filename))) {
			// Iterates the shared list as it stands, in insertion order, one toString line per
			// entry.
			for (LogEntry logEntry : allLogEntries) {
				fw.append(logEntry.toString()+"\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the shared list at once, on the caller's thread.
	 */
	public static void clearLog() {
		allLogEntries.clear();
	}
	
	/* **************************************
	 *  THE BASE BTSITECONNECTIONMANAGER
	 * ************************************** */
	
	private static BTSiteConnectionManager inst = null;
	protected static final String TAG = "BTSiteConnectionManager";
	
	/**
	 * Replaces any earlier instance. The earlier one's receiver, timers and client stay as they
	 * were unless shutdown was called first. The constructor connects straight away.
	 */
	public static void initialize(Context context, String gameServerAddress, int port, boolean debug) {
		inst = new BTSiteConnectionManager(context, gameServerAddress, port, debug);
	}
	
	/**
	 * Any exception from cleanup is dropped. inst is left set, so sharedManager still returns the
	 * shut-down instance afterwards.
	 */
	public static void shutdown(){
		if (inst != null) {
			try {
				inst.cleanup();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Returns null until initialize has run.
	 */
	public static BTSiteConnectionManager sharedManager() { return inst; }
	
	/**
	 * The receiver is unregistered first so that no later network change can call
	 * changeConnectionState while the teardown is in progress.
	 */
	private void cleanup() {
		context.unregisterReceiver(this.connectivityChangeReceiver);
		// The client's socket is closed; its loss no longer reaches this manager.
		if (sfs != null) {
			sfsRemoveEventListener("onConnectionLost", onConnectionLost);
			sfs.disconnect();
		}
		// This also ends the self-rescheduling ping, stayAlive and periodic-update runnables,
		// which otherwise repost themselves forever.
		handler.removeCallbacksAndMessages(null); // removes all pending callbacks
	}
		
	/**
	 * Used by hasNetworkConnection and getConnectionStateString to read the active network.
	 */
	private ConnectivityManager connectivityManager;	
	
	/**
	 * These maps act as sets, and every value is true. ConcurrentHashMap lets listeners be added
	 * or removed while the handler iterates a map. It rejects null keys, which is why the add
	 * methods check for null.
	 */
	private Map<StateChangeListener, Boolean> stateChangeListeners;
	private Map<MessageListener, Boolean> messageListeners;
	private Map<MessageListener, Boolean> inGameMessageListeners; /** For ingame messages (Message_Ingame) we keep a separate set of messageListeners so that the Game Activities can separate themselves from, say, the Site page. */
	private Map<RoomDoesNotExistListener, Boolean> roomDoesNotExistListeners;
	private Map<GameOverListener, Boolean> gameOverListeners;
	
	private BTSiteConnectionManager() { }
	
	// the initialize function, which intializes the sharedmanager, instantiates this private constructor.
	private BTSiteConnectionManager(Context context_, String gameServerAddress, int port_, boolean debug_) {
		// The maps and connectStateObjectMap must be filled before connect() at the end, because
		// changeConnectionState looks up the state class and notifyListenersOfStateChange iterates
		// stateChangeListeners.
		stateChangeListeners = new ConcurrentHashMap<StateChangeListener, Boolean>();
		messageListeners = new ConcurrentHashMap<MessageListener, Boolean>();
		inGameMessageListeners = new ConcurrentHashMap<MessageListener, Boolean>();
		roomDoesNotExistListeners = new ConcurrentHashMap<RoomDoesNotExistListener, Boolean>();
		gameOverListeners = new ConcurrentHashMap<GameOverListener, Boolean>();
		
		context = context_;
		debug = debug_;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From here on, every connectivity broadcast drives the state back through NOT_CONNECTED;
		// see connectivityChangeReceiver.
		context.registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		smartFoxUrlStr = gameServerAddress;
		smartFoxPort = port_;
		
		// Each class must expose a public constructor taking (BTSiteConnectionStateObjectDelegate,
		// SiteConnectionState), since changeConnectionState finds it by reflection. A state left
		// out of this map makes the lookup fail and falls back to a NotConnected object.
		connectStateObjectMap.put(SiteConnectionState.NOT_CONNECTED,     BTSiteConnectionStateObject_NotConnected.class);
		connectStateObjectMap.put(SiteConnectionState.CONNECTED_TO_SMARTFOX,   BTSiteConnectionStateObject_ConnectedToSmartFox.class);
		connectStateObjectMap.put(SiteConnectionState.LOGGED_IN_TO_SMARTFOX,    BTSiteConnectionStateObject_LoggedInToSmartFox.class);
		connectStateObjectMap.put(SiteConnectionState.JOINED_TO_SITE_ROOM,       BTSiteConnectionStateObject_JoinedToSiteRoom.class);
		connectStateObjectMap.put(SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE, BTSiteConnectionStateObject_LoggedIntoCymedexSite.class);
		connectStateObjectMap.put(SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL,   BTSiteConnectionStateObject_JoinedToCymedexGameChannel.class);
		
		// sfs is still null here, so the ping that startSendingSitePings sends at once is skipped
		// and only rescheduled. The data timeout it arms is cancelled again when connect() enters
		// NOT_CONNECTED.
		startSendingSitePings();
		startSendingStayAliveMessages();
		
		// The first periodic update fires 2000 ms after construction, and each run then schedules
		// the next.
		handler.postDelayed(periodicUpdateRunnable, PERIODIC_UPDATE_INTERVAL);
		
		connect(); // always start with connect
	}
	
	
	/* **************************************
	 *  LISTENERS
	 * ************************************** */
	
	/**
	 * A new StateChangeListener will be notified (onStateChange) whenever the connection state changes.
	 * @param listener
	 */
	public void addStateChangeListener(StateChangeListener listener) {
		// Notifies every registered listener, not just the new one, so a new listener learns the
		// current state without waiting for a change.
		if ( listener != null ) {
			stateChangeListeners.put(listener, true);
			notifyListenersOfStateChange();
		}// if
	} // addStateChangeListener
	
	/**
	 * Whenever a message is received from the server this gives you (or any other entity) a chance to process that information.  Message_Ingame messages go only to the InGameMessageListeners; all other messages go to the listeners added here.
	 * @param listener The MessageListener (and subclass) that should be notified when any non-ingame message arrives
	 */
	@Override
	public void addMessageListener(MessageListener listener) {
		// Adding the same listener twice leaves one entry, since the listener is the map key.
		if (listener!=null) messageListeners.put(listener, true);
	}
	
	@Override
	public void removeMessageListener(MessageListener listener) {
		// A null argument throws NullPointerException, because ConcurrentHashMap rejects null
		// keys; the same holds for the other remove methods.
		messageListeners.remove(listener);
	}

	/**
	 * Registers a listener for ingame messages (Message_Ingame).
	 * @param listener
	 */
	public void addInGameMessageListener(MessageListener listener) {
		// Only Message_Ingame objects reach the listeners in this map.
		if (listener!=null) inGameMessageListeners.put(listener, true);
	}
	
	public void removeInGameMessageListener(MessageListener listener) {
		inGameMessageListeners.remove(listener);
	}

	/**
	 * Duplicates collapse to one entry, as with the other add methods.
	 */
	public void addRoomDoesNotExistListener(RoomDoesNotExistListener listener) {
		if (listener!=null) roomDoesNotExistListeners.put(listener, true);
	}
	public void removeRoomDoesNotExistListener(RoomDoesNotExistListener listener) {		
		roomDoesNotExistListeners.remove(listener);
	}

	/**
	 * A null listener is ignored.
	 */
	public void addGameOverListener(GameOverListener listener) {
		if (listener!=null) gameOverListeners.put(listener, true);
	}
	public void removeGameOverListener(GameOverListener listener) {		
		gameOverListeners.remove(listener);
	}
	
	
	/**
	 * Only the active network counts. It is null when there is none and must be fully CONNECTED,
	 * not merely connecting.
	 */
	public boolean hasNetworkConnection() {
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return ( netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED );
	}
	
	/** 
	 * Remove StateChangeListener
	 */
	public void removeStateChangeListener(StateChangeListener listener) {
		stateChangeListeners.remove(listener);
	} // removeStateChangeListener
	
	/**
	 * An active mobile network of subtype TYPE_MOBILE_HIPRI gives "Mobile", a connected type with
	 * no case gives "Unknown", and no connected active network keeps "----".
	 */
	public String getConnectionStateString() {
		String connectionStr = "----";
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
			switch (netInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI: connectionStr = "Wifi"; break;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					connectionStr = "Mobile";
					break;
				case ConnectivityManager.TYPE_WIMAX: connectionStr = "WiMax"; break;
				default: connectionStr = "Unknown"; break;
			}
		}
		return connectionStr;
	}
	
	
	/**
	 * Starts at 0 and goes up by one per ping actually sent, so the pings carry data 0, 1, 2, and
	 * so on. killConnection does not reset it.
	 */
	private long pingCount;
	
	
	/**
	 * Bound to the looper of the thread that constructs the manager; every runnable posted here,
	 * including listener callbacks, runs on that thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Returns an empty string instead of null until setSmartfoxUserName has been called.
	 */
	public String getMyUserName() {
    	return smartfoxUserName != null ? smartfoxUserName : "";
    }
	
	
	/**
	 * The target the state objects read through getDesiredState; states compare it with their own
	 * to decide how far to climb.
	 */
	protected SiteConnectionState desiredState = SiteConnectionState.NOT_CONNECTED;
	
	/**
	 * Set the desired state to connect to.  This is processed on the handler's thread.
	 * @param desiredState
	 */
	public void setDesiredConnectionState(final SiteConnectionState desiredState) {
		// The assignment and the update run together on the handler's thread, so the state object
		// sees the new target on the same pass as its update.
		handler.post(new Runnable() { public void run() {
			BTSiteConnectionManager.this.desiredState = desiredState;
			if (currentState != null) currentState.update();
		}});
	}
	
	/**
	 * Builds a new client each time. The event listeners are attached before entering
	 * NOT_CONNECTED so that no event from the new client is missed.
	 */
	private void connect() {
     	sfs = new SmartFoxClient(debug);

		// register smartfox events listeners
		sfsAddEventListener("onAdminMessage", onAdminMessageHandler);
		sfsAddEventListener("onDebugMessage", onDebugMessage);
		sfsAddEventListener("onPrivateMessage", onPrivateMessage);
		sfsAddEventListener("onPublicMessage", onPublicMessage);		
		sfsAddEventListener("onConnectionLost", onConnectionLost);
		
		// If the current object is already NOT_CONNECTED, for example after killConnection from
		// that state, it is updated rather than replaced.
		changeConnectionState(SiteConnectionState.NOT_CONNECTED); // kicks things off
		
		// With no network at all, the user is warned after 10 s unless a connectivity broadcast
		// cancels the warning first.
		if (!hasNetworkConnection()) restartDisconnectedForTooLongTimout();
	}
	
	/** Stops the current state, drops the SmartFox client and starts over with a fresh connection. */
	@Override
	public void killConnection() {
		// Listeners are detached from the old client so that late events from it cannot reach this
		// manager once it is replaced, and its socket is closed.
		if (currentState != null) currentState.stop();
		if (sfs != null) {
			sfsRemoveEventListener("onAdminMessage", onAdminMessageHandler);
			sfsRemoveEventListener("onDebugMessage", onDebugMessage);
			sfsRemoveEventListener("onPrivateMessage", onPrivateMessage);
			sfsRemoveEventListener("onPublicMessage", onPublicMessage);
			sfsRemoveEventListener("onConnectionLost", onConnectionLost);
			sfs.disconnect();
		}
		sfs = null;
		// connect() assigns a fresh client right away, so sfs is null only for the span between
		// these two lines.
		connect();
	}
	
	
	
	///////////////
	// CONNECTION STATE OBJECTS SUBSYSTEM
	///////////////	
	private BTSiteConnectionStateObject currentState;
	/**
	 * Filled once in the constructor and read by changeConnectionState.
	 */
	private EnumMap<SiteConnectionState, Class<?>> connectStateObjectMap  = new EnumMap<SiteConnectionState, Class<?>>(SiteConnectionState.class);
	
	@Override
	public SiteConnectionState getDesiredState() {
		return desiredState;
	}
	
	/**
	 * currentState is non-null after initialize, because changeConnectionState always installs an
	 * object, falling back to NotConnected.
	 */
	@Override
	public SiteConnectionState getCurrentState() {
		return currentState.state;
	}
	
	public String getCurrentStateName() {
		return currentState.state.name();
	}
	
	@Override
	public void changeConnectionState(SiteConnectionState newState) {
		changeConnectionState(newState, true);
	}
	
	/**
	 * Going from CONNECTED_TO_SMARTFOX to JOINED_TO_SITE_ROOM stops the old object, builds the new
	 * one, and calls start(doUpdate). Because ordinal 3 is at least 3, it then re-arms the data
	 * timeout, logs, and notifies listeners.
	 */
	@Override
	public void changeConnectionState(SiteConnectionState newState, boolean doUpdate) {
		String logmsg = "changeConnectionState, changing from " + (currentState != null ? currentState.state : "(null)") + " -> " + newState;
		Log.v(TAG, logmsg);
		
		if (currentState != null) {
			// Asking for the state already held neither stops nor rebuilds it. Listeners are not
			// notified on this path, and doUpdate only decides whether update() runs.
			if (currentState.state == newState) {
				if (doUpdate) currentState.update();
				return;
			} else currentState.stop();
		}
		
		connLog(LogEntry.Type.CONNECTION, LogEntry.Severity.NORMAL, logmsg, null);
		
		// A missing entry gives null, and getConstructor on null throws inside the try below.
		Class<?> stateClass = connectStateObjectMap.get(newState);
		 
		BTSiteConnectionStateObject nextState = null;
		try {
			// Any reflection failure is printed and leaves nextState null.
			Constructor<?> ct = stateClass.getConstructor(BTSiteConnectionStateObject.BTSiteConnectionStateObjectDelegate.class, SiteConnectionState.class);
			nextState = (BTSiteConnectionStateObject) ct.newInstance(this, newState);
		} catch (Exception e) { e.printStackTrace(); }
		        
		// Guarantees a running state object even when construction failed. In that case the
		// installed state can differ from newState.
		currentState = nextState != null ? nextState : new BTSiteConnectionStateObject_NotConnected(this, SiteConnectionState.NOT_CONNECTED);
		currentState.start(doUpdate);
		
		// Only watch for incoming data once we're in a room
		if (currentState.state.ordinal() >= SiteConnectionState.JOINED_TO_SITE_ROOM.ordinal()) restartDataReceivedTimeout();
		else {
			// This prevents the timer from trying to reconnect us when we should be connecting
			handler.removeCallbacks(siteDataReceivedTimeoutRunnable);
		}
		
		// Logs the state actually installed, which is NOT_CONNECTED after a fallback.
		connLog(LogEntry.Type.CONNECTION, LogEntry.Severity.NORMAL, currentState.state.name(), null);
		
		notifyListenersOfStateChange();
	}
	
	
	/** This runnable gets called about every 2 seconds, so we can have the current state do things like verify the room does/doesn't exist */
	private Runnable periodicUpdateRunnable = new Runnable() {
		// periodicUpdate receives the fixed interval of 2000 ms, not the time actually elapsed.
		public void run() {
			if (currentState != null) currentState.periodicUpdate(PERIODIC_UPDATE_INTERVAL);
			handler.postDelayed(periodicUpdateRunnable, PERIODIC_UPDATE_INTERVAL);
		}
	};
	
	/**
	 * Milliseconds between runs of periodicUpdateRunnable.
	 */
	protected static final long PERIODIC_UPDATE_INTERVAL = 2000;

	
	/**
	 * Runs on the client's thread. Passing false means that, if the state is already
	 * NOT_CONNECTED, no update() is triggered, and a fresh state is started with false.
	 */
	private ISFSEventListener onConnectionLost = new ISFSEventListener() {
		public void handleEvent(final SFSEvent evt) {
			try {
				Log.v(TAG, "onConnectionLost:" + evt);
			} catch (Exception e) {
				Log.w(TAG, "onConnectionLost exception occurred.");
				e.printStackTrace();
			}
			// Throw this up to the UI thread
			handler.post(new Runnable() {
				public void run() {
					changeConnectionState(SiteConnectionState.NOT_CONNECTED, false);
				}
			});
		}
	};
	
	/**
	 * Admin messages are only logged, never forwarded to listeners.
	 */
	private ISFSEventListener onAdminMessageHandler = new ISFSEventListener() {
		public void handleEvent(final SFSEvent evt) {
			Log.v(TAG, "onAdminMessageHandler:" + evt);
		}
	};
	
	/**
	 * Only logs the client's debug output.
	 */
	private ISFSEventListener onDebugMessage = new ISFSEventListener() {
        public void handleEvent(final SFSEvent evt) {
            Log.v(TAG, "onDebugMessage:" + evt);
        }
    };
    
    /**
     * Set from the userId parameter of the event that carried a Message_Welcome. It is the
     * recipient of every sendSiteMessage, and it is 0 before any welcome arrives.
     */
    private int siteUserId;
    /**
     * Private and public messages take the same path through handleMessage on the handler's
     * thread.
     */
    private ISFSEventListener onPrivateMessage = new ISFSEventListener() {
        public void handleEvent(final SFSEvent evt) {
            Log.v(TAG, "onPrivateMessage:" + evt);
            // Throw this up to the UI thread
            handler.post(new Runnable() { public void run() { handleMessage(evt); } });            
        }
    };
    
    
    /**
     * Posted rather than handled inline so that parsing, listener calls and state changes all stay
     * on the handler's thread.
     */
    private ISFSEventListener onPublicMessage = new ISFSEventListener() {
        public void handleEvent(final SFSEvent evt) {
            Log.v(TAG, "onPublicMessage:" + evt);            
            // Throw this up to the UI thread
            handler.post(new Runnable() { public void run() { handleMessage(evt); } });
        }
    };

    /**
     * Any message with or without a body re-arms the 40 s data timeout, even in states below a
     * room.
     */
    private void handleMessage(SFSEvent evt) {
    	// everytime we receive a message restart the data received timeout
    	restartDataReceivedTimeout();
        // the 'message' key holds the server message
        Object messageParam = evt.getParams().get("message");
        // A non-string value is converted with toString; a missing key leads to the error branch
        // below.
        String message = messageParam != null ? messageParam.toString() : null;
        if(message != null){
            Log.i(TAG, "Message: {" + message + "}");
            Object messageObj = MessageClassFactory.GetSharedInstance().getObjFromMsg(message);
            Log.i(TAG, "messageObj is kindof: " + messageObj.getClass().getName());
            
            // Logs the full params for messages whose class name contains "Unknown", to help
            // diagnose unparsed input.
            if (messageObj.getClass().getName().contains("Unknown")) Log.i(TAG, "Unknown Message: " + evt.getParams().toString());
            
            if (messageObj instanceof Message_Welcome) {
            	// Read from the event params, not from the parsed object, so later private site
            	// messages go to this user.
            	siteUserId = (Integer) evt.getParams().get("userId");
            } else if (messageObj instanceof Message_GameList) {
            	// Cached so getCurrentGameList can return the latest list without waiting for a
            	// new one.
            	currentGameList = (Message_GameList)messageObj;
            } 
            // Unparsed messages are kept out of the connection log; only Log.i records them.
            if (!(messageObj instanceof Message_Unknown)) connLog(LogEntry.Type.MESSAGE, LogEntry.Severity.NORMAL, messageObj.getClass().getSimpleName(), messageObj.toString());
            
            // Notify listeners.  
            notifyListenersOfMessage(messageObj);
            
            // Skip forward if we received an inGame message before reaching the site login state
            if(currentState != null
            		&& currentState.state.ordinal() < SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE.ordinal()
            		&& (messageObj instanceof Message_GameData || messageObj instanceof Message_MessageBox)
            		&& desiredState.ordinal()>=SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL.ordinal()) {
            	if (currentState.state.ordinal() < desiredState.ordinal()) {
            		changeConnectionState(SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL);
            	}
            }
            
        } else { Log.e(TAG, "Couldn't find message in evt.params!  onPrivateMessage event: " + evt.getParams().toString()+"."); }
    }
    
    
    /**
     * 30 s between stayAlive attempts.
     */
    protected static final long STAY_ALIVE_DELAY = 30000;
    /**
     * Each run either sends one stayAlive or logs why it could not, and then reschedules itself.
     */
    private Runnable sendStayAliveRunnable = new Runnable() {
    	public void run() {
    		Log.i(TAG, "sendStayAlive called.");
    		if (sfs != null && sfsIsConnected()) {
    			// The payload is {"0":"stayAlive"}; a JSONException from put is ignored.
    			JSONObject params = new JSONObject();
    			try {
    				params.put("0", "stayAlive");
    			} catch (JSONException ex) {}
    			
    			// Sent as an extension message to the room the client reports as active, not to
    			// siteRoom.
    			if (sfs != null && sfsIsConnected() && 
    					currentState.state.ordinal()>=SiteConnectionState.CONNECTED_TO_SMARTFOX.ordinal()) {
    	    		sfsSendXtMessage("cymedex", "pubMsg", params, sfs.activeRoomId);
    	    		connLog(LogEntry.Type.GENERIC, LogEntry.Severity.NORMAL, "Sending stayAlive", null);
    			} else {
    				// Because the outer test already passed, this branch means the socket reports
    				// connected while the state is still NOT_CONNECTED; update() asks that state
    				// object to re-evaluate.
    				connLog(LogEntry.Type.GENERIC, LogEntry.Severity.WARNING, 
						String.format("Wanted to send stayAlive, but could not (sfs:%s,  isConnected:%s, state:%s desired state%s)", sfs==null?"NULL":"NOT-NULL", sfsIsConnected()?"YES":"NO", currentState.state.name(), desiredState.name()), null);
    				// Force the current state to re-evaluate the connection
    				if (currentState != null) currentState.update();
    			}
    		}
    		
    		// Reschedules whether or not anything was sent, so the chain stops only through
    		// stopSendingStayAliveMessages or cleanup.
    		handler.postDelayed(sendStayAliveRunnable, STAY_ALIVE_DELAY);
    	}
    };
    
    /**
     * Removing first keeps a second call from starting a second chain running in parallel.
     */
    public void startSendingStayAliveMessages() {
    	connLog(LogEntry.Type.GENERIC, LogEntry.Severity.NORMAL, "Starting to send stayAlive", null);
    	handler.removeCallbacks(sendStayAliveRunnable);
    	handler.post(sendStayAliveRunnable);
    }
    
    /**
     * Only removes pending runs; a run already executing still reposts itself once it finishes.
     */
    public void stopSendingStayAliveMessages() {
    	connLog(LogEntry.Type.GENERIC, LogEntry.Severity.NORMAL, "Stop sending stayAlive", null);
		handler.removeCallbacks(sendStayAliveRunnable);
    }

    /**
     * 10000 ms. Pings are sent only from LOGGED_IN_TO_CYMEDEX_SITE upward.
     */
    protected static final int PING_DELAY = 10000;
    /**
     * Pings go out as private site messages, so they are also dropped without a log entry when
     * siteRoom is null. Being connected but below state 4 only logs a warning.
     */
    private Runnable sendPingRunnable = new Runnable() {
    	public void run() {
    		if (sfs != null && sfsIsConnected()) {
    			if (currentState.state.ordinal()>=SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE.ordinal()) { 
    				sendSiteMessage("<msg t='site'><body action='playmaker'><ping data='"+pingCount+"'/></body></msg>");
    				connLog(LogEntry.Type.GENERIC, LogEntry.Severity.NORMAL, String.format("Sending ping %d", pingCount), null);
    				pingCount++;
    			} else {
    				connLog(LogEntry.Type.GENERIC, LogEntry.Severity.WARNING, String.format("Wanted to send ping, but could not (sfs:%s,  isConnected:%s, state:%s desired state:%s)", sfs==null?"NULL":"NOT-NULL", sfsIsConnected()?"YES":"NO", currentState.state.name(), desiredState.name()), null);
    			}
    		}    		
    		// Runs every 10 s regardless of state, so pings resume by themselves once the state
    		// reaches 4.
    		handler.postDelayed(sendPingRunnable, PING_DELAY);
    	}
    };
    
    /**
     * 40000 ms is four ping intervals; no message for that long counts as a lost connection.
     */
    protected static final int SITE_RECEIVE_DATA_TIMEOUT = 40000;
    
    /**
     * The first ping runs synchronously on the caller's thread; later ones run on the handler's
     * thread.
     */
    public void startSendingSitePings() {
    	connLog(LogEntry.Type.GENERIC, LogEntry.Severity.NORMAL, "Starting to send site pings", null);
    	handler.removeCallbacks(sendPingRunnable);
    	handler.removeCallbacks(siteDataReceivedTimeoutRunnable);
    	handler.postDelayed(siteDataReceivedTimeoutRunnable, SITE_RECEIVE_DATA_TIMEOUT);
    	sendPingRunnable.run(); // should send a ping right away
    }

	/**
	 * Not rescheduled: after firing, it is armed again only by a received message or by entering a
	 * room-level state.
	 */
	private Runnable siteDataReceivedTimeoutRunnable = new Runnable() {
		public void run() {
			connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "Ping TIMEOUT!!!", null);
			
			changeConnectionState(SiteConnectionState.NOT_CONNECTED);
		}
	};
	
	/**
	 * Removing before posting leaves at most one pending timeout, so each message pushes the
	 * deadline 40 s into the future.
	 */
	private void restartDataReceivedTimeout() {
		handler.removeCallbacks(siteDataReceivedTimeoutRunnable);
		handler.postDelayed(siteDataReceivedTimeoutRunnable, SITE_RECEIVE_DATA_TIMEOUT);
	}
	
	
	/**
	 * Null until setUserCredentials is called; loginToSitePC reads them when it builds the logon
	 * message.
	 */
	private String sitePlayerName, sitePlayerID, sitePlayerPIN, avatarCRC;
	
	public void setUserCredentials(String sitePlayerName, String sitePlayerID, String sitePlayerPIN, String avatarCRC) {
		this.sitePlayerName = sitePlayerName;
		this.sitePlayerID = sitePlayerID;
		this.sitePlayerPIN = sitePlayerPIN;
		this.avatarCRC = avatarCRC;
	}
	
	/**
	 * Counts as logged in only while connected and once setSfsUserIdAndName has stored an id other
	 * than -1.
	 */
	public boolean loggedIn(){
		 return sfsIsConnected() && sfs.myUserId != -1;
	}
	
	/** Escapes a value for use inside a single-quoted XML attribute. */
	private static String escapeXmlAttribute(String value) {
		// "&" is replaced first so the entities added afterwards are not escaped again. For
		// example, a'b&c becomes a&apos;b&amp;c, and a null value becomes the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	/**
	 * Each attribute value is escaped, so a quote in a handle cannot end the attribute early. A
	 * null avatarCRC is sent as empty. The message goes out through sendMessage, which masks the
	 * pin in the log.
	 */
	@Override
	public void loginToSitePC() {
		Log.i(TAG, "loginToSitePC called.");
		String crc = avatarCRC != null ? avatarCRC : "";
		String loginStr = "<msg t='site'><body action='playmaker'><logon playerid='" + escapeXmlAttribute(sitePlayerID) + "' pin='" + escapeXmlAttribute(sitePlayerPIN) + "' handle='" + escapeXmlAttribute(sitePlayerName) + "' avatar_crc='" + escapeXmlAttribute(crc) + "' playmakertypeid='6' /></body></msg>";
		sendMessage(loginStr);
	}
	
	@Override
	public void logoffSitePC() {
		Log.i(TAG, "logoffSitePC called.");
		// Skipped when not logged in or with no site room. It bypasses sendMessage, so it leaves
		// no connection-log entry.
		if (loggedIn() && siteRoom != null) sfsSendPublicMessage("<msg t='site'><body action='playmaker'><logoff/></body></msg>", siteRoom.getId());
	}
	
	/**
	 * Defaults to 1 and is read only when joinGameChannel builds its message.
	 */
	private int selectGameChannel = 1;
	
	public void setSelectedGameChannel(int channel) {
		selectGameChannel = channel;
	}
	
	public int getSelectedChannel() {
		return selectGameChannel;
	}
	
	@Override
	public void joinGameChannel() {
		// Sent privately to siteUserId and dropped without notice if there is no site room or
		// connection.
		sendSiteMessage("<msg t='site'><body action='playmaker'><play channel='" + selectGameChannel + "'/></body></msg>");
	}
	
	/** Sends a public message to the site room. */
	public void sendMessage(String msg) {
		Log.i(TAG, "sendMessage called.");
		// Mask the PIN so login messages don't end up in the connection log
		String loggedMsg = msg != null ? msg.replaceAll("pin='[^']*'", "pin='****'") : null;
		if (siteRoom == null) {
			Log.e(TAG, "siteRoom is null");
			connLog(LogEntry.Type.MESSAGE, LogEntry.Severity.ERROR, "Site Room NULL, Could not send msg: " + loggedMsg, null);
		} else if (!sfsIsConnected()) {
			Log.e(TAG, "Somehow we've lost the connection to smartfox.");
			connLog(LogEntry.Type.MESSAGE, LogEntry.Severity.ERROR, "NOT CONNECTED, Could not send msg: " + loggedMsg, null);
			// The message is not queued; after the reset it is lost, and the caller must send it
			// again.
			changeConnectionState(SiteConnectionState.NOT_CONNECTED);
		} else {
			connLog(LogEntry.Type.MESSAGE, LogEntry.Severity.NORMAL, "Sending msg: " + loggedMsg, null);
			sfsSendPublicMessage(msg, siteRoom.getId());
		}
	}
	

	/** 
     *  sendSiteMessage()
     *  Sends a private message to the site user in the site room.
     *  @param String msg This should be a completely valid message (webmessage format)
      */
	public void sendSiteMessage(String msg) {
    	// Unlike sendMessage, failures here write only to Log.e and never reach the connection
    	// log.
    	Log.i(TAG, "sendSiteMessage called.");
    	
    	if (siteRoom == null) {
    		Log.e(TAG, "siteRoom is null");
    		return;
    	}
    	if (!sfsIsConnected()) {
    		Log.e(TAG, "Somehow we've lost the connection to smartfox.");
    		return;
    	}

    	sfsSendPrivateMessage(msg, siteUserId, siteRoom.getId());
    }
	
	@Override
    public void sendSiteKeyPress(int keyCode) {
        Log.i(TAG, "sendSiteKeyPress called with key: " + keyCode + ".");
        sendSiteMessage("<msg t='site'><body action='playmaker'><key code='" + keyCode + "' data=''/></body></msg>");
    }
    
    /**
     * The state is captured now but delivered later, so a listener can receive a state that has
     * since been replaced. The network string is read at delivery time.
     */
    private void notifyListenersOfStateChange() {
    	final SiteConnectionState changedToState = currentState.state;
    	handler.post(new Runnable() { public void run() {    	
	    	Iterator<StateChangeListener> it = stateChangeListeners.keySet().iterator();
	    	while (it.hasNext()) {
	    		StateChangeListener stateChangeListener = it.next();
	    		if(stateChangeListener != null) {
	    			stateChangeListener.onStateChange(getConnectionStateString(), changedToState);
	    		} else {
	    			it.remove();
	    		}
	    	}
    	}});
    } // notifyListenersOfStateChange

    /**
     * A Message_Ingame goes only to the in-game map and every other object only to the general
     * map, so no listener ever sees both.
     */
    private void notifyListenersOfMessage(final Object message) {
    	handler.post(new Runnable() { public void run() {
	    	if (message instanceof Message_Ingame) {
		    	Iterator<MessageListener> dit = inGameMessageListeners.keySet().iterator();
		    	while (dit.hasNext()) {
		    		MessageListener messageListener = dit.next();
		    		if(messageListener != null) messageListener.onMessage(message);
		    		else dit.remove();
		    	}
	    	} else {
		    	Iterator<MessageListener> it = messageListeners.keySet().iterator();
		    	while (it.hasNext()) {
		    		MessageListener messageListener = it.next();
		    		if(messageListener != null) messageListener.onMessage(message);
		    		else it.remove();
		    	}
	    	}
    	}});
    } // notifyListenersOfMessage
    
    /**
     * Posted so listeners run on the handler's thread whatever thread raised the request.
     */
    private void notifyListenersOfGameOver() {
    	handler.post(new Runnable() { public void run() {
    		Iterator<GameOverListener> it = gameOverListeners.keySet().iterator();
    		while (it.hasNext()) {
    			GameOverListener gameOverListener = it.next();
    			if (gameOverListener != null) gameOverListener.onGameOver();
    			else it.remove();
    		}
    	}});
    }
    
    @Override
    public void onGameOverRequest() {
    	notifyListenersOfGameOver();
    }
    
    @Override
    public void triedToJoinRoomWhichDoesNotExist() {
    	// Iterating the ConcurrentHashMap tolerates listeners that remove themselves during the
    	// loop.
    	for (RoomDoesNotExistListener listener : roomDoesNotExistListeners.keySet()) {
    		try {
    			listener.onRoomDoesNotExist();
    		} catch (Exception e) { }
    	}
    }
    

    /**
     * Name of the room that the state objects work with. Setting it calls update() so the current
     * state can act on the new name at once.
     */
    private String siteRoomString;
    @Override
    public String getSiteRoomString() {
    	return siteRoomString;
    }
    
    /**
     * Overloads the Room-typed setter; this one stores the name, the other the joined Room object.
     */
    public void setSiteRoom(String siteRoomNameString) {
		siteRoomString = siteRoomNameString;
		if (currentState != null) currentState.update();
	}
    
    private Room siteRoom;    
	/**
	 * The Room we are connected to.  We only connect to one at a time, so this will either be the Site Room or the GameChannel room.
	 */
	@Override
	public void setSiteRoom(Room room) {
		// Stored only; unlike the String overload, it does not trigger an update.
		siteRoom = room;
	}
	@Override
	public Room getSiteRoom() {
		return siteRoom;
	}
	
	/**
	 * False when there is no client; the lookup itself adds a PROFILE log entry.
	 */
	public boolean roomExists(String roomName) {
		return sfs != null && sfsGetRoomByName(roomName) != null;
	}
	
	
	/**
	 * Stored for the state objects and not read anywhere else in the manager.
	 */
	private String selectedGameKey;
	@Override
	public void setSelectedGameKey(String selectedGameKey) {
		this.selectedGameKey = selectedGameKey;
	}
	@Override
	public String getSelectedGameKey() {
		return selectedGameKey;
	}
    

	////////////////////////////////
	////////////////////////////////////////////
	// Disconnected For Too Long Functionality
	// Runs on the handler's thread, since it shows an AlertDialog.
	////
	
	// Delay before warning the user, so that a brief network drop doesn't show the dialog.
	protected static final long DISCONNECTED_FOR_TOO_LONG_WARNING_DELAY = 10*1000; 
	
	/**
	 * Kept so a second warning is not stacked over one that is still on screen.
	 */
	private AlertDialog disconnectedForTooLongAlertDialog;
	
	/**
	 * Removing first means repeated losses push the warning back rather than queue several.
	 */
	private void restartDisconnectedForTooLongTimout() {
		handler.removeCallbacks(disconnectedForTooLongRunnable);
		handler.postDelayed(disconnectedForTooLongRunnable, DISCONNECTED_FOR_TOO_LONG_WARNING_DELAY);
	}
	
	/**
	 * Shows the warning only when none is showing. If the Context passed to initialize cannot host
	 * a window, show() throws and the warning is skipped.
	 */
	private Runnable disconnectedForTooLongRunnable = new Runnable() {
		public void run() {
			if (disconnectedForTooLongAlertDialog==null || 
					(disconnectedForTooLongAlertDialog!=null && !disconnectedForTooLongAlertDialog.isShowing()) ) {
				Log.i(TAG, "disconnectedForTooLongRunnable.");
		  		AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Connection Problems");
				builder.setMessage("Mobile Playmaker is having difficulty maintaining stable data connection.  Please make sure you are in an area with good signal strength.  Mobile Playmaker will continue to try to connect."); 
				builder.setCancelable(false);
				// The neutral button only dismisses the dialog, which AlertDialog does by default;
				// the retrying goes on regardless.
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// nothing to do here
	                }
	           });
				try {
					disconnectedForTooLongAlertDialog = builder.show();
				} catch (WindowManager.BadTokenException ex) {
					ex.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Both branches pass through NOT_CONNECTED, so any connectivity change, even a switch from
	 * mobile to Wifi, restarts the connection from scratch.
	 */
	private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			if (noConnectivity) {
				connLog(LogEntry.Type.CONNECTION, LogEntry.Severity.ERROR, "Connection LOST!!!", currentNetworkInfo + ", " + otherNetworkInfo);
				// false, so an existing NOT_CONNECTED state is not made to act while there is no
				// network.
				changeConnectionState(SiteConnectionState.NOT_CONNECTED, false);
				restartDisconnectedForTooLongTimout();
			} else {
				// A regained network cancels the pending warning before it can appear.
				handler.removeCallbacks(disconnectedForTooLongRunnable);
				connLog(LogEntry.Type.CONNECTION, LogEntry.Severity.NORMAL, "Connected via " + currentNetworkInfo.getTypeName(), currentNetworkInfo.toString());
				changeConnectionState(SiteConnectionState.NOT_CONNECTED);
			}
			// Needed because the same-state path of changeConnectionState does not notify, yet the
			// network string may have changed.
			notifyListenersOfStateChange();
			Log.d(TAG, "connectivityChangeReceiver.onReceive\n\tnoConnectivity:" + noConnectivity+ "\n\treason:" + reason+ "\n\tisFailover:" + isFailover+ "\n\tcurrentlyNetworkInfo:" + currentNetworkInfo + "\n\totherNetworkInfo:" + otherNetworkInfo);
		}
	};
	
	/**
	 * Used for the receiver, the dialog and getContext, so it must outlive the manager.
	 */
	private Context context;

	private boolean debug;

	/**
	 * Server address and port stored for the state objects, which read them through the getters
	 * below.
	 */
	private String smartFoxUrlStr;

	private int smartFoxPort;

	
	/**
	 * Latest game list seen by handleMessage; null until one arrives.
	 */
	private Message_GameList currentGameList;
	public Message_GameList getCurrentGameList() {
		return currentGameList;
	}

	/**
	 * The reply arrives later as a message, which handleMessage caches in currentGameList.
	 */
	@Override
	public void requestGameList() {
    	Log.i(TAG, "requestGameList called.");
    	
    	connLog(LogEntry.Type.GENERIC, LogEntry.Severity.NORMAL, "Requested Game List", null);

    	sendSiteMessage("<msg t='site'><body action='playmaker'><gamelist/></body></msg> ");
    }
    
	
	/**
	 * DEBUG FUNCTION!!!
	 * Spoofs a message from the server.  This will cause any object listening for messages to receive this message as if it came from the server.  Note: listeners are notified on the handler's thread.
	 * @param msg The message object representing the fake message
	 * @param delay The number of milliseconds to wait before notifying listeners
	 */
	public void spoofMessageAfterDelay(final Object msg, int delay) {
		// Bypasses handleMessage, so a spoofed message neither resets the data timeout, updates
		// caches nor moves the state.
		handler.postDelayed(new Runnable() { public void run() { notifyListenersOfMessage(msg); }}, delay);
	}


	/////////////////////////////////////////
	///// SMARTFOX ABSTRACTION LAYER ////////
	/////////////////////////////////////////
 
	/**
	 * SmartFox calls go through the sfs* methods below, which keep the logging, profiling and
	 * exception handling in one place.  Calls that are likely to block are spun out on a separate Thread.
	 */
	protected SmartFoxClient sfs;
	/**
	 * Set through setSmartfoxUserName and returned by getMyUserName.
	 */
	private String smartfoxUserName;
	
	/**
	 * Returns at once. The connect runs on a new thread, its outcome arrives as client events, and
	 * exceptions are only printed.
	 */
	@Override
	public void sfsConnect(final String smartfoxUrlString, final int smartfoxPort) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsConnect(BG THREAD)");
					innerTimer.start();
					try {
						sfs.connect(smartfoxUrlString, smartfoxPort);
					} catch (Exception e) {
						Log.e(TAG, "Exception occured while connecting to smartfox.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsConnect called but sfs is null", null);
	}
	/**
	 * Runs on the caller's thread despite the timer label. With no client, the call throws inside
	 * the try and the method returns null.
	 */
	@Override
	public Map<Integer, Room> sfsGetRoomList() {
		Map<Integer, Room> roomMap = null;
		ProfileTimer innerTimer = new ProfileTimer("sfsGetRoomList(BG THREAD)");
		innerTimer.start();
		try {
			roomMap = this.sfs.getAllRooms();
		} catch (Exception e) {
			Log.e(TAG, "Exception occured in sfsGetRoomList.");
			e.printStackTrace();
		}
		innerTimer.end();
		BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
		return roomMap;
	}
	@Override
	public void sfsSendXtMessage(final String xtName, final String cmd, final String[] params){
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsConnect(BG THREAD)");
					innerTimer.start();
					try {
						sfs.sendXtMessage(xtName, cmd, params);
					} catch (Exception e) {
						Log.e(TAG, "Exception occured in sfsSendXtMessage.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsSendXtMessage called but sfs is null", null);
	}

	@Override
	public Room sfsGetRoomByName(String roomName) {
		Room room = null;
		if (sfs!=null) {
			ProfileTimer innerTimer = (new ProfileTimer("sfsGetRoomByName"));
			innerTimer.start();
			try {
				room = sfs.getRoomByName(roomName);
			} catch (Exception e) {
				Log.e(TAG, "Exception occured in sfsGetRoomByName.");
				e.printStackTrace();
			}
			innerTimer.end();
			BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsGetRoomByName called but sfs is null", null);
		return room;
	}
	@Override
	public Room getSfsActiveRoom() {
		Room room = null;
		if (sfs!=null) {
			ProfileTimer innerTimer = (new ProfileTimer("getSfsActiveRoom"));
			innerTimer.start();
			room = sfs.getActiveRoom();
			innerTimer.end();
			BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "getSfsActiveRoom called but sfs is null", null);
		return room;

	}
	@Override
	public void sfsJoinRoom(final String roomName, final String password, final boolean isSpectator, final boolean dontLeave, final int oldRoom) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsJoinRoom(BG THREAD)");
					innerTimer.start();
					try {
						sfs.joinRoom(roomName, password, isSpectator, dontLeave, oldRoom);
					} catch (Exception e) {
						Log.e(TAG, "Exception occured in sfsJoinRoom.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();			
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsJoinRoom called but sfs is null", null);
	}
	@Override
	public void sfsLogout() {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsLogout(BG THREAD)");
					innerTimer.start();
					try {
						sfs.logout();
					} catch (Exception e){
						Log.e(TAG, "Exception occured in sfsLogout.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();			
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsLogout called but sfs is null", null);
	}
	@Override
	public void sfsLeaveRoom(final int room) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsLeaveRoom(BG THREAD)");
					innerTimer.start();
					try {
						sfs.leaveRoom(room);
					} catch (Exception e){
						Log.e(TAG, "Exception occured in sfsLeaveRoom.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();	
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsLeaveRoom called but sfs is null", null);		
	}
	@Override
	public void sfsAddEventListener(String eventName, ISFSEventListener listener) {
		if (sfs!=null) {
			try {
				sfs.addEventListener(eventName, listener);
			} catch (Exception e){
				Log.e(TAG, "Exception occured in sfsAddEventListener.");
				e.printStackTrace();
			}
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsAddEventListener called but sfs is null", null);
	}
	@Override
	public void sfsRemoveEventListener(String eventName, ISFSEventListener listener) {
		if (sfs!=null) {
			try {
				sfs.removeEventListener(eventName, listener);
			} catch (Exception e){
				Log.e(TAG, "Exception occured in sfsRemoveEventListener.");
				e.printStackTrace();
			}
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsRemoveEventListener called but sfs is null", null);
	}
	@Override
	public boolean sfsIsConnected() {
		boolean connected = false;
		if (sfs!=null) {
			connected = sfs.isConnected();
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsIsConnected called but sfs is null", null);
		return connected;
	}
	@Override
	public void sfsLogin(final String zone, final String name, final String password) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsSendPrivateMessage(BG THREAD)");
					innerTimer.start();
					try {
						sfs.login(zone, name, password);
					} catch (Exception e){
						Log.e(TAG, "Exception occured in sfsSendPrivateMessage.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();	
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsLogin called but sfs is null", null);	
	}
	@Override
	public void setSfsUserIdAndName(int userId, String userName) {
		if (sfs!=null) {
			sfs.myUserId = userId; sfs.myUserName = userName;
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "setSfsUserIdAndName called but sfs is null", null);
	}
	@Override
	public Context getContext() {
		return context;
	}
	@Override
	public String getSmartfoxUrlString() {
		return smartFoxUrlStr;
	}
	@Override
	public int getSmartfoxPort() {
		return smartFoxPort;
	}
	@Override
	public void setSmartfoxUserName(String smartfoxUserName) {
		this.smartfoxUserName = smartfoxUserName;
	}
	/**
	 * Each send starts its own thread, so two sends made back to back have no guaranteed order on
	 * the wire.
	 */
	private void sfsSendPrivateMessage(final String message, final int recipientId, final int roomId) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsSendPrivateMessage(BG THREAD)");
					innerTimer.start();
					try {
						sfs.sendPrivateMessage(message, recipientId, roomId);
					} catch (Exception e){
						Log.e(TAG, "Exception occured in sfsSendPrivateMessage.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();	
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsSendPrivateMessage called but sfs is null", null);		
	}
	/**
	 * Used by sendMessage and logoffSitePC, and, like the other senders, runs on a new thread.
	 */
	private void sfsSendPublicMessage(final String msg, final int roomId) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsSendPublicMessage(BG THREAD)");
					innerTimer.start();
					try {
						sfs.sendPublicMessage(msg, roomId);
					} catch (Exception e){
						Log.e(TAG, "Exception occured in sfsSendPublicMessage.");
						e.printStackTrace();					
					}				
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsSendPublicMessage called but sfs is null", null);
	}
	/**
	 * Used only by the stayAlive runnable; the room id is read when the call is made, not when the
	 * thread runs.
	 */
	private void sfsSendXtMessage(final String xtName, final String cmd, final JSONObject params, final int roomId) {
		if (sfs!=null) {
			new Thread(new Runnable() {
				public void run() {
					ProfileTimer innerTimer = new ProfileTimer("sfsSendXtMessage(BG THREAD)");
					innerTimer.start();
					try {
						sfs.sendXtMessage(xtName, cmd, params, roomId);
					} catch (Exception e){
						Log.e(TAG, "Exception occured in sfsSendXtMessage.");
						e.printStackTrace();
					}
					innerTimer.end();
					BTSiteConnectionManager.this.connLog(LogEntry.Type.PROFILE, LogEntry.Severity.NORMAL, innerTimer.toString(), null);
				}
			}).start();
		} else connLog(LogEntry.Type.GENERIC, LogEntry.Severity.ERROR, "sfsSendXtMessage called but sfs is null", null);
	}
	

}
