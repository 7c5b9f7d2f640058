package com.cymedex.btsiteconnectionmanager.states;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.VersionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;
import it.gotoandplay.smartfoxclient.data.SFSObject;

import java.util.Locale;
import java.util.Random;

/**
 * State for a session connected to SmartFox but not yet logged in. It logs in to the
 * "mobileCustomLoginZone" zone and moves on to LOGGED_IN_TO_SMARTFOX on onLogin, stores the user
 * id and name of the "logOK" extension response, falls back to NOT_CONNECTED when the socket is
 * gone, and kills the connection when NOT_CONNECTED is desired.
 */
public class BTSiteConnectionStateObject_ConnectedToSmartFox extends BTSiteConnectionStateObject {
    private static final String TAG = "BTSiteConnectionStateObject_ConnectedToSmartFox";

    private static final String LOGIN_ZONE = "mobileCustomLoginZone";

    private static long UPDATE_INTERVAL = 2000;
    private long accumulatedPeriodicInterval = 0;


    public BTSiteConnectionStateObject_ConnectedToSmartFox(
            BTSiteConnectionStateObjectDelegate _delegate,
            BTSiteConnectionManager.SiteConnectionState _state) {
        super(_delegate, _state);
    }


    @Override
    public void start(boolean pInitialUpdate) {
        super.start(pInitialUpdate);
        Log.v(TAG, "start");

        // Each listener added here must be removed in stop() with the same event name and
        // instance.
        this.delegate.sfsAddEventListener("onLogin", this.onLogin);
        this.delegate.sfsAddEventListener("onExtensionResponse", this.onExtResponse);

        if (pInitialUpdate)
            this.update();
    }

    @Override
    public void stop() {
        super.stop();
        Log.v(TAG, "stop");

        this.delegate.sfsRemoveEventListener("onLogin", this.onLogin);
        this.delegate.sfsRemoveEventListener("onExtensionResponse", this.onExtResponse);
    }

    @Override
    public void update() {
        Log.v(TAG, "update");

        // A lost socket takes priority over any desired state, so it is checked first.
        if (!this.delegate.sfsIsConnected()) {
            Log.v(TAG, "\tNOT connected.  Changing back to " + BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
            this.delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
        }

        else if (this.delegate.getDesiredState() == BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX) {
            // We're already at the right state
        }

        else if (this.delegate.getDesiredState() == BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED) {
            // NotConnected moves back here whenever the socket is up, so the socket has to go.
            // killConnection builds a fresh client and re-enters NOT_CONNECTED.
            Log.v(TAG, "\twants to be NOT_CONNECTED.  Killing the connection.");
            this.delegate.killConnection();
        }

        else {
            // The result arrives through onLogin. periodicUpdate repeats the login until it arrives.
            String userName = this.buildSmartfoxUserName();
            if (userName != null) {
                Log.v(TAG, "\tlogging in as " + userName);
                this.delegate.setSmartfoxUserName(userName);
                this.delegate.sfsLogin(LOGIN_ZONE, userName, "");
            }
        }
    }


    @Override
    public void periodicUpdate(long pMilliseconds) {
        // Elapsed time is summed across calls, and update() runs once the total reaches 2000 ms.
        // The total resets to 0, so any overshoot is dropped.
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


    /**
     * The SmartFox user name, built as SmartFoxConnection.loginToSmartFox builds it: "a", the
     * versionName without its dots and without its first character, then 6 random digits. For
     * versionName "v1.0.0" that gives e.g. "a100004213". Returns null (and logs an error) when the
     * versionName does not have that shape, as the old code then skipped the login.
     */
    private String buildSmartfoxUserName() {
        String versionName = VersionManager.sharedManager().version();

        // remove the dots, then the leading 'v'
        String dotlessVersion = versionName.replace(".", "");
        dotlessVersion = dotlessVersion.length() > 0 ? dotlessVersion.substring(1) : "";
        if (dotlessVersion.length() != 3) {
            Log.e(TAG, "the marketing version number needs to be 3 characters exactly without the '.': " + versionName);
            BTSiteConnectionManager
                    .sharedManager()
                    .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.ERROR,
                            "Cannot log in to SmartFox: bad versionName " + versionName, null);
            return null;
        }

        // 6 random digits, left-padded with zeros (4213 becomes "004213").
        int randInt = Math.abs(new Random().nextInt() % 1000000);
        return "a" + dotlessVersion + String.format(Locale.US, "%06d", randInt);
    }


    /*--------------------------------------------------------------------------------------------

            Private SMARTFOX_Listeners

     -------------------------------------------------------------------------------------------*/


    private ISFSEventListener onLogin = new ISFSEventListener() {

        @Override
        public void handleEvent(final SFSEvent evt) {

            Log.v(TAG, "onLogin:" + evt);

            // State changes are posted to the delegate's handler rather than made inside the
            // SmartFox callback.
            delegate.getHandler().post(new Runnable(){
                public void run(){
                    if (evt.getParams().getBool("success")) {
                        // A late event for a state that is no longer current is ignored.
                        if (delegate.getCurrentState() == BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX)
                            delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.LOGGED_IN_TO_SMARTFOX);
                    }
                    else {
                        // Stay here; periodicUpdate tries the login again.
                        BTSiteConnectionManager
                                .sharedManager()
                                .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.ERROR,
                                        "onLogin was NOT successful. evt.params:" + evt.getParams(), null);
                    }
                }});
        }};


    private ISFSEventListener onExtResponse = new ISFSEventListener() {

        @Override
        public void handleEvent(final SFSEvent evt) {

            Log.v(TAG, "onExtensionResponse:" + evt);

            // Only a "logOK" reply carries the user id and name; other extension replies are just
            // logged.
            SFSObject respObj = evt.getParams().getObj("dataObj");
            if (respObj != null) {

                String cmd = respObj.getString("cmd");
                if (cmd != null && cmd.equals("logOK")) {
                    String userIdStr = respObj.getString("userId");
                    // A missing userId is passed on as -1.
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
}
