/*
 * Drives the state machine while the client is logged in to SmartFox but not yet in the site room.
 * If the socket is down, it returns to NOT_CONNECTED. If a lower state is desired, it logs out and
 * drops to CONNECTED_TO_SMARTFOX. Otherwise it works toward the site room in two steps: joinRoom
 * records the room name in tryingToJoinRoom and asks a server extension for the room list,
 * onRoomListUpdate then joins that room if it exists, and onJoinRoom stores the room and advances
 * to JOINED_TO_SITE_ROOM. The five listeners are attached in start and detached in stop, and four
 * of them hand their work to the delegate's handler with post.
 */
package com.cymedex.btsiteconnectionmanager.states;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;
import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.SFSObject;

import java.util.HashMap;

public class BTSiteConnectionStateObject_LoggedInToSmartFox extends BTSiteConnectionStateObject {
    private static final String TAG = "BTSiteConnectionStateObject_LoggedInToSmartFox";

    /**
     * Milliseconds of summed periodicUpdate time between calls to update; with 500 ms ticks,
     * update runs on every fourth tick (500 + 500 + 500 + 500 = 2000).
     */
    private static long UPDATE_INTERVAL = 2000;
    /**
     * Elapsed time since the last periodic update. It is reset to zero rather than reduced by the
     * interval, so any time beyond 2000 ms is dropped.
     */
    private long accumulatedPeriodicInterval = 0;


    public BTSiteConnectionStateObject_LoggedInToSmartFox(
            BTSiteConnectionStateObjectDelegate _delegate,
            BTSiteConnectionManager.SiteConnectionState _state) {
        super(_delegate, _state);
    }


    @Override
    public void start(boolean pInitialUpdate) {
        super.start(pInitialUpdate);
        Log.v(TAG, "connectionState_ConnectedToSmartfox.start");
        // Clearing the pending room name means a room-list event that arrives before joinRoom runs
        // is ignored by onRoomListUpdate.
        this.tryingToJoinRoom = null;

        this.delegate.sfsAddEventListener ("onLogout", this.onLogout);
        this.delegate.sfsAddEventListener ("onRoomListUpdate", this.onRoomListUpdate);
        this.delegate.sfsAddEventListener ("onExtensionResponse", this.onExtResponse);
        this.delegate.sfsAddEventListener ("onJoinRoom", this.onJoinRoom);
        this.delegate.sfsAddEventListener ("onJoinRoomError", this.onJoinRoomError);

        // With false, only the listeners are attached; the first state check then waits for an
        // explicit update or for periodicUpdate.
        if (pInitialUpdate)
            this.update();
    }

    @Override
    public void stop() {
        super.stop();
        Log.v(TAG, "connectionState_ConnectedToSmartfox.start");

        this.delegate.sfsRemoveEventListener ("onLogout", this.onLogout);
        this.delegate.sfsRemoveEventListener ("onRoomListUpdate", this.onRoomListUpdate);
        this.delegate.sfsRemoveEventListener ("onExtensionResponse", this.onExtResponse);
        this.delegate.sfsRemoveEventListener ("onJoinRoom", this.onJoinRoom);
        this.delegate.sfsRemoveEventListener ("onJoinRoomError", this.onJoinRoomError);
    }

    @Override
    public void update() {
        Log.v(TAG, "connectionState_ConnectedToSmartfox.update");

        // Socket loss is checked before the desired state, so a dropped connection returns to
        // NOT_CONNECTED before any logout or room logic runs.
        if (!this.delegate.sfsIsConnected()) {
            Log.v(TAG, "\tNOT connected.  Changing back to " + BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
            this.delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
        }

        else if (this.delegate.getDesiredState() == BTSiteConnectionManager.SiteConnectionState.LOGGED_IN_TO_SMARTFOX) {
            // We're already at the right state
        }

        else if (this.delegate.getDesiredState().ordinal() < state.ordinal()) {
            // Reached when the desired state's ordinal is below this object's state, meaning a
            // less-connected state is wanted.
            Log.v(TAG, "\twants to be NOT_CONNECTED.");

            this.delegate.sfsLogout();

            // onLogout posts the same target state, so both the direct call and the logout event
            // end at CONNECTED_TO_SMARTFOX.
            this.delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX);
        }


        else {
            // The desired state is above this one. If the active room already has the site room's
            // name, no join is needed and the state advances at once; a null active room or any
            // other name starts a join.
            Room activeRoom = this.delegate.getSfsActiveRoom();

            if(activeRoom != null && activeRoom.getName().equals(this.delegate.getSiteRoomString())){
                this.delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.JOINED_TO_SITE_ROOM);

            }
            else {
                // joinRoom runs on every update that reaches this branch, including each 2000 ms
                // periodic update, so the room-list request is re-sent until onJoinRoom moves the
                // state on.
                this.joinRoom();
            }
        }
    }


    @Override
    public void periodicUpdate(long pMilliseconds) {
        // With 700 ms ticks, for example, the sum reaches 2100 on the third tick, update runs, and
        // the extra 100 ms is discarded by the reset.
        this.accumulatedPeriodicInterval += pMilliseconds;
        if (this.accumulatedPeriodicInterval >= UPDATE_INTERVAL) {

            BTSiteConnectionManager
                    .sharedManager()
                    .connLog(BTSiteConnectionManager.LogEntry.Type.GENERIC, BTSiteConnectionManager.LogEntry.Severity.NORMAL,
                            TAG + ".periodicUpdate", null);
            this.update();
            this.accumulatedPeriodicInterval = 0;
        }
    }


    /*--------------------------------------------------------------------------------------------

            Private SMARTFOX_Listeners

     -------------------------------------------------------------------------------------------*/


    String tryingToJoinRoom;
    /**
     * The state change is posted to the delegate's handler, so it runs on that handler's thread
     * rather than on the thread delivering the SmartFox event.
     */
    private ISFSEventListener onLogout = new ISFSEventListener() {

        @Override
        public void handleEvent(SFSEvent evt) {

            Log.v(TAG, "onLogout:" + evt);

            delegate.getHandler().post(new Runnable(){
                public void run(){
                    delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX);
                }});
        }};


    private ISFSEventListener onRoomListUpdate = new ISFSEventListener() {

        @Override
        public void handleEvent(SFSEvent evt) {

            Log.v(TAG, "connectionState_NotConnected.onRoomListUpdate:" + evt);
            Log.i(TAG, "onRoomListUpdate: " + evt.getParams().toString() + ".");

            delegate.getHandler().post(new Runnable(){
                public void run(){

                    // A null tryingToJoinRoom means no join is pending, so unrelated room-list
                    // updates do nothing. A room found by that name is joined with the arguments
                    // shown. A missing room is reported to the delegate, and tryingToJoinRoom
                    // stays set, so a later list update tries again.
                    if (tryingToJoinRoom != null){
                        if (delegate.sfsGetRoomByName(tryingToJoinRoom) != null)
                            delegate.sfsJoinRoom(tryingToJoinRoom, "buzzr00m", false, false, -1);
                        else
                            delegate.triedToJoinRoomWhichDoesNotExist();
                    }
                }});
        }};



    private ISFSEventListener onExtResponse = new ISFSEventListener() {

        @Override
        public void handleEvent(SFSEvent evt) {

            Log.v(TAG, "connectionState_NotConnected.onRoomListUpdate:" + evt);

            // Only a dataObj whose cmd is "logOK" updates the delegate; responses without dataObj
            // or with another command are just logged.
            SFSObject respObj = evt.getParams().getObj("dataObj");
            if (respObj != null) {

                String cmd = respObj.getString("cmd");
                if (cmd != null && cmd.equals("logOK")) {
                    String userIdStr = respObj.getString("userId");
                    // userId stays -1 when the response has no userId. A non-numeric string makes
                    // parseInt throw NumberFormatException before the delegate is updated.
                    int userId = -1;
                    if (userIdStr != null) {
                        userId = Integer.parseInt(userIdStr);
                    }
                    String userName = respObj.getString("userName");

                    delegate.setSfsUserIdAndName(userId, userName);
                }
            }

            Log.i(TAG, "onExtensionResponse: " + evt.getParams().toString() + ".");
        }};


    private ISFSEventListener onJoinRoom = new ISFSEventListener(){

        @Override
        public void handleEvent(SFSEvent evt) {

            delegate.getHandler().post(new Runnable(){
                public void run(){
                    Log.i(TAG, "onJoinRoom params: " + evt.getParams().toString());
                    Log.i(TAG, "room: " + evt.getParams().get("room").toString());

                    // The joined Room comes from the "room" event param and is stored on the
                    // delegate before the pending name is cleared and the state advances.
                    Room room = (Room)(evt.getParams().get("room"));

                    delegate.setSiteRoom(room);

                    tryingToJoinRoom = null;
                    delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.JOINED_TO_SITE_ROOM);


                }});
        }
    };

    private ISFSEventListener onJoinRoomError = new ISFSEventListener() {

        @Override
        public void handleEvent(SFSEvent evt) {

            delegate.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    // The error text reaches NotificationCenter observers under
                    // SmartfoxConnection_OnJoinRoomError. tryingToJoinRoom is not cleared here, so
                    // the pending join remains.
                    String errorStr = evt.getParams().get("error").toString();

                    Log.i(TAG, "onJoinRoomError: " + errorStr);

                    HashMap<String,String> err = new HashMap<String, String>();
                    err.put("error", errorStr);

                    NotificationCenter.getDefaultCenter().postNotification("SmartfoxConnection_OnJoinRoomError", err);


                    if (errorStr.equals("User is already in this room!")) {
                    }
                }});
        }};


    /**
     * Starts a join: it records the site room name as pending and sends it as the only parameter
     * of getCustomRoomList to MobileHelperExtension. The join itself happens in onRoomListUpdate.
     */
    private void joinRoom() {
        Log.i(TAG, "joinRoom called.");

        this.tryingToJoinRoom = this.delegate.getSiteRoomString();

        // Trying to join lobby - first find out which rooms exist in the lobby zone.
        String[] params = {this.tryingToJoinRoom};
        this.delegate.sfsSendXtMessage("MobileHelperExtension", "getCustomRoomList", params);
    }
}
