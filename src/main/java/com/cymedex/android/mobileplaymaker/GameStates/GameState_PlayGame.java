/*
 * Runs the in-game screen for the selected game. loadViews picks a view controller by game key,
 * moves the controller's foreground and a scaled info pane into a ViewFlipper, wires the menu,
 * back and info buttons, and fills in the info text. begin registers the site message, game-over
 * and beep-alert listeners and starts the refresh timer; end removes them, dismisses dialogs,
 * cancels any pending timer callback and closes the controller, so the two calls must pair.
 * Incoming messages are routed to the controller, switch states, or open dialogs; the live team
 * prompt's entered text is cached in static fields so a return within ten seconds can show it
 * again.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameData;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameSelected;
import com.cymedex.android.mobileplaymaker.Messages.Message_LiveTeamPrompt;
import com.cymedex.android.mobileplaymaker.Messages.Message_MessageBox;
import com.cymedex.android.mobileplaymaker.Messages.Message_MessageBoxButtonSpec;
import com.cymedex.android.mobileplaymaker.Messages.Message_Shorts;
import com.cymedex.android.mobileplaymaker.Messages.Message_TermGame;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.UnsupportedGameFilter;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.android.mobileplaymaker.ViewControllers.GameBaseViewController;
import com.cymedex.android.mobileplaymaker.ViewControllers.GameViewControllerDelegate;
import com.cymedex.android.mobileplaymaker.ViewControllers.GenericGameViewController;
import com.cymedex.android.mobileplaymaker.ViewControllers.HoldemViewController;
import com.cymedex.android.mobileplaymaker.ViewControllers.TheSeason.TheSeasonViewController;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.uilib.BTUILib;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class GameState_PlayGame extends GameState implements GameViewControllerDelegate {
    
    /**
     * Static, so it survives the state being rebuilt by switchToState. It is an index into the
     * game map's key array: loadViews uses it only when no game key is selected, and the next and
     * previous overlay buttons step it.
     */
    private static int id = 0;

    /**
     * Found in the info pane by tag and asserted non-null in loadViews.
     */
    private View infoScrollDownIndicator = null;
    /**
     * The three button parents are toggled as a set: menu and info are visible on the game page,
     * and back is visible only while the info page is showing.
     */
    private ViewGroup infoButtonParent = null;
    private ViewGroup backButtonParent = null;
    private ViewGroup menuButtonParent = null;

    /* Live Team Name and Number of Players Dialog */
    private EditText teamNamePromptTeamNameField = null;
    /**
     * These two fields always point at the fields of the most recent prompt. When the prompt shows
     * only one field, the other is set to null, and the text watchers and end() treat a null field
     * as absent.
     */
    private EditText teamNamePromptPlayerCountField = null;
    /**
     * Non-null while the live team prompt is on screen. end() uses this to decide whether to cache
     * the prompt for re-entry.
     */
    private AlertDialog teamNamePromptAlertView = null;
    protected String TAG = "GameState_PlayGame";
    /**
     * loadViews looks for the timer image under kPlayGameViewOldTag_TimerImage first and falls
     * back to this tag.
     */
    private static final String kPlayGameViewNewTag_TimerImage = "TimesUpImage";
    private static final String kPlayGameViewOldTag_TimerImage = "55";    // old tag
    /**
     * Both tags are looked up only inside the info pane, not the game foreground.
     */
    private static final String kPlayGameViewTag_InfoScrollDownIndicator = "202";
    private static final String kPlayGameViewTag_InfoTextView = "203";
    
    /**
     * Registered under "beepAlert" in startPlaying and removed in end(), so it only fires while
     * this state is active.
     */
    private BeepAlertListener onBeepAlertFromServer = new BeepAlertListener();
    /**
     * Stays null if neither tag is found; startTimerWithDuration and haltTimerAnim both check for
     * this before touching it.
     */
    private ImageView timerImage = null; // outlet
    /**
     * end() sets this to null after removing the pending callback. BeepAlertListener creates a new
     * Handler when it finds null, so a beep after end still has a Handler to post to.
     */
    private Handler answerTimer = new Handler();
    private static final float TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE = 15f;
    /**
     * The OK handlers reject a team name shorter than this, for example "Cub" at three letters,
     * and a player count above MAXIMUM_NUMBER_OF_PLAYERS, for example 21.
     */
    private static final int MINIMUM_TEAM_NAME_LENGTH = 4;
    private static final int MAXIMUM_NUMBER_OF_PLAYERS = 20;
    /**
     * Set in loadViews and set to null in end(). The Shorts branch of the message listener checks
     * for null before forwarding.
     */
    private GameBaseViewController gameViewController = null;

    /** The alert box shown when a MessageBox message is received. */
    private AlertDialog messageBoxAlertView = null;
    /**
     * A single builder is shared by every prompt variant. Each call overwrites its title, view and
     * positive button, and showDialog creates a new dialog from whatever was set last.
     */
    private final AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity);
    /**
     * showLiveTeamPrompt sets this to false and then back to true in each of its three branches.
     * If both the name and the count are already Good, it stays false and showDialog shows
     * nothing.
     */
    private boolean showTheDialog = false;
    // Allow upper and lower-case alphabetic or blank (space) only.
    InputFilter alphaFilter = new InputFilter() {
        // Checks the whole inserted chunk. Returning "" drops all of it, so pasting "Team1"
        // inserts nothing. Returning null accepts the text unchanged, so "Blue Jays" is allowed.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                // Character.isLetter also accepts non-ASCII letters such as accented ones.
                if (!Character.isLetter(ch) && (ch != ' '))
                    return "";
            }
            // Null tells the framework to keep the source text as typed.
            return null;
        }
    };
    
    /* States that allow the data needed by the Live Team Prompt to be supported over re-entry to this class
     * 1.  If the dialog comes up and the sLivePromptTimestamp is != nil, check if the sLivePromptTimestamp is
     *  less than 10 secs old.
     * 2.  If the sLivePromptTimestamp is < 10 secs, retrieve the data from the statics -- the Live Team Prompt class,
     *  the name and the number -- and reinstate the dialog to the user.
     * 3.  If the sLivePromptTimestamp is > 10 secs, get rid of the Live Team Prompt stuff --- it is too old.
     */
    // We cache off the entered data if the Name/Number dialog is still up when this state ends (so we can reinstate it if we return).
    private static Message_LiveTeamPrompt sLivePromptMessage = null;
    /**
     * The key that was selected when the prompt was shown. startPlaying reinstates the prompt only
     * if the newly selected key matches this one.
     */
    private static String sLivePromptGameKey = null;
    private static String sLivePromptNameFieldText = null;
    private static String sLivePromptNumberFieldText = null;
    /**
     * A Long rather than a long, so null can mean "nothing cached". It is set in end() when the
     * prompt was still open and cleared in end() when it was not.
     */
    private static Long sLivePromptTimestamp = null;
    // 10 sec timeout on reinstating the name/number dialog.
    private static final long TEAM_NAME_PROMPT_EXPIRATION_DURATION = 10000;

    /**
     * Only passes the activity to GameState; all view setup happens in loadViews.
     */
    GameState_PlayGame(MobilePlaymaker activity) {
        super(activity);
    }

    /**
     * Must run before begin, because startPlaying and the listeners use the controller and the
     * button parents set up here. It ends by calling super.loadViews once all the views are
     * assembled.
     */
    public void loadViews() {
        // keySet order comes from HashMap iteration and is not sorted, so id selects whichever key
        // lands at that position.
        final HashMap<String, Object> gameMap = MobilePlaymakerApp.getSharedApplication().getGameMap();
        final Set<String> keySet = gameMap.keySet();
        final Object[] keyList = keySet.toArray();

        String selectedGameKey =  MobilePlaymakerApp.getSharedApplication().getSelectedGameKey();
        // An empty key counts as unselected. The next and previous overlay buttons set ""
        // deliberately so that this branch picks keyList[id].
        if (selectedGameKey == null || selectedGameKey.equals("")) {
            MobilePlaymakerApp.getSharedApplication().setSelectedGameKey((String) keyList[id]);
            selectedGameKey = (String) keyList[id];
        }
        BTLog.v(true, TAG, "GameState_PlayGame.loadViews called, selectedGameKey: " + selectedGameKey);
     
        // The game's property dictionary. The keys read later in this file are "Info Text",
        // "Display Name", "Game Tile", "Timer enabled", "Timer start", "Timer duration" and
        // "OnGameEndGotoGameSelect".
        final HashMap<String, Object> selectedGameDict = (HashMap<String, Object>) gameMap.get(selectedGameKey);
     
        Assert.assertTrue("selectedGameDict is null", selectedGameDict != null);
        // Two keys select the Holdem controller and one key selects TheSeason. Any other key gets
        // the generic controller.
        final boolean isHoldem = (true && ((selectedGameKey.equals("9-4-0")) || (selectedGameKey.equals("9-4-1"))));
        final boolean isTheSeason = (selectedGameKey.equals("1-13-173"));

        // create custom game view controller (if needed)
        if (isHoldem) {
            this.gameViewController = new HoldemViewController(this, BTSiteConnectionManager.sharedManager());
        }
        else if (isTheSeason) {
            this.gameViewController = new TheSeasonViewController(this, BTSiteConnectionManager.sharedManager());
        }
        else {
            this.gameViewController = new GenericGameViewController(this, BTSiteConnectionManager.sharedManager());
        }
        // Flipper Cooking
        final ViewFlipper vf = (ViewFlipper) getRootViewGroup("game_forground_flipper");
        // Later cast back to ViewFlipper by showInfoView and the back button listener, so this
        // must stay a flipper.
        forgroundView = vf;
        // Need to get this view before the GameBaseViewController goes away
        // because it will remove it's views from the hierarchy and then we
        // can't find the 1st root view (which that class loaded for us).
        // The other Ids are specific to the GameBaseViewController.
        backgroundView = this.gameViewController.getBackgroundView();
        // Stretches the first large ImageView found in the background to the full display size.
        findBgImageAndAdjustToFillScreen(this.backgroundView);
        overlayView = this.gameViewController.getOverlayView();
        final View gameFgView = this.gameViewController.getForgroundView();

        // Scaled before it is moved, so the aspect-fit calculation runs on the unmodified layout.
        final ViewGroup gameInfoView = this.getRootViewGroup("info");
        // Before we start meddling with this view, and potentially adding
        // stuff to it - scale the contentView here
        BTUILib.scaleLayout(parentActivity.getWindow(), gameInfoView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
        // Detaching first matters because a view with a parent cannot be added elsewhere. The add
        // order makes child 0 the game and child 1 the info page, which is what showNext and
        // showPrevious rely on.
        Util.removeViewFromParent(gameFgView);
        Util.removeViewFromParent(gameInfoView);
        vf.addView(gameFgView);
        vf.addView(gameInfoView);

        // Used by the GameState base class; its effect is not shown here.
        backgroundAlpha = 0.5f;

        // now that we have all the views loaded look for buttons that need
        // to be wired up
        // Make sure we look in the background view because the video views
        // have
        // to go to the bottom of the view heargy for optimal video
        // performance.
        this.menuButtonParent = Util.findButtonParentInView(this.backgroundView, "menu");
        this.backButtonParent = Util.findButtonParentInView(this.backgroundView, "back");
        this.infoButtonParent = Util.findButtonParentInView(this.backgroundView, "info");
        if (this.menuButtonParent == null) {
            this.menuButtonParent = Util.findButtonParentInView(this.overlayView, "menu");
        }
        if (this.backButtonParent == null) {
            this.backButtonParent = Util.findButtonParentInView(this.overlayView, "back");
        }
        if (this.infoButtonParent == null) {
            this.infoButtonParent = Util.findButtonParentInView(this.overlayView, "info");
        }
        Assert.assertTrue("menuButtonParent is nil", this.menuButtonParent != null);
        Assert.assertTrue("backButtonParent is nil", this.backButtonParent != null);
        Assert.assertTrue("infoButtonParent is nil", this.infoButtonParent != null);

        // Starting state: the game page is showing, so back is hidden. INVISIBLE still reserves
        // its space, unlike the GONE that the listeners set later.
        this.menuButtonParent.setVisibility(View.VISIBLE);
        this.backButtonParent.setVisibility(View.INVISIBLE);
        this.infoButtonParent.setVisibility(View.VISIBLE);

        // Each result is the first Button under the parent, or the first ImageButton if there is
        // no Button.
        final View menuButton = findTopButtonInView(this.menuButtonParent);
        final View backButton = findTopButtonInView(this.backButtonParent);
        final View infoButton = findTopButtonInView(this.infoButtonParent);

        infoButton.setVisibility(View.VISIBLE);

        Assert.assertTrue("menuButton is nil", menuButton != null);
        Assert.assertTrue("backButton is nil", backButton != null);
        Assert.assertTrue("infoButton is nil", infoButton != null);
        // wire up the buttons for default behavior
        menuButton.setOnClickListener(this.menuButtonListener);
        // All three buttons get shared listeners that are defined as fields further down.
        backButton.setOnClickListener(this.backButtonListener);
        infoButton.setOnClickListener(this.infoButtonListener);

        // Only plain Buttons are converted; ImageButtons keep their own size.
        if (menuButton instanceof Button) convertGenericButtonToLargerVersion((Button) menuButton);
        if (backButton instanceof Button) convertGenericButtonToLargerVersion((Button) backButton);
        if (infoButton instanceof Button) convertGenericButtonToLargerVersion((Button) infoButton);

        // info view hookups
        if (gameInfoView != null) {
            // Both views are asserted, so an info layout missing either tag fails here rather than
            // later.
            this.infoScrollDownIndicator = gameInfoView.findViewWithTag(kPlayGameViewTag_InfoScrollDownIndicator);
            Assert.assertTrue("infoScrollDownIndicator is nil", this.infoScrollDownIndicator != null);
            final TextView infoTextView = (TextView) gameInfoView.findViewWithTag(kPlayGameViewTag_InfoTextView);
            Assert.assertTrue("infoTextView is nil", infoTextView != null);
            // A missing "Info Text" entry shows the placeholder error text instead of throwing.
            String infoText = (String) selectedGameDict.get("Info Text");
            if (infoText != null) {
                // The property text stores line breaks as the two characters backslash and n; this
                // turns them into real newlines.
                infoText = infoText.replace("\\n", "\n");
            }
            else {
                infoText = "Error!!!  No info text was found in the Games Property list.  Please add!!!!";
            }
            // Single Wierd String Twiddle for Texas Holdem..... :(
            if (isHoldem) {
                // The Holdem info text is used as a format string, and its placeholder receives
                // gpsLockoutGameDist().
                infoText = String.format(infoText, MobilePlaymakerApp.getSharedApplication().gpsLockoutGameDist());
            }
            infoTextView.setText(infoText);
            // Lets long info text scroll inside the TextView.
            infoTextView.setMovementMethod(new android.text.method.ScrollingMovementMethod());
        }
        
        // Searched in the flipper, which by now holds both the game foreground and the info page.
        timerImage = (ImageView) forgroundView.findViewWithTag(kPlayGameViewOldTag_TimerImage);
        
        // started using a tag in the xml, so just look for it now
        if (timerImage == null)
        {
            timerImage = (ImageView) forgroundView.findViewWithTag(kPlayGameViewNewTag_TimerImage);
        }
        
        // Hidden until startTimerWithDuration makes it visible and blinks it.
        if (timerImage != null)
            timerImage.setVisibility(View.INVISIBLE); // default does not have it shown

        // Called last, after the flipper, background and overlay fields are all set.
        super.loadViews();

    }

    @Override
    public void onPause() {
        // Forwards the pause straight to the current controller. This assumes loadViews has
        // already created it.
        gameViewController.onPause();
    }

    @Override
    public void onResume() {
        // Location updates are stopped on every resume, as in begin, and the controller resumes
        // afterwards.
        CymedexLocationManager.sharedManager().stop();
        gameViewController.onResume();
    }
    /**
     * Uses list position 0 of Util.buildListofSubviewsOfView. ImageButtons are searched only when
     * there is no Button at all. Returns null if neither exists, which loadViews then asserts
     * against.
     */
    private View findTopButtonInView(final View v) {
        View retVal = null;
        // Searches the subviews of v for Button instances.
        List<View> viewList = Util.buildListofSubviewsOfView(v, Button.class);
        if (!viewList.isEmpty()) {
            retVal = viewList.get(0);
        }
        else {
            viewList = Util.buildListofSubviewsOfView(v, ImageButton.class);
            if (!viewList.isEmpty()) {
                retVal = viewList.get(0);
            }
        }
        return retVal;
    }

    /**
     * If no view qualifies, or the match has no layout params, nothing is changed.
     */
    private void findBgImageAndAdjustToFillScreen(final View parent) {
        final ImageView backgroundImgView = findBackgroundImageView(parent);
        if (backgroundImgView != null) {
            // Set the pic to fill the entire screen
            backgroundImgView.setScaleType(ImageView.ScaleType.FIT_XY);

            /*
             * We compute the dimensions of the view directly here because for
             * some reason they don't seem to return the right values when
             * calling getHeight() or getWidth()
             */
            final ViewGroup.LayoutParams lp = backgroundImgView.getLayoutParams();
            // Changing the layout params sizes the view for the next layout pass, which is why the
            // display metrics are used instead of getWidth and getHeight.
            if (lp != null) {
                // For example, on a 1080 by 1920 display the image is set to exactly 1080 by 1920
                // pixels, and FIT_XY stretches the picture to fill it.
                final DisplayMetrics dm = MobilePlaymakerApp.getSharedApplication().getDisplayMetrics();
                lp.width = dm.widthPixels;
                lp.height = dm.heightPixels;
                backgroundImgView.setLayoutParams(lp);
            }
        }

    }

    // If v is not null, it will recursivly search down any threads of a hierarchy for child.
    // DO NOT SEARCH DOWN AN UNBOUND FAN OUT TREE!!!!!
    private ImageView findBackgroundImageView(final View v) {
        // Depth-first search in child order; the first match ends the loop.
        ImageView foundView = null;
        if (v != null) {
            // An ImageView matches if its layout width is at least 320 and its height at least
            // 450, so 320 by 480 qualifies but 300 by 480 does not. It also matches if both
            // dimensions are FILL_PARENT, which is a negative constant and would fail the size
            // test. A non-matching ImageView is not a ViewGroup, so the search does not descend
            // into it.
            if ((v instanceof ImageView) && ((v.getLayoutParams().width >= 320 && v.getLayoutParams().height >= 450)
                    || (v.getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT && v.getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT))) {
                foundView = (ImageView) v;
            }
            else if (v instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    foundView = findBackgroundImageView(vg.getChildAt(i));
                    if (foundView != null) {
                        break;
                    }
                }
            }
        }
        return foundView;
    }

    /**
     * Adds the diagnostic overlay into the controller's foreground. It shows the game's title and
     * tile and has buttons to fire the timer, fire a beep, and cycle through every game in the
     * map.
     */
    private void addDiagViews(String key, HashMap<String, Object> selectedGameDict) {
        // Uses getRootViewGroup with the R.layout.playgameoverlay resource ID.
        ViewGroup diagVG = getRootViewGroup(R.layout.playgameoverlay);
        final ViewGroup fgVG = (ViewGroup) this.gameViewController.getForgroundView();
        fgVG.addView(diagVG);
        TextView title = (TextView) diagVG.findViewById(R.id.PlayGameOverlay_Title);
        // For key K, display name Quiz, id 2 and twelve games, the title reads "K: Quiz", then a
        // line break, then "3 of 12".
        final String currentGameTag = key + ": ";
        if (title != null)
            title.setText(currentGameTag + selectedGameDict.get("Display Name") + "\n" + (id+1) + " of "
                    + MobilePlaymakerApp.getSharedApplication().getGameMap().size());

        String gameTileName = (String) selectedGameDict.get("Game Tile");
        if (gameTileName != null) {
            // getIdentifier looks up a drawable by name in the app package and returns 0 if there
            // is none.
            final int gameTileId = parentActivity.getResources().getIdentifier(gameTileName, "drawable", "com.cymedex.android.mobileplaymaker");
            final ImageView gameTile = (ImageView) diagVG.findViewById(R.id.PlayGameOverlay_GameTile);
            gameTile.setImageResource(gameTileId);
        }
        Button toggleTimerButton = (Button) diagVG.findViewById(R.id.PlayGameOverlay_ToggleTimerButton);
        // Runs the timer runnable at once instead of after the "Timer start" delay that a real
        // beep alert uses.
        toggleTimerButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                gameViewController.beepAlertFromServer();
                startTimerWithDuration.run();
            }
        });
        Button shakeButton = (Button) diagVG.findViewById(R.id.PlayGameOverlay_ShakeButton);
        shakeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                gameViewController.beepAlertFromServer();
            }
        });

        Button nextButton = (Button) diagVG.findViewById(R.id.PlayGameOverlay_NextButton);
        // For example, with five games and id 4, ++id gives 5 and 5 % 5 gives 0, so the cycle
        // wraps back to the first key.
        nextButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                id = ++id % MobilePlaymakerApp.getSharedApplication().getGameMap().size();
                // Clearing the key makes the rebuilt state's loadViews pick keyList[id].
                MobilePlaymakerApp.getSharedApplication().setSelectedGameKey("");
                GameStateManager.sharedManager().switchToState("PlayGame", MobilePlaymaker.eStateTransition.kStateTransitionSnap, true);
            }
        });
        Button prevButton = (Button) diagVG.findViewById(R.id.PlayGameOverlay_PrevButton);
        prevButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Wraps downward: from id 0 it goes to size minus 1.
                if (--id < 0) {
                    id = MobilePlaymakerApp.getSharedApplication().getGameMap().size() - 1;
                }
                MobilePlaymakerApp.getSharedApplication().setSelectedGameKey("");
                GameStateManager.sharedManager().switchToState("PlayGame", MobilePlaymaker.eStateTransition.kStateTransitionSnap, true);
            }
        });

    }


    /**
     * This method is where you need to hookup your network connections and
     * start up the game. Games should add the follwing code in their
     * overridden version of this method:
     * <ul>
     * <li>BTSiteConnectionManager.sharedManager().addMessageListener(myMessageListener)</li>
     * </ul>
     */
    private void startPlaying() {
        // Listeners are added before the controller starts, so messages that arrive during startup
        // are delivered.
        BTSiteConnectionManager.sharedManager().addMessageListener(this.messageListener);
        BTSiteConnectionManager.sharedManager().addGameOverListener(this.gameOverListener);
        NotificationCenter.getDefaultCenter().addObserver(this.onBeepAlertFromServer, "beepAlert");
        // Starts the periodic refresh; onRefreshTimerFired in this class does nothing.
        this.startRefreshTimerWithInterval(1);

        // Starts the controller's own play; it is passed null here.
        gameViewController.startPlaying(null);
        
        // Reinstate the live team prompt if it was cached less than 10 secs ago for this game
        if (sLivePromptTimestamp != null && sLivePromptMessage != null && sLivePromptGameKey != null && sLivePromptGameKey.equals(MobilePlaymakerApp.getSharedApplication().getSelectedGameKey()))
        {
            // For example, if the cache was written at t and this runs at t + 7000 ms, 7000 is
            // less than 10000 and the prompt returns with its cached texts. At t + 12000 nothing
            // is shown.
            long currentTimestamp = System.currentTimeMillis();
            if (currentTimestamp - sLivePromptTimestamp < TEAM_NAME_PROMPT_EXPIRATION_DURATION)
            {
                showLiveTeamPrompt(sLivePromptMessage, sLivePromptNameFieldText, sLivePromptNumberFieldText);
            }
        }
    }

    @Override
    public void begin() {
        // The base begin runs first, then location updates stop, then play starts.
        super.begin();
        CymedexLocationManager.sharedManager().stop();
        startPlaying();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.cymedex.android.mobileplaymaker.GameStates.MobilePlaymakerState#end
     * ()
     */
    @Override
    public void end() {
        // A live prompt still open at exit is cached with a timestamp; otherwise the cache is
        // cleared so that startPlaying cannot reinstate an older prompt.
        if (this.teamNamePromptAlertView != null) {
            // Cleanup - keep it around for a while...
            sLivePromptTimestamp = System.currentTimeMillis(); // just in case - may be a little off
        	// The field can be null when the prompt showed only the other field, so getText then
        	// throws; the catch caches "" instead.
        	try {
        		sLivePromptNameFieldText = teamNamePromptTeamNameField.getText().toString();
        	} catch (final Exception e) {
        		sLivePromptNameFieldText = "";
        	}
        	try {
        		sLivePromptNumberFieldText = teamNamePromptPlayerCountField.getText().toString();
        	} catch (final Exception e) {
        		sLivePromptNumberFieldText = "";
        	}
            
            // Dismissing here does not trigger the cancel listener, so leaving the state does not
            // also switch to SelectGame.
            teamNamePromptAlertView.dismiss();
            teamNamePromptAlertView = null;
        }
        else {
            // Did not have the dialog up on exit, no need to cache
            sLivePromptTimestamp = null;
            // The cached field texts are left as they are; they are only read when the timestamp
            // and message are set.
            sLivePromptMessage = null;
            sLivePromptGameKey = null;
        }
        // Closes any open server message box so it does not outlive the state.
        if (this.messageBoxAlertView != null) {
            this.messageBoxAlertView.dismiss();
        }
        // Removes a start-timer callback that BeepAlertListener posted but that has not run yet.
        if (this.answerTimer != null) {
            this.answerTimer.removeCallbacks(startTimerWithDuration);
            this.answerTimer = null;
        }
        // Unregisters everything that startPlaying registered.
        BTSiteConnectionManager.sharedManager().removeMessageListener(this.messageListener);
        BTSiteConnectionManager.sharedManager().removeGameOverListener(this.gameOverListener);
        NotificationCenter.getDefaultCenter().removeObserver(this.onBeepAlertFromServer);
        this.stopRefreshTimer();
        // The controller is closed and dropped last. After this, the null check in the Shorts
        // branch stops further forwarding.
        this.gameViewController.close();
        this.gameViewController = null;
        super.end();
    }

    // Call the back to main button.
    public void genericBackButtonUp() {
        // The menu listener never reads its view argument, so passing null works.
        this.menuButtonListener.onClick(null);
    };

    // Simple XML Escape for Character Data
    String xmlSimpleEscape(String src) {
   	// The ampersand must be replaced first; otherwise the entities added below would be escaped
   	// again, turning "<" into "&amp;lt;". Example: Tom's <A&B> becomes Tom&#x27;s &lt;A&amp;B&gt;.
   	// The apostrophe is escaped because the site messages built from this put each value in a
   	// single-quoted attribute.
   	String mod = src.replace("&", "&amp;");
    // After the ampersand pass, the remaining replacements produce no characters the others match,
    // so their order among themselves does not matter.
    mod = mod.replace("\"", "&quot;");
    mod = mod.replace("'",  "&#x27;");
    mod = mod.replace(">", "&gt;");
    mod = mod.replace("<", "&lt;");
    return mod;
	}

    // This is the back button at the top of the info pane - not the generic
    // native "back" button on the device.
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        // Reverses showInfoView: slides the game page back in from the left and restores the menu
        // and info buttons.
        public void onClick(final View v) {
            uiClick();
            // switch between the back and menu button
            final ViewFlipper flipper = (ViewFlipper) forgroundView;
            // The animations are set before showPrevious so that this flip uses them.
            flipper.setInAnimation(parentActivity.getApplicationContext(), R.anim.slide_in_from_left);
            flipper.setOutAnimation(parentActivity.getApplicationContext(), R.anim.slide_out_to_right);
            flipper.showPrevious();
            // The back parent becomes GONE here, not INVISIBLE as it was at load, so it no longer
            // takes up layout space.
            menuButtonParent.setVisibility(View.VISIBLE);
            infoButtonParent.setVisibility(View.VISIBLE);
            backButtonParent.setVisibility(View.GONE);
        }
    };

    // info button opens the player profile in a browser
    private View.OnClickListener infoButtonListener = new View.OnClickListener() {
        // Plays the click feedback before handing off to the app to open the external browser.
        public void onClick(View v) {
            uiClick();
            // launch a browser and load the content from the profile page
            MobilePlaymakerApp.getSharedApplication().launchExternalBrowserWithPlayerProfile();
        }
    };

    /**
     * Leaving the game goes through here: the desired connection state is set to NOT_CONNECTED
     * before switching to SelectGame.
     */
    private View.OnClickListener menuButtonListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The same path is used by genericBackButtonUp, onGameOver and cancelling the live
            // team prompt.
            BTSiteConnectionManager.sharedManager().setDesiredConnectionState(BTSiteConnectionManager.SiteConnectionState.NOT_CONNECTED);
            GameStateManager.sharedManager().switchToState("SelectGame", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, true);
            uiClick();
        }
    };

    /**
     * The listener that listens for the site connection manager to tell us that
     * a message has come in from the server.
     */
    private BTSiteConnectionManager.MessageListener messageListener = new BTSiteConnectionManager.MessageListener() {
        // Handles three message types. Any other type is ignored here.
        public void onMessage(Object msg) {
            // A newly selected game rebuilds this state from scratch rather than reusing the
            // current controller.
            if (msg instanceof Message_GameSelected) {
                /* gotta stop the live team prompt timer if the dialog is not on screen */
                stopTimeOutTimer();
                Message_GameSelected mess = (Message_GameSelected) msg;
                // Unsupported keys return to the game list instead of loading a view for them.
                if (!UnsupportedGameFilter.isSupportedKey(mess.gameKey())) {
                    GameStateManager.sharedManager().switchToState("SelectGame", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, true);
                }
                else {
                    MobilePlaymakerApp.getSharedApplication().setSelectedGameKey(mess.gameKey());
                    // After the key is stored, switching to PlayGame runs end and then loadViews
                    // again, which builds the new game's controller.
                    if (MobilePlaymakerApp.getSharedApplication().getSelectedGameKey() != null) {
                        GameState_PlayGame.this.setStatusText(null);
                        GameStateManager.sharedManager().switchToState("PlayGame", MobilePlaymaker.eStateTransition.kStateTransitionSnap, true);
                    }
                }
            }
            else if (msg instanceof Message_Shorts) {
                // Only forwarded while a controller exists, which is between loadViews and end.
                if (GameState_PlayGame.this.gameViewController != null) {
                    GameState_PlayGame.this.gameViewController.onMessage_Shorts((Message_Shorts) msg);
                }
            }

            else if (msg instanceof Message_TermGame) {
               final Message_TermGame termGameMsg = (Message_TermGame) msg;
                // A missing flag counts as false.
                final Boolean b = (Boolean) MobilePlaymakerApp.getSharedApplication().getSelectedGameMap().get("OnGameEndGotoGameSelect");
                final boolean onGameEndGotoGameSelect = (b != null ? b : false);
                final boolean isGameFinished = (termGameMsg.getReason() == Message_TermGame.MessageTermGameReason.GAME_FINISHED);
                // Decision table: any reason other than GAME_FINISHED returns to SelectGame. A
                // finished game does so only when the flag is true; otherwise the player stays on
                // the game screen.
                if ((!isGameFinished) || (isGameFinished && onGameEndGotoGameSelect)) {
                    GameStateManager.sharedManager().switchToState("SelectGame", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, true);
               }
            }
        }			/* end onMessage() */
    }; /* end MessageListener class. */

	/**
	 * When the connection manager reports game over, this leaves the game the same way the menu
	 * button does.
	 */
	private BTSiteConnectionManager.GameOverListener gameOverListener = new BTSiteConnectionManager.GameOverListener() {

		@Override
		public void onGameOver() {
			menuButtonListener.onClick(null);
		}
	};

    /**
     * A listener used to respond to the server's beep alert.
     */
    private class BeepAlertListener implements NotificationCenter.NotificationListener {
        
        /**
         * For each beep it vibrates and plays the beep sound, then lets the controller run its own
         * beep handling.
         */
        public void onNotification(final Object object) {
            final HashMap<String, Object> gameDict = MobilePlaymakerApp.getSharedApplication().getSelectedGameMap();
            // Read from the currently selected game's dictionary each time, so a game switch picks
            // up the new settings.
            final boolean timerEnabled = (Boolean) gameDict.get("Timer enabled");
            if (timerEnabled) {
                final int timerStart = (Integer) gameDict.get("Timer start");
                // "Timer start" is in seconds; for example, 5 becomes a 5000 ms delay before the
                // timer image starts blinking.
                final int timerStartMillis = timerStart * 1000;
                // Recreates the Handler if end() has already set it to null.
                if (GameState_PlayGame.this.answerTimer == null) {
                    GameState_PlayGame.this.answerTimer = new Handler();
                }
                // This will call startTimerWithDuration once...
                GameState_PlayGame.this.answerTimer.postDelayed(startTimerWithDuration, timerStartMillis);
            }
            // Runs whether or not the timer is enabled.
            uiVibrate();
            // Actually play a beep sound
            gameBeep();
            GameState_PlayGame.this.gameViewController.beepAlertFromServer(); // beep anim, beep sound & vibration..
        }

    }

    /**
     * This object responds to an alert view button being pressed by sending the
     * appropriate keypress to the server.
     */
    private class MessageBoxButtonListener implements DialogInterface.OnClickListener {
        /**
         * The server-supplied spec that holds the button's text and its key code.
         */
        private Message_MessageBoxButtonSpec buttonSpec;

        /**
         * Constructor.
         * @param buttonSpec
         *            the specification for the button from the Message_*
         *            objects.
         */
        public MessageBoxButtonListener(Message_MessageBoxButtonSpec buttonSpec) {
            super();
            this.buttonSpec = buttonSpec;
        }

        /**
         * Every button closes the dialog; only a key code other than -1 sends a keypress to the
         * site.
         */
        public void onClick(DialogInterface dialog, int whichButton) {
            // -1 means the button only closes the dialog.
            if (this.buttonSpec.getKeyCode() != -1) {
                BTSiteConnectionManager.sharedManager().sendSiteKeyPress(this.buttonSpec.getKeyCode());
            }
        }
    }

    /**
     * Passes the raw game data to the controller unchanged.
     */
    @Override
    void onMessage_GameData(Message_GameData msg) {
        gameViewController.processGameMessage(msg.data);
    }

    /**
     * Any previous box is dismissed first. With no buttons nothing new is shown. The first three
     * buttons map to positive, neutral and negative, and any further buttons are ignored.
     */
    @Override
    public void onMessage_MessageBox(Message_MessageBox msg) {
        // The box is not cancelable, so the user must choose one of the server's buttons to close
        // it.
        List<Message_MessageBoxButtonSpec> buttonList = msg.getButtonList();
        if (messageBoxAlertView != null) {
            messageBoxAlertView.dismiss();
        }
        // An empty button list still dismisses the previous box.
        if (buttonList.size() > 0) {
            AlertDialog.Builder alertViewBld = new AlertDialog.Builder(parentActivity).setCancelable(false).setTitle(msg.getTitle()).setMessage(msg.getMessage());
            try {
                if (buttonList.size() > 0) {
                    alertViewBld.setPositiveButton(buttonList.get(0).getText(), new MessageBoxButtonListener(buttonList.get(0)));
                }
                if (buttonList.size() > 1) {
                    alertViewBld.setNeutralButton(buttonList.get(1).getText(), new MessageBoxButtonListener(buttonList.get(1)));
                }
                if (buttonList.size() > 2) {
                    alertViewBld.setNegativeButton(buttonList.get(2).getText(), new MessageBoxButtonListener(buttonList.get(2)));
                }

            }
            catch (Exception ignore) { // ignore for now... :) -- allow at least one button
            }
            // Kept so that a later box, or end(), can dismiss it.
            messageBoxAlertView = alertViewBld.show();
        }
    }

    // needed as separate in order to support call form app re-entry
    public void onMessage_LiveTeamPrompt(Message_LiveTeamPrompt liveTeamPromptMsg){
        // A fresh prompt starts with both fields empty.
        showLiveTeamPrompt(liveTeamPromptMsg, "", "");    
    }
    /**
     * Reuses the shared builder and creates new fields each time. The text arguments let end() and
     * startPlaying restore what the user had typed. The dialog shows a name field, a count field,
     * or both, depending on which statuses are not Good.
     */
    public void showLiveTeamPrompt(Message_LiveTeamPrompt liveTeamPromptMsg, String nameFieldText, String numberFieldText) {

        // Reinstate the dialog here supplying the two field texts - nameFieldText & numberFieldText

        Log.v(TAG, "Prompting for Live team name!!!!");
        // Only one prompt stays on screen at a time.
        if (this.teamNamePromptAlertView != null) {
            this.teamNamePromptAlertView.dismiss();
        }

        // Set on every call because the error variants below reuse the same builder.
        alert.setTitle("Live Team Name and # of Players");
        alert.setCancelable(true);
        // Cancelling with the device back key gives up on the game: the prompt reference is
        // cleared and the menu path disconnects.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                GameState_PlayGame.this.teamNamePromptAlertView = null;
                GameState_PlayGame.this.menuButtonListener.onClick(null);
            }
        });
        
        // Cache off current prompt and game key incase we back out of this thing....
        sLivePromptMessage = liveTeamPromptMsg;
        // Caching happens on every show, but only end() sets the timestamp that makes the cache
        // usable.
        sLivePromptGameKey = MobilePlaymakerApp.getSharedApplication().getSelectedGameKey();
        // sLivePromptTimestamp will be updated or unchanged on back out..

        this.teamNamePromptTeamNameField = new EditText(this.parentActivity);
        // At most 20 characters, letters and spaces only.
        teamNamePromptTeamNameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), alphaFilter });
        teamNamePromptTeamNameField.setHint(liveTeamPromptMsg.getNameMessage());
        teamNamePromptTeamNameField.setText(nameFieldText); // default to the current text
        teamNamePromptTeamNameField.addTextChangedListener(liveTeamPromptTextWatcher);
        teamNamePromptTeamNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        teamNamePromptTeamNameField.setTextSize(TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE);

        teamNamePromptPlayerCountField = new EditText(this.parentActivity);
        // Two digits allow up to 99, so the check against MAXIMUM_NUMBER_OF_PLAYERS is still
        // needed. The number input type restricts entry to digits.
        teamNamePromptPlayerCountField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        teamNamePromptPlayerCountField.setHint(liveTeamPromptMsg.getCountMessage());
        teamNamePromptPlayerCountField.setText(numberFieldText); // default to the current text
        teamNamePromptPlayerCountField.addTextChangedListener(liveTeamPromptTextWatcher);
        teamNamePromptPlayerCountField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER);
        teamNamePromptPlayerCountField.setTextSize(TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE);
        // Reset on every call, so a prompt whose statuses are both Good does not show a dialog
        // left over from an earlier call.
        this.showTheDialog = false;

        // If both are not good, then do the dialog for TN & N. Else, mutually exclusive.
        if (liveTeamPromptMsg.getNameStatus() != Message_LiveTeamPrompt.MessageLiveTeamPromptElementStatus.Good && liveTeamPromptMsg.getCounttatus() != Message_LiveTeamPrompt.MessageLiveTeamPromptElementStatus.Good) {
            // A vertical layout stacks the name field above the count field in a single dialog.
            final LinearLayout layout = new LinearLayout(this.parentActivity);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(teamNamePromptTeamNameField);
            layout.addView(teamNamePromptPlayerCountField);

            alert.setView(layout);
            // Validates both values when OK is pressed. The text watchers keep OK disabled until
            // both fields have text.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The value read at press time, already limited to letters and spaces by the
                	// filter.
                	final String nameOfTeam = teamNamePromptTeamNameField.getText().toString();
                    // The count field only accepts digits and OK is disabled while it is empty, so
                    // this parses a value from 0 to 99.
                    int numberOfPlayers = Integer.parseInt(teamNamePromptPlayerCountField.getText().toString());
                    // The combined failure is checked first, so both problems go into one
                    // follow-up dialog. For example, 25 players and "Cub" triggers the combined
                    // alert, 25 and "Bears" the count alert, and 8 and "Cub" the name alert.
                    if (numberOfPlayers > MAXIMUM_NUMBER_OF_PLAYERS && nameOfTeam.length() < MINIMUM_TEAM_NAME_LENGTH) {      
                    	setWrongTeamNameLengthAndNumberOfPlayersAlert();
                    
                    } else if(numberOfPlayers > MAXIMUM_NUMBER_OF_PLAYERS) {
                    	setWrongNumberOfPlayersAlert();
                    } else if (nameOfTeam.length() < MINIMUM_TEAM_NAME_LENGTH) {
                    	setWrongTeamNameLengthAlert();
                    } else {
	                    // Both values are escaped because they are placed inside single-quoted
	                    // attributes.
	                    final String msgFmt = "<msg t='site'><body action='playmaker'><message><formresponse formname='createteam' teamname='%s' numplayers='%s'/></message></body></msg>";
	                    final String msg = String.format(msgFmt, xmlSimpleEscape(teamNamePromptTeamNameField.getText().toString()), xmlSimpleEscape(teamNamePromptPlayerCountField.getText().toString()));
	                    // Send the message to the MeetScript
	                    BTSiteConnectionManager.sharedManager().sendSiteMessage(msg);
	
	                    // Cleared only on success; the error paths open a new dialog instead.
	                    GameState_PlayGame.this.teamNamePromptAlertView = null;
                    }
                }
            });
          this.showTheDialog = true;
        }
        // If only the name is not good,
        else if (liveTeamPromptMsg.getNameStatus() != Message_LiveTeamPrompt.MessageLiveTeamPromptElementStatus.Good) {
            // Only the name field is shown.
            alert.setView(teamNamePromptTeamNameField);
            // Nulling the count field makes the watchers and end() ignore it.
            teamNamePromptPlayerCountField = null;

            // No length or count check happens here; the name is sent as typed.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The form carries only teamname, without numplayers.
                    final String msgFmt = "<msg t='site'><body action='playmaker'><message><formresponse formname='createteam' teamname='%s'/></message></body></msg>";
                    final String msg = String.format(msgFmt, xmlSimpleEscape(teamNamePromptTeamNameField.getText().toString()));
                    BTSiteConnectionManager.sharedManager().sendSiteMessage(msg);

                	GameState_PlayGame.this.teamNamePromptAlertView = null;
                }
            });
            this.showTheDialog = true;
        }
        // If only the count is not good
        else if (liveTeamPromptMsg.getCounttatus() != Message_LiveTeamPrompt.MessageLiveTeamPromptElementStatus.Good) {
            // Only the count field is shown.
            alert.setView(teamNamePromptPlayerCountField);
            // Nulling the name field makes the watchers and end() ignore it.
            teamNamePromptTeamNameField = null;

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String msgFmt = "<msg t='site'><body action='playmaker'><message><formresponse formname='createteam' numplayers='%s'/></message></body></msg>";
                    final String msg = String.format(msgFmt, xmlSimpleEscape(teamNamePromptPlayerCountField.getText().toString()));
                    BTSiteConnectionManager.sharedManager().sendSiteMessage(msg);

                	GameState_PlayGame.this.teamNamePromptAlertView = null;
                }
            });
            this.showTheDialog = true;
        }

        // Common stuff
        boolean teamNameNeedsText = ((teamNamePromptTeamNameField != null) && (teamNamePromptTeamNameField.getText().length() < 1));
        // A null field counts as satisfied. For example, reinstating with the name "Bears" and an
        // empty count opens the dialog with OK disabled.
        boolean playerCountNeedsText = ((teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1));
        // Does nothing unless one of the three branches set showTheDialog.
        this.showDialog((teamNameNeedsText || playerCountNeedsText) ? false : true);
    }
    
    /**
     * Shows the retry dialog for a name that is too short together with a count that is too large.
     * The local fields shadow the instance fields; its OK handler copies their text back so that
     * the later single-field retries can read the other value.
     */
    private void setWrongTeamNameLengthAndNumberOfPlayersAlert() {
    	// These locals are new views, separate from the fields of the original prompt.
    	EditText teamNamePromptPlayerCountField = new EditText(this.parentActivity);
        EditText teamNamePromptTeamNameField = new EditText(this.parentActivity);
        
    	teamNamePromptTeamNameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), alphaFilter });
        teamNamePromptTeamNameField.setHint("Team name too short.");
        // Both fields start empty, so OK starts disabled until both are filled in.
        teamNamePromptTeamNameField.setText("");
        // The watchers check the local fields, not the instance fields.
        teamNamePromptTeamNameField.addTextChangedListener(new TextWatcher(){
            
            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            
            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            @Override
            public final void afterTextChanged(final Editable s) {
                // Skipped when no prompt is registered, for example after its OK handler has
                // cleared the reference.
                if (GameState_PlayGame.this.teamNamePromptAlertView != null) {
                 	boolean teamNameNeedsText = (teamNamePromptTeamNameField != null && teamNamePromptTeamNameField.getText().length() < 1);
                     boolean playerCountNeedsText = (teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1);
                     final Button okButton = GameState_PlayGame.this.teamNamePromptAlertView.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (okButton != null) {
                        okButton.setEnabled((teamNameNeedsText || playerCountNeedsText) ? false : true);
                    }
                }
            }
        });

        teamNamePromptTeamNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        teamNamePromptTeamNameField.setTextSize(TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE);
        
        // The same limits as the original count field: two digits, numbers only.
        teamNamePromptPlayerCountField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        teamNamePromptPlayerCountField.setHint("Sorry, too big. How many on the team?");
        teamNamePromptPlayerCountField.setText("");
        teamNamePromptPlayerCountField.addTextChangedListener(new TextWatcher(){
            
            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            
            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            @Override
            public final void afterTextChanged(final Editable s) {
                if (GameState_PlayGame.this.teamNamePromptAlertView != null) {
                    boolean teamNameNeedsText = (teamNamePromptTeamNameField != null && teamNamePromptTeamNameField.getText().length() < 1);
                    boolean playerCountNeedsText = (teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1);

                    final Button okButton = GameState_PlayGame.this.teamNamePromptAlertView.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (okButton != null) {
                        okButton.setEnabled((teamNameNeedsText || playerCountNeedsText) ? false : true);
                    }
                }
            }
        });
        
        teamNamePromptPlayerCountField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER);
        teamNamePromptPlayerCountField.setTextSize(TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE);

        // The same two-field layout as the original prompt, built on the shared builder.
        final LinearLayout layout = new LinearLayout(this.parentActivity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(teamNamePromptTeamNameField);
        layout.addView(teamNamePromptPlayerCountField);

        alert.setView(layout);
        // Overwrites the positive button that the original prompt set on the builder.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Parsing is safe because the watchers keep OK disabled while either field is
            	// empty.
            	String nameOfTeam = teamNamePromptTeamNameField.getText().toString();
                int numberOfPlayers = Integer.parseInt(teamNamePromptPlayerCountField.getText().toString());
                // Copies the retry values into the instance fields, which
                // setWrongTeamNameLengthAlert and setWrongNumberOfPlayersAlert read for the value
                // they do not ask for again.
                GameState_PlayGame.this.teamNamePromptPlayerCountField.setText(teamNamePromptPlayerCountField.getText().toString());
                GameState_PlayGame.this.teamNamePromptTeamNameField.setText(teamNamePromptTeamNameField.getText().toString());
                // Uses the same validation order as the original prompt, so a second failure opens
                // another retry dialog.
                if (numberOfPlayers > MAXIMUM_NUMBER_OF_PLAYERS && nameOfTeam.length() < MINIMUM_TEAM_NAME_LENGTH) {      
                	setWrongTeamNameLengthAndNumberOfPlayersAlert();
                
                } else if(numberOfPlayers > MAXIMUM_NUMBER_OF_PLAYERS) {
                	setWrongNumberOfPlayersAlert();
                } else if (nameOfTeam.length() < MINIMUM_TEAM_NAME_LENGTH) {
                	setWrongTeamNameLengthAlert();
                } else {

					final String msgFmt = "<msg t='site'><body action='playmaker'><message><formresponse formname='createteam' teamname='%s' numplayers='%s'/></message></body></msg>";
					final String msg = String.format(msgFmt, xmlSimpleEscape(teamNamePromptTeamNameField.getText().toString()), xmlSimpleEscape(teamNamePromptPlayerCountField.getText().toString()));
					// Send the message to the MeetScript
					BTSiteConnectionManager.sharedManager().sendSiteMessage(msg);
                }
            }
        });
        
        // Both fields were just set to "", so this opens the dialog with OK disabled.
        boolean teamNameNeedsText = ((teamNamePromptTeamNameField != null) && (teamNamePromptTeamNameField.getText().length() < 1));
        boolean playerCountNeedsText = ((teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1));
        this.showDialog((teamNameNeedsText || playerCountNeedsText) ? false : true);
    }
    
    /**
     * Asks again for the name only. On OK it sends the new name together with the count from the
     * instance count field.
     */
    private void setWrongTeamNameLengthAlert() {
        
        // A local field that shadows the instance name field.
        EditText teamNamePromptTeamNameField = new EditText(this.parentActivity);
        
        teamNamePromptTeamNameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), alphaFilter });
        teamNamePromptTeamNameField.setHint("Team name too short.");
        teamNamePromptTeamNameField.setText("");
        // Enables OK once the name is non-empty; the length rule is checked only when OK is
        // pressed.
        teamNamePromptTeamNameField.addTextChangedListener(new TextWatcher(){
            
            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            
            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            @Override
            public final void afterTextChanged(final Editable s) {
                if (GameState_PlayGame.this.teamNamePromptAlertView != null) {
                	boolean teamNameNeedsText = (teamNamePromptTeamNameField != null && teamNamePromptTeamNameField.getText().length() < 1);
                    final Button okButton = GameState_PlayGame.this.teamNamePromptAlertView.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (okButton != null) {
                        okButton.setEnabled((teamNameNeedsText) ? false : true);
                    }
                }
            }
        });

        teamNamePromptTeamNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        teamNamePromptTeamNameField.setTextSize(TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE);
        
        // Overwrites the shared builder's view with this single field.
        alert.setView(teamNamePromptTeamNameField);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Stores the new name in the instance field so the cached and later values match.
            	GameState_PlayGame.this.teamNamePromptTeamNameField.setText(teamNamePromptTeamNameField.getText().toString());
                String nameOfTeam = teamNamePromptTeamNameField.getText().toString();
                // Another short name reopens this same retry dialog.
                if (nameOfTeam.length() < MINIMUM_TEAM_NAME_LENGTH) {
                	setWrongTeamNameLengthAlert();
                } else {

					// Sends both attributes; numplayers comes from the instance count field.
					final String msgFmt = "<msg t='site'><body action='playmaker'><message><formresponse formname='createteam' teamname='%s' numplayers='%s'/></message></body></msg>";
					final String msg = String.format(msgFmt, xmlSimpleEscape(teamNamePromptTeamNameField.getText().toString()), xmlSimpleEscape(GameState_PlayGame.this.teamNamePromptPlayerCountField.getText().toString()));
					// Send the message to the MeetScript
					BTSiteConnectionManager.sharedManager().sendSiteMessage(msg);
                }
            }
        });
        
        // The field was just cleared, so OK starts disabled.
        boolean teamNameNeedsText = (teamNamePromptTeamNameField != null && teamNamePromptTeamNameField.getText().length() < 1);
        this.showDialog((teamNameNeedsText) ? false : true);
    }
    
    /**
     * Asks again for the count only. On OK it checks the new count, then the name held in the
     * instance name field, and opens the matching retry.
     */
    private void setWrongNumberOfPlayersAlert() {
        // A local field that shadows the instance count field.
        EditText teamNamePromptPlayerCountField = new EditText(this.parentActivity);
        
        teamNamePromptPlayerCountField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        teamNamePromptPlayerCountField.setHint("Sorry, too big. How many on the team?");
        teamNamePromptPlayerCountField.setText("");
        // Enables OK only while the count is non-empty.
        teamNamePromptPlayerCountField.addTextChangedListener(new TextWatcher(){
            
            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            
            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            
            @Override
            public final void afterTextChanged(final Editable s) {
                if (GameState_PlayGame.this.teamNamePromptAlertView != null) {
                    boolean playerCountNeedsText = (teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1);

                    final Button okButton = GameState_PlayGame.this.teamNamePromptAlertView.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (okButton != null) {
                        okButton.setEnabled((playerCountNeedsText) ? false : true);
                    }
                }
            }
        });
        
        teamNamePromptPlayerCountField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_NUMBER);
        teamNamePromptPlayerCountField.setTextSize(TEAM_NAME_AND_COUNT_DIALOG_TEXT_SIZE);

        // Overwrites the shared builder's view with the single count field.
        alert.setView(teamNamePromptPlayerCountField);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Copies the new count into the instance field before validating it.
            	GameState_PlayGame.this.teamNamePromptPlayerCountField.setText(teamNamePromptPlayerCountField.getText().toString());
            	String nameOfTeam = GameState_PlayGame.this.teamNamePromptTeamNameField.getText().toString();
            	// Parsing is safe because OK stays disabled while the field is empty.
            	int numberOfPlayers = Integer.parseInt(teamNamePromptPlayerCountField.getText().toString());
                // The count is checked first; a valid count with a short name moves on to the
                // name-only retry.
                if(numberOfPlayers > MAXIMUM_NUMBER_OF_PLAYERS) {
                	setWrongNumberOfPlayersAlert();
                } else if (nameOfTeam.length() < MINIMUM_TEAM_NAME_LENGTH) {
                	setWrongTeamNameLengthAlert();
                } else {

					final String msgFmt = "<msg t='site'><body action='playmaker'><message><formresponse formname='createteam' teamname='%s' numplayers='%s'/></message></body></msg>";
					final String msg = String.format(msgFmt, xmlSimpleEscape(GameState_PlayGame.this.teamNamePromptTeamNameField.getText().toString()), xmlSimpleEscape(teamNamePromptPlayerCountField.getText().toString()));
					// Send the message to the MeetScript
					BTSiteConnectionManager.sharedManager().sendSiteMessage(msg);
                }
            }
        });
        
        // The field was just cleared, so OK starts disabled.
        boolean playerCountNeedsText = (teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1);
        this.showDialog((playerCountNeedsText) ? false : true);
    }
    
    /**
     * Shows whatever the shared builder currently holds, replacing any registered prompt.
     * enableButton sets the initial state of OK, and the text watchers take over from there.
     */
    private void showDialog(boolean enableButton) {
        // False only when showLiveTeamPrompt found both statuses Good.
        if (this.showTheDialog) {
        		if (this.teamNamePromptAlertView != null) {
	                this.teamNamePromptAlertView.dismiss();
	            }
	            this.teamNamePromptAlertView = null;
	            // show() creates a new dialog each time, so the reference must be replaced for
	            // end() and the watchers to reach the current one.
	            this.teamNamePromptAlertView = alert.show();
	            // The buttons exist once show() has returned, so OK can be disabled before the
	            // user can press it.
	            final Button okButton = GameState_PlayGame.this.teamNamePromptAlertView.getButton(DialogInterface.BUTTON_POSITIVE);
	            if (okButton != null) {
	                okButton.setEnabled(enableButton);
	            }
        }
    }

    /**
     * Shared by both fields of the main prompt. It runs after every edit.
     */
    private TextWatcher liveTeamPromptTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits made before the dialog is registered, such as setText while the fields are
            // built, are ignored here.
            if (GameState_PlayGame.this.teamNamePromptAlertView != null) {
                // A null field counts as satisfied, so a prompt showing only one field depends on
                // that field alone.
                boolean teamNameNeedsText = (teamNamePromptTeamNameField != null) && (teamNamePromptTeamNameField.getText().length() < 1);
                boolean playerCountNeedsText = (teamNamePromptPlayerCountField != null) && (teamNamePromptPlayerCountField.getText().length() < 1);

                // Looks up OK on the current dialog rather than caching it, because showDialog
                // replaces the dialog.
                final Button okButton = GameState_PlayGame.this.teamNamePromptAlertView.getButton(DialogInterface.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setEnabled((teamNameNeedsText || playerCountNeedsText) ? false : true);
                }
            }
        }
    };

    /**
     * The base class's timeout has no extra action on this screen.
     */
    @Override
    public void onTimeoutTimerFired() {
    }

    /**
     * Called from onUserInputReceived. It does nothing, so user input does not cancel a pending or
     * running timer blink.
     */
    void cancelTimer() {
    }

    /**
     * Fades the timer image out over 250 ms and then hides it. It does nothing when the image is
     * missing or already hidden.
     */
    void haltTimerAnim() {

        if (timerImage != null && (timerImage.getVisibility() == View.VISIBLE)) {
            final AlphaAnimation anim = new AlphaAnimation(1, 0);
            // The alpha animation only changes drawing; the listener's INVISIBLE is what actually
            // hides the view.
            anim.setDuration(250);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    timerImage.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            timerImage.startAnimation(anim);
        }
    }

    @Override
    void onRefreshTimerFired() {
    }

    /**
     * Posted by BeepAlertListener after the "Timer start" delay, or run at once by the overlay's
     * timer button. It blinks the timer image for about "Timer duration" seconds and then hides
     * it.
     */
    private Runnable startTimerWithDuration = new Runnable() {

        @Override
        public void run() {
            // Skipped when loadViews found no timer image, or after end() has dropped the
            // controller.
            if (timerImage != null && gameViewController != null) {
                // Read at run time from the selected game's dictionary.
                final int timerDuration = (Integer) MobilePlaymakerApp.getSharedApplication().getSelectedGameMap().get("Timer duration");
                // Each pass lasts a quarter second and +0.5 rounds to the nearest count. For
                // example, 5 gives 20.5, which becomes 20 repeats: 21 passes of 250 ms, about 5.25
                // s in total.
                final int kNumRepeats = (int) ((timerDuration / 0.25f) + 0.5f);
                uiVibrate();
                gameViewController.onTimerStarted();
                timerImage.setVisibility(View.VISIBLE);
                final AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(250);
                // 20 repeats means 21 passes in all. With REVERSE mode the passes alternate
                // fade-in and fade-out, so an odd number of passes ends fully opaque just before
                // onAnimationEnd hides the image.
                anim.setRepeatCount(kNumRepeats);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hides the view when the blink ends, because the animation leaves the
                        // view VISIBLE.
                        timerImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                timerImage.startAnimation(anim);
            }
        }
    };

    /**
     * Delegate hook for user input. It only calls cancelTimer, which is empty.
     */
    @Override
    public void onUserInputReceived() {
        // Cancel the timer
        cancelTimer();
    }

    /**
     * Slides in the info page, which is child 1 of the flipper, and swaps the menu and info
     * buttons for the back button. The back button listener undoes this.
     */
    @Override
    public void showInfoView() {
        final ViewFlipper flipper = (ViewFlipper) forgroundView;
        flipper.setInAnimation(parentActivity.getApplicationContext(), R.anim.slide_in_from_right);
        flipper.setOutAnimation(parentActivity.getApplicationContext(), R.anim.slide_out_to_left);
        // With two children, showNext moves from the game page to the info page.
        flipper.showNext();
        this.menuButtonParent.setVisibility(View.GONE);
        this.infoButtonParent.setVisibility(View.GONE);
        this.backButtonParent.setVisibility(View.VISIBLE);
    }

    /**
     * Overrides that pass straight through to GameState, so both lookups can be called from this
     * class.
     */
    @Override
    public ViewGroup getRootViewGroup(final int id) {
        return super.getRootViewGroup(id);
    }

    @Override
    public ViewGroup getRootViewGroup(String file) {
        return super.getRootViewGroup(file);
    }

    /**
     * Forwards button presses reported by the controller to the standard GameState handling.
     */
    @Override
    public void onButtonUp(final View v) {
        performStandardButtonUpAction(v);
    }

    @Override
    public void onButtonDown(final View v) {
        performStandardButtonDownAction(v);
    }

    @Override
    public void onButtonOutside(final View v) {
        performStandardButtonOutsideAction(v);
    }

}
