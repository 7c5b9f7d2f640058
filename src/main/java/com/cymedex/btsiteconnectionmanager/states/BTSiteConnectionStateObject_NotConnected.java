/*
 * Handles the disconnected state. It opens the SmartFox socket when a connected state is desired
 * and moves to CONNECTED_TO_SMARTFOX once the socket is up. update tries one connect immediately,
 * periodicUpdate polls the socket every 500 ms and retries the connect every 10000 ms, and the
 * onConnection listener handles the connect result on the delegate's handler. update, the poll and
 * the retry all skip their work when NOT_CONNECTED is the desired state.
 */
package com.cymedex.btsiteconnectionmanager.states;

import android.util.Log;

import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;

public class BTSiteConnectionStateObject_NotConnected extends BTSiteConnectionStateObject {
    private static final String TAG = "BTSiteConnectionStateObject_NotConnected";

    public BTSiteConnectionStateObject_NotConnected(
            BTSiteConnectionStateObjectDelegate _delegate,
            BTSiteConnectionManager.SiteConnectionState _state) {
        super(_delegate, _state);
    }


    @Override
    public void start(boolean pInitialUpdate) {
        super.start(pInitialUpdate);
        Log.v(TAG, "start");
        // onConnection is attached only between start and stop, so connect results are handled
        // here only while this state object is started.
        this.delegate.sfsAddEventListener(
                "onConnection", this.onConnection);

        if (pInitialUpdate)
            this.update();
    }

    @Override
    public void stop() {
        super.stop();
        Log.v(TAG, "start");
        this.delegate.sfsRemoveEventListener(
                "onConnection", this.onConnection);
    }

    @Override
    public void update() {
        Log.v(TAG, "update");

        // The desired state is tested first, so an open socket is left as it is, not promoted to
        // CONNECTED_TO_SMARTFOX, when NOT_CONNECTED is wanted.
        if (this.delegate.getDesiredState() == BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED){
            // We're already at the right state - do nothing.
        }

        else if (this.delegate.sfsIsConnected()){
            Log.v(TAG, "\talready connected and doesn't want to be NOT_CONNECTED.");

            // we might not be in a disconnecting state anymore - change back.
            this.delegate.changeConnectionState(
                    BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX);
        }

        else {
            Log.v(TAG, "\tnot connected.  Attempting to connect.");

            // lets connect!
            try {
                // Any exception from the connect attempt is logged and swallowed without a state
                // change; the 10000 ms retry in periodicUpdate attempts the connect again.
                this.delegate.sfsConnect(delegate.getSmartfoxUrlString(),
                        delegate.getSmartfoxPort());
            } catch (Exception e) {

                BTSiteConnectionManager
                        .sharedManager()
                        .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.ERROR,
                                e.getLocalizedMessage(), null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Poll period for sfsIsConnected. Twenty polls fit in one 10000 ms reconnect period.
     */
    private static long UPDATE_CHECK_ISCONNECTED_INTERVAL = 500;
    private long accumulatedCheckIsConnectedInterval = 0;

    private static long UPDATE_RECONNECT_INTERVAL = 10000;
    /**
     * Counted separately from the poll timer, so the two periods do not interfere.
     */
    private long accumulatedReconnectInterval = 0;

    @Override
    public void periodicUpdate(long pMilliseconds) {
        // Both counters advance on every tick but reset separately. With 500 ms ticks, the poll
        // fires on every tick and the reconnect on every twentieth.
        this.accumulatedCheckIsConnectedInterval += pMilliseconds;
        this.accumulatedReconnectInterval += pMilliseconds;

        if (this.accumulatedCheckIsConnectedInterval >= UPDATE_CHECK_ISCONNECTED_INTERVAL) {
            // Since we aren't connected, call SmartFox's "isConnected" method.  If it has somehow returned
            // true (perhaps a watchdog pinged and the connection got re-established?) update ourselves,
            // unless NOT_CONNECTED is what is desired (as in update()).

            if (this.delegate.getDesiredState() != BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED
                    && this.delegate.sfsIsConnected()){
                BTSiteConnectionManager
                        .sharedManager()
                        .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.NORMAL,
                                TAG + ".periodicUpdate, is connected!!!", null);
                this.delegate.changeConnectionState(
                        BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX);
            }
            // Reset even when no check ran because NOT_CONNECTED is desired.
            this.accumulatedCheckIsConnectedInterval = 0;
        }

        if (this.accumulatedReconnectInterval >= UPDATE_RECONNECT_INTERVAL){
            // The reconnect is skipped if the socket came up since the last attempt, or if
            // NOT_CONNECTED is what is desired.
            if (this.delegate.getDesiredState() != BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED
                    && !this.delegate.sfsIsConnected()){

                BTSiteConnectionManager
                        .sharedManager()
                        .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.NORMAL,
                                TAG + ".periodicUpdate, reconnecting...", null);

                try {
                    // Connect failures here are logged like those in update and do not change the
                    // state.
                    this.delegate.sfsConnect(this.delegate.getSmartfoxUrlString(), this.delegate.getSmartfoxPort());
                } catch (Exception e) {

                    BTSiteConnectionManager
                            .sharedManager()
                            .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.ERROR,
                                    e.getLocalizedMessage(), null);
                    e.printStackTrace();
                }
            }
            // Reset whether or not a connect was tried, so the next attempt comes a full 10000 ms
            // later.
            this.accumulatedReconnectInterval = 0;
        }
    }


    /*--------------------------------------------------------------------------------------------

            Event Listeners

     -------------------------------------------------------------------------------------------*/


    private ISFSEventListener onConnection = new ISFSEventListener() {

        @Override
        public void handleEvent(final SFSEvent evt) {

            // The result is handled on the delegate's handler rather than on the thread delivering
            // the SmartFox event.
            delegate.getHandler().post(new Runnable(){
                public void run() {

                    Log.v(TAG, "onConnection:" + evt);

                    // A successful connect advances only when the desired state's ordinal is above
                    // NOT_CONNECTED; otherwise nothing changes and the open socket stays open.
                    if (evt.getParams().getBool("success")) {
                        // connection was successful.

                        if (delegate.getDesiredState().ordinal() > BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED.ordinal()){
                            delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX);
                        }
                    }
                    else {
                        BTSiteConnectionManager
                                .sharedManager()
                                .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.ERROR,
                                        "onConnection was NOT successful. evt.params:"
                                                + evt.getParams(), null);

                        // A failed connect with no socket re-enters NOT_CONNECTED, passing false
                        // to changeConnectionState. If isConnected still reports true, the failure
                        // is logged as a warning and then handled like a success.
                        if (!delegate.sfsIsConnected()){
                            delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED, false);
                        }
                        else {
                            BTSiteConnectionManager
                                    .sharedManager()
                                    .connLog(BTSiteConnectionManager.LogEntry.Type.CONNECTION, BTSiteConnectionManager.LogEntry.Severity.WARNING,
                                            "onConnection failed but still connected.  Skipping reconnect."
                                                    + evt.getParams(), null);

                            // TODO: is this actually true?  If I can still connect, then why did this event fire?

                            if (delegate.getDesiredState().ordinal() > BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED.ordinal()){
                                delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.CONNECTED_TO_SMARTFOX);
                            }
                        }
                    }
                }});
        }
    };


}
