/*
 * Holds the connection while the client is logged in to the site. start registers a message
 * listener and starts a self-reposting game-list request on the delegate's handler; stop cancels
 * the repost and removes the listener, so the two calls must be paired. update compares the
 * desired state with LOGGED_IN_TO_CYMEDEX_SITE by ordinal: lower means log off the site and drop
 * to JOINED_TO_SITE_ROOM, higher means call joinGameChannel. The move to
 * JOINED_CYMEDEX_GAME_CHANNEL happens only in the message listener.
 */
package com.cymedex.btsiteconnectionmanager.states;

import android.util.Log;

import com.cymedex.android.mobileplaymaker.Messages.Message_GameData;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameSelected;
import com.cymedex.android.mobileplaymaker.Messages.Message_MessageBox;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;

/**
 * State for a session logged in to the site. It requests the game list every 15 seconds and moves
 * to JOINED_CYMEDEX_GAME_CHANNEL when a game is selected or game data arrives.
 */
public class BTSiteConnectionStateObject_LoggedIntoCymedexSite extends BTSiteConnectionStateObject {
    private static final String TAG = "BTSiteConnectionStateObject_JoinedToSiteRoom";

    /**
     * Two seconds of summed periodicUpdate time between update calls. This is separate from the
     * 15000 ms game-list timer, which runs on the handler.
     */
    private static long UPDATE_INTERVAL = 2000;
    private long accumulatedPeriodicInterval = 0;

    public BTSiteConnectionStateObject_LoggedIntoCymedexSite(
            BTSiteConnectionStateObjectDelegate _delegate,
            BTSiteConnectionManager.SiteConnectionState _state) {
        super(_delegate, _state);
    }

    @Override
    public void start(boolean pInitialUpdate) {
        super.start(pInitialUpdate);
        Log.v(TAG, "start");

        this.delegate.addMessageListener(messageListener);

        // Calling run directly sends the first request at once and schedules the next one 15000 ms
        // later. Each run re-posts itself, so requests continue until stop removes the callback.
        requestGameListRunnable.run();

        if (pInitialUpdate)
            this.update();
    }

    @Override
    public void stop() {
        super.stop();
        Log.v(TAG, "stop");

        // Removing the pending callback ends the 15-second request chain.
        this.delegate.getHandler().removeCallbacks(requestGameListRunnable);

        this.delegate.removeMessageListener(messageListener);
    }

    @Override
    public void update() {
        Log.v(TAG, "update");

        if (this.delegate.getDesiredState().ordinal() < BTSiteConnectionManager.SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE.ordinal()){
            this.delegate.logoffSitePC();
            this.delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.JOINED_TO_SITE_ROOM);
        }
        else if (this.delegate.getDesiredState().ordinal() > BTSiteConnectionManager.SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE.ordinal()){
            // joinGameChannel is called again on every update while the desired state stays above,
            // which means every 2000 ms of periodic time until a message changes the state.
            this.delegate.joinGameChannel();
        }
    }

    @Override
    public void periodicUpdate(long pMilliseconds) {
        this.accumulatedPeriodicInterval += pMilliseconds;
        if (this.accumulatedPeriodicInterval >= UPDATE_INTERVAL) {

            BTSiteConnectionManager
                    .sharedManager()
                    .connLog(BTSiteConnectionManager.LogEntry.Type.GENERIC, BTSiteConnectionManager.LogEntry.Severity.NORMAL,
                            "BTSiteConnectionStateObject_LoggedIntoCymedexSite.periodicUpdate", null);
            this.update();
            // Resetting to zero drops time beyond the interval. For example, 2400 ms accumulated
            // runs update once and starts the next count at 0.
            this.accumulatedPeriodicInterval = 0;
        }
    }

    /*--------------------------------------------------------------------------------------------

            MessageListener

     -------------------------------------------------------------------------------------------*/

    private BTSiteConnectionManager.MessageListener messageListener = new BTSiteConnectionManager.MessageListener(){

        @Override
        public void onMessage(Object pMessage){

            // A game selection always advances, whatever the desired state, after its game key is
            // stored on the delegate.
            if (pMessage instanceof Message_GameSelected){
                delegate.setSelectedGameKey(((Message_GameSelected)pMessage).gameKey());
                delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL);
            }

            else if (pMessage instanceof Message_GameData || pMessage instanceof Message_MessageBox ){
                // Game data or a message box forces the move only when the desired state lies
                // beyond JOINED_CYMEDEX_GAME_CHANNEL.
                if (delegate.getDesiredState().ordinal() > BTSiteConnectionManager.SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL.ordinal()){
                    delegate.changeConnectionState(BTSiteConnectionManager.SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL);
                }


            }
        }
    };


	/*--------------------------------------------------------------------------------------------
	 * 
	 * Requesting Game List
	 * 
	 * ------------------------------------------------------------------------------------------*/
	

	protected static final long REQUEST_GAME_LIST_INTERVAL = 15000;
	private Runnable requestGameListRunnable = new Runnable() {
		@Override
		public void run() {
			// The request is sent before the repost is scheduled, so the first request goes out
			// immediately and later ones follow every 15000 ms.
			delegate.requestGameList();
            delegate.getHandler().postDelayed(requestGameListRunnable, REQUEST_GAME_LIST_INTERVAL);
		}
	};
}
