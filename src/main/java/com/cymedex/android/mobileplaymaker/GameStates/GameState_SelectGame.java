/*
 * Runs the game-selection screen: it shows up to two game buttons built from the connection
 * manager's game list, and turns a button release into a request to join that game's channel.
 * After a selection, one of three things ends the wait. A state change at or past the joined state
 * switches to PlayGame. A Message_GameFull shows a dialog. Otherwise selectedGameTimedOut fires
 * after ten seconds. begin() registers the state and message listeners and end() removes them;
 * both callbacks share selectionMade, requestedGame, buttonChannel and alertView with the touch
 * handler. Until the first game list arrives, a status view with a spinning indicator stays up for
 * at least its fade-in time plus one second.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker.eStateTransition;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameFull;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameList;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.URLManager;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.android.mobileplaymaker.animations.FadeInAnimationListener;
import com.cymedex.android.mobileplaymaker.animations.FadeOutAnimationListener;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.MessageListener;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.SiteConnectionState;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager.StateChangeListener;
import com.cymedex.uilib.BTUILib;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Acts as its own touch listener for the two game buttons and the schedule button, telling them
 * apart by their view tags.
 */
public class GameState_SelectGame extends GameState implements OnTouchListener {

    private static final String     TAG = GameState_SelectGame.class.getSimpleName();

    /**
     * Tag strings looked up with findViewWithTag and compared in onTouch with equals, so they must
     * match the tags set in the gamemenu layout.
     */
    private static final String     kTag_ViewSchedule = "13";
    private static final String     kTag_Game0Button = "1";
    private static final String     kTag_Game1Button = "3";
    private static final String     kTag_NoGamesAvailable = "5";
    private static final String     kTag_LocalStatusView = "100";
    private Button          game0But;
    private Button          game1But;
    private TextView        noGamesAvailableLabel;
    private View            localStatusView;
    private ImageView       activityIndicatorView;
    private AnimationDrawable activityIndicatorAnim;
    
    /**
     * In test mode, button 0 and the stored selected key both come from
     * sGameKeyList[sCurrentGameKey] instead of the server's data.
     */
    public static boolean   testGameKeyList = false;
    static String[]         sGameKeyList = new String[]{"1-4-87",
                                                        "1-13-227",
                                                        "1-2-194",
                                                        "1-13-228",
                                                        "1-3-203"};
    /**
     * Static, so the index survives across instances; end() advances it by one in test mode and
     * wraps to 0 after the last entry, e.g. 4 becomes 0.
     */
    static int              sCurrentGameKey = 0;

    /**
     * Channel number passed to the connection manager for each button, indexed like buttonArray.
     */
    private int             buttonChannel[] = new int[]{0,0};
    /**
     * Set when a game button is released; while true, onTouch ignores further releases. It is
     * cleared by begin, end, the game-full message and the timeout, and must still be true for a
     * join to lead to PlayGame.
     */
    private boolean         selectionMade;
    /**
     * Marks a join request still waiting for the connection state to reach the joined channel.
     */
    private boolean         requestedGame;
    /**
     * Created per selection to post selectedGameTimedOut; end() and a game-full message remove the
     * pending callback.
     */
    private Handler         selectedGameTimeoutTimer = null;
    /**
     * Key last assigned to each button by setupButtonWithMsg; begin resets both to empty strings.
     */
    private String[]        gameKeyArray = new String[]{null, null};
    /**
     * Lets selectGameWithIndex find the pressed button's text for the status line.
     */
    private Button[]        buttonArray = new Button[]{null, null};


    GameState_SelectGame(MobilePlaymaker activity) {
        super(activity);
    }

    /**
	 * Loads game selection menu views.
	 */
    public void loadViews() {

        backgroundView = getRootViewGroup(R.layout.backgroundpm_android);
        forgroundView = getRootViewGroup(R.layout.gamemenu);

        BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup) backgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
        BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup) forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);

        backgroundAlpha = 0.5f;

        // Set the activity indicator drawable to use animation.
        activityIndicatorView = (ImageView) forgroundView.findViewById(R.id.GameMenu_ActivityIndicator);
        // Kept in a field so showLocalStatusText can start the animation and
        // hideLocalStatusTextRunnable can stop it.
        activityIndicatorAnim = (AnimationDrawable) parentActivity.getResources().getDrawable(R.drawable.activity_anim);
        activityIndicatorView.setImageDrawable(activityIndicatorAnim);

        super.loadViews();

    }
    
    public void onResume() {
        // Location updates are restarted on resume as well as in begin().
        CymedexLocationManager.sharedManager().start();
        
        super.onResume();
    }

    public void begin() {
        super.begin();
        
        CymedexLocationManager.sharedManager().start();
        CymedexLocationManager.sharedManager().requestSingleUpdate();

        // Both generic buttons are made visible on this screen.
        setupGenericButtons(View.VISIBLE, View.VISIBLE);

        selectionMade = false;
        game0But = (Button) forgroundView.findViewWithTag(kTag_Game0Button);
        game1But = (Button) forgroundView.findViewWithTag(kTag_Game1Button);
        noGamesAvailableLabel = (TextView) forgroundView.findViewWithTag(kTag_NoGamesAvailable);
        localStatusView  = (View) forgroundView.findViewWithTag(kTag_LocalStatusView);

        // Both buttons stay hidden until updateGameList decides how many games to show.
        game0But.setVisibility(View.INVISIBLE);
        game1But.setVisibility(View.INVISIBLE);
        // Must follow the two lookups above, since setButtonListenersTo dereferences game0But and
        // game1But.
        setButtonListenersTo(this);

        buttonArray[0] = game0But;
        buttonArray[1] = game1But;
        gameKeyArray[0] = "";
        gameKeyArray[1] = "";

        setStatusText(null);
        genericBackButtonParent.setVisibility(View.VISIBLE);

        // Asks for the logged-in state, then registers the listeners that react to state changes
        // and incoming game lists.
        BTSiteConnectionManager.sharedManager().setDesiredConnectionState(SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE);
        BTSiteConnectionManager.sharedManager().addStateChangeListener(stateChangeListener);
        BTSiteConnectionManager.sharedManager().addMessageListener(messageListener);

        // A cached list is shown at once and the status view is hidden without a fade. With no
        // list yet, the status view fades in and the screen waits for a Message_GameList.
        if(BTSiteConnectionManager.sharedManager().getCurrentGameList() != null) {
            localStatusView.setVisibility(View.INVISIBLE);
            updateGameList(BTSiteConnectionManager.sharedManager().getCurrentGameList());
        }
        else {
            showLocalStatusText();
        }
    }

    public void end() {
        // Listeners go first, before the view fields are nulled below, because updateGameList
        // dereferences those fields.
        BTSiteConnectionManager.sharedManager().removeStateChangeListener(stateChangeListener);
        BTSiteConnectionManager.sharedManager().removeMessageListener(messageListener);
        if (testGameKeyList) {
            if (++sCurrentGameKey >= sGameKeyList.length) {
                sCurrentGameKey = 0;
            }
        }
        // Runs before game0But and game1But are nulled, since it calls methods on them.
        setButtonListenersTo(null);
        // Cancels a pending timeout so its dialog cannot appear after this state has ended.
        if (selectedGameTimeoutTimer != null) {
            selectedGameTimeoutTimer.removeCallbacks(selectedGameTimedOut);
            selectedGameTimeoutTimer = null;
        }
        stopRefreshTimer();

        selectionMade = false;
        
        buttonArray[0] = null;
        buttonArray[1] = null;
        game0But = null;
        game1But = null;
        noGamesAvailableLabel = null;
        localStatusView = null;
        activityIndicatorView = null;
        activityIndicatorAnim = null;

        super.end();
    }

    private void setButtonListenersTo(OnTouchListener listener) {
        game0But.setOnTouchListener(listener);
        game1But.setOnTouchListener(listener);
        
        Button viewSchedule = (Button) forgroundView.findViewWithTag(kTag_ViewSchedule);
        viewSchedule.setOnTouchListener(listener);
    }

    private StateChangeListener stateChangeListener = new StateChangeListener() {
        @Override
        public void onStateChange(final String connectedType, SiteConnectionState state) {
            // Reacts to every connection state change while this state is active.
            Log.v(TAG, "onStateChange: connectedType:" + connectedType + ", state:" + state.name());
            
            // This relies on the enum order: any state at or past JOINED_CYMEDEX_GAME_CHANNEL
            // counts as joined. Clearing requestedGame makes later state changes skip this branch,
            // so the switch to PlayGame happens once per request.
            if ((requestedGame) && (state.ordinal() >= SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL.ordinal())) {
                requestedGame = false;
                
                GameState_SelectGame.this.setStatusText(null);
                // A game-full message or a timeout clears selectionMade, so in those cases no game
                // is stored and no switch happens.
                if (selectionMade) {
                    if (testGameKeyList) {
                        MobilePlaymakerApp.getSharedApplication().setSelectedGameKey(sGameKeyList[sCurrentGameKey]);
                    }
                    else {
                        MobilePlaymakerApp.getSharedApplication().setSelectedGameKey(BTSiteConnectionManager.sharedManager().getSelectedGameKey());
                    }
                    
                    // gameSelected holds the button index (0 or 1) set in selectGameWithIndex, not
                    // the channel number.
                    UserDefaults.getSharedUserDefaults().setInt("SelectedGameChannel", gameSelected);
                    UserDefaults.getSharedUserDefaults().setStringData("SelectedGameKey", MobilePlaymakerApp.getSharedApplication().getSelectedGameKey());
    
                    GameStateManager.sharedManager().switchToState("PlayGame", eStateTransition.kStateTransitionSlideInFromRight, true);

                    // Report the selected game.
                    HashMap<String, Object> gameDict = MobilePlaymakerApp.getSharedApplication().getSelectedGameMap();
                    // For a display name Foo and key K this yields "Foo (K)".
                    String formattedGameString = gameDict.get("Display Name") + " (" + MobilePlaymakerApp.getSharedApplication().getSelectedGameKey() + ")";
                    HashMap<String, String> jgMap = new HashMap<String, String>();
                    jgMap.put("Game Name (type-subtype-deriv)", formattedGameString);
                    FlurryAgent.onEvent("Joined Game", jgMap);
                }
            } else {
                // When the join branch is not taken and the connection has dropped, logging in is
                // requested again.
                if ( state == SiteConnectionState.NOT_CONNECTED ) {
                    BTSiteConnectionManager.sharedManager().setDesiredConnectionState(SiteConnectionState.LOGGED_IN_TO_CYMEDEX_SITE);
                }                
            }
        }
    };

    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessage(Object msg) {
            // Game lists refresh the buttons. A full game cancels the pending timeout and shows a
            // single dialog.
            if ( msg instanceof Message_GameList ) {
                updateGameList((Message_GameList) msg);
            } else if ( msg instanceof Message_GameFull ) {
                
                GameState_SelectGame.this.setStatusText(null);
                // The join has been answered, so its timeout must not fire.
                if (selectedGameTimeoutTimer != null) {
                    selectedGameTimeoutTimer.removeCallbacks(selectedGameTimedOut);
                }
                
                // A dialog is built only when none is showing. Both cancel and OK clear alertView
                // so a later one can appear.
                if (alertView == null) {
                    AlertDialog.Builder alertViewBld = new AlertDialog.Builder(parentActivity)
                        .setTitle("Game Full!")
                        .setMessage("The game you are trying to join is full. You can try again or join a different game.")
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                alertView = null;
                            }
                        })
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                alertView = null;
                            }
                        });
                    alertView = alertViewBld.create();
                    alertView.show();
                    // Clearing selectionMade lets the user tap a game again.
                    selectionMade = false;
                }
            }
        }
    };
    
    /**
     * Fires ten seconds after a selection unless removed first. If no dialog is up, it clears the
     * status, asks the manager to disconnect and reports the failed join.
     */
    private  Runnable selectedGameTimedOut = new Runnable() {
        public void run() {
            if (alertView == null) {
                GameState_SelectGame.this.setStatusText(null);
                selectionMade = false;
                BTSiteConnectionManager.sharedManager().setDesiredConnectionState(SiteConnectionState.NOT_CONNECTED);
                AlertDialog.Builder alertViewBld = new AlertDialog.Builder(parentActivity)
                .setTitle("Join Game Error!")
                .setMessage("Mobile Playmaker was not able to join the game.")
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        alertView = null;
                    }
                })
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alertView = null;
                    }
                });
            alertView = alertViewBld.create();
            // An exception from show() is logged and swallowed so the runnable returns normally.
            try {
                alertView.show();
            } catch (Exception e) {
                Log.w(TAG, "Exception showing alert dialog.  Skipping.");
                e.printStackTrace();
            }
            }
        }
    };

    private void updateGameList(Message_GameList msg) {
        // Any open dialog is dismissed when a new list arrives.
        if ( alertView != null ) {
            alertView.dismiss();
        }
        
        // The status view is faded out only when visible; begin() hides it directly when a cached
        // list exists, so this then just logs.
        if ( localStatusView != null && localStatusView.getVisibility() == View.VISIBLE) {
            hideLocalStatusText();
        }
        else {
            Log.d(TAG, "Local status view in already invisible, won't hide!");
        }
        
        // All three views are hidden first, then re-shown according to the list size.
        game0But.setVisibility(View.INVISIBLE);
        game1But.setVisibility(View.INVISIBLE);
        noGamesAvailableLabel.setVisibility(View.INVISIBLE);

        // One game shows button 0, two games show both buttons, and any other count, including
        // zero or more than two, shows the no-games label.
        switch ( msg.gameList.size() ) {
            case 1:
                // Only slot 0 is set here; button 1 stays hidden, so its old channel cannot be
                // selected.
                buttonChannel[0] = msg.getChannelForIndex(0);                
                game0But.setVisibility(View.VISIBLE);
                setupButtonWithMsg(msg, 0, game0But);
                break;
            case 2:
                game0But.setVisibility(View.VISIBLE);
                game1But.setVisibility(View.VISIBLE);
                setupButtonWithMsg(msg, 0, game0But);
                setupButtonWithMsg(msg, 1, game1But);
    
                // Channels are stored here (1 - N) rather than indexes (0 - (N-1)).
                buttonChannel[0] = 1;
                buttonChannel[1] = 2;
    
                break;
            default:
                noGamesAvailableLabel.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void selectGameWithIndex(int index) {
        // Both flags are set before the join request so the state listener and the touch guard see
        // them.
        requestedGame = true;
        selectionMade = true;
        gameSelected = index;

        Button but = buttonArray[index];
        if (but != null) {
            setStatusText("Joining " + but.getText());
        }
        
        // Any earlier timeout is removed before a new ten-second one (10000 ms) is posted.
        if (selectedGameTimeoutTimer != null) {
            selectedGameTimeoutTimer.removeCallbacks(selectedGameTimedOut);
            selectedGameTimeoutTimer = null;
        }
        selectedGameTimeoutTimer = new Handler();
        selectedGameTimeoutTimer.postDelayed(selectedGameTimedOut, 10000);
        
        // Queued game messages are cleared before the join request is made.
        GameStateManager.sharedManager().clearGameMessageQueue();
        // The channel is set before the desired state changes to joined, so the request uses this
        // button's channel.
        BTSiteConnectionManager.sharedManager().setSelectedGameChannel(buttonChannel[index]);
        BTSiteConnectionManager.sharedManager().setDesiredConnectionState(SiteConnectionState.JOINED_CYMEDEX_GAME_CHANNEL);
    }
    
    /**
     * Minimum extra time the status view stays up after its fade-in.
     */
    private static final long  ONE_SECOND = 1000;
    /**
     * -1 until showLocalStatusText records when the view was shown.
     */
    private long showLocalStatusTextTime = -1;
    private void showLocalStatusText() {
        // Add local status view
        Animation anim = AnimationUtils.loadAnimation(MobilePlaymakerApp.getSharedApplication(), R.anim.fade_in);
        anim.setAnimationListener(new FadeInAnimationListener(localStatusView));
        localStatusView.startAnimation(anim);
        activityIndicatorAnim.start();
        
        showLocalStatusTextTime = System.currentTimeMillis();
    }
    
    private void hideLocalStatusText() {
        // The delay is fade-in duration + 1000 - elapsed. With a 500 ms fade and 300 ms elapsed,
        // it waits 1200 ms. With 2000 ms elapsed the result is negative and it hides at once, as
        // it does when the time is still -1.
        long elapsedTime = System.currentTimeMillis() - showLocalStatusTextTime;
        
        long duration = 0;
        if (localStatusView.getAnimation() != null) {
            duration = localStatusView.getAnimation().getDuration();
        }
        
        long delayMillis = duration + ONE_SECOND - elapsedTime;
        
        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a looper thread.
        Handler handler = new Handler();
        if (delayMillis < 0) {
            Log.d(TAG, "Elapsed time is " + elapsedTime + ", hide local status text immediately!");
            handler.post(hideLocalStatusTextRunnable);
        }
        else {
            Log.d(TAG, "Elapsed time is " + elapsedTime + ", hide local status text after " + delayMillis + " ms!");
            handler.postDelayed(hideLocalStatusTextRunnable, delayMillis);
        }
    }
    
    private final Runnable hideLocalStatusTextRunnable = new Runnable() {

        @Override
        public void run() {
            // Null checks are needed because the runnable may run after end() has cleared these
            // fields.
            if (localStatusView != null) {
                Animation anim = AnimationUtils.loadAnimation(MobilePlaymakerApp.getSharedApplication(), R.anim.fade_out);
                anim.setAnimationListener(new FadeOutAnimationListener(localStatusView));
                localStatusView.startAnimation(anim);
            }
            
            if (activityIndicatorAnim != null) {
                activityIndicatorAnim.stop();
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Selection happens on release and a click sound plays on press. Returning false lets the
        // button's own touch handling still run.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touches are ignored while this state is not in focus or while a selection is
            // pending.
            if (!isInFocus()) { return false; }
            if (selectionMade) { return false; } // ignore multiple selection

            // Every view given this listener has a String tag, so the cast holds.
            String tag = (String) v.getTag();

            if (tag.equals(kTag_Game0Button)) {
                selectGameWithIndex(0);
            } else if (tag.equals(kTag_Game1Button)) {
                selectGameWithIndex(1);
            } else if (tag.equals(kTag_ViewSchedule)) {
                scheduleButtonUp();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            uiClick();
        }

        return false;
    }

    /**
     * Looks up the key in the app's game map to set the button's title and tile drawable, then
     * records the key for that index. In test mode only index 0 takes the test key.
     */
    void setupButtonWithMsg(Message_GameList msg, int index, Button but) {
        String key;

        if (testGameKeyList) {
            if (index == 0) {
                key = sGameKeyList[sCurrentGameKey];
            }
            else {
                key = msg.getGameKeyForIndex(index);
            }
        }
        else {
            key = msg.getGameKeyForIndex(index);
        }
        
        
        HashMap<String, Object> gameDict = (HashMap<String, Object>) (MobilePlaymakerApp.getSharedApplication().getGameMap().get(key));
        if (gameDict != null) {
            String title = (String) gameDict.get("Display Name");
            but.setText(title);
            String gameTileName = (String) gameDict.get("Game Tile");
            // The converted tile name can be null, in which case the button keeps its title but
            // gets no drawable.
            gameTileName = Util.androidizeFilename(gameTileName);
            if (gameTileName != null) {
                // The drawable is found by resource name in this package, and drawn on the
                // button's left side.
                int gameTileId = parentActivity.getResources().getIdentifier(gameTileName, "drawable", parentActivity.getPackageName());
                Drawable d = parentActivity.getResources().getDrawable(gameTileId);

                but.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }
        }
        else {
            // Keys missing from the game map still get a visible label.
            but.setText("Unknown game");
        }

        gameKeyArray[index] = key;
    }

    public void genericBackButtonUp() {
        // Clears the status, plays the click and slides back to the SelectSite state from the
        // left.
        setStatusText(null);
        uiClick();
        GameStateManager.sharedManager().switchToState("SelectSite", eStateTransition.kStateTransitionSlideInFromLeft, false);
    }

    public void scheduleButtonUp() {
        // Marks the app to pause before handing the schedule URL to whatever activity handles
        // ACTION_VIEW for it.
        MobilePlaymakerApp.getSharedApplication().setShouldPause(true);

        String url = URLManager.getURL("BTGameScheduleURL");

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        parentActivity.startActivity(intent);
    }
}
