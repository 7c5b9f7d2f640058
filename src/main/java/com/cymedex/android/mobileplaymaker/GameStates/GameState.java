/*
 * Base class for the app's screen states. It holds the host activity and the background and
 * foreground view slots that subclasses fill in loadViews. It provides lifecycle hooks (begin,
 * end, onPause, onResume) and per-message handlers, which do nothing unless a subclass overrides
 * them. Shared helpers inflate layouts, run two Handler-based one-shot timers that call
 * overridable fire methods, and wire the back and info buttons found in backgroundView.
 * setStatusText disables those buttons while a status text is shown and posts the text through
 * NotificationCenter. onConnectionChanged shows at most one connection dialog at a time and tracks
 * it in alertView, which end clears.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameData;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameFull;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameList;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameSelected;
import com.cymedex.android.mobileplaymaker.Messages.Message_Goodbye;
import com.cymedex.android.mobileplaymaker.Messages.Message_LiveTeamPrompt;
import com.cymedex.android.mobileplaymaker.Messages.Message_MessageBox;
import com.cymedex.android.mobileplaymaker.Messages.Message_Ping;
import com.cymedex.android.mobileplaymaker.Messages.Message_Shorts;
import com.cymedex.android.mobileplaymaker.Messages.Message_Unknown;
import com.cymedex.android.mobileplaymaker.Messages.Message_Welcome;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.android.mobileplaymaker.VersionManager;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class GameState {
    private static final String TAG = "GameState";
    /**
     * These tags are matched with findViewWithTag against tags set in the layouts;
     * setupGenericButtons fills the version label from VersionManager.
     */
    private static final String kTag_VersionLabel = "77";
    private static final String kTag_TargetLabel = "78";

    /**
     * Press animations grow a view to 110% on touch down and shrink it back to 100% on release.
     */
    private static final float DEFAULT_BUTTON_SCALE_UP = 1.1f;

    public static final String kAlertTitle_ConnectionLost = "Connection Lost";
    public static final String kAlertTitle_SiteUnresponsive = "Site Not Responding";

    protected MobilePlaymaker parentActivity;
    protected float backgroundAlpha;
    /**
     * backgroundView is the view that enableGenericButtons and setupGenericButtons search for the
     * back button, the info button and the version label.
     */
    protected View backgroundView;
    protected View overlayView;
    protected View forgroundView;
    /**
     * Both button parents are looked up again on every enableGenericButtons or setupGenericButtons
     * call, so they follow whatever backgroundView currently holds.
     */
    protected View genericBackButtonParent;
    protected View genericInfoButtonParent;
    protected TextView genericInfoTextView;
    protected List<String> gameKeyArray;
    protected int gameSelected;
    protected boolean switchingSiteGroup;

    /**
     * Plain flag that is read and written only through isInFocus and setIsInFocus; nothing in this
     * class changes it by itself.
     */
    private boolean inFocus = false;
    
    protected View infoView;

    // getters & setters
    public MobilePlaymaker getParentActivity() { return this.parentActivity; }

    /**
     * Package-private, so states are constructed from within this package; background alpha starts
     * fully opaque.
     */
    GameState(MobilePlaymaker activity) {
        BTLog.v(true, TAG, this.getClass() + "." + this.getClass() + "() called.");
        this.parentActivity = activity;
        this.backgroundAlpha = 1.0f;
    }
    
    /**
     * Logs when the garbage collector finalizes a state; the finally block makes sure
     * Object.finalize is still chained even if logging throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            BTLog.v(true, TAG, this.getClass() + ".finalize() called.");
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Inflates with no parent, so the root is not attached and the caller must add it to a
     * hierarchy; the JUnit assertion throws AssertionFailedError on a null result.
     */
    public ViewGroup getRootViewGroup (int id) {
        LayoutInflater inflater = this.parentActivity.getLayoutInflater();
        ViewGroup root = (ViewGroup)inflater.inflate(id, null);
        Assert.assertTrue("Root view group is null", root != null);
        return root;
    }

    /**
     * Resolves a layout by resource name; getIdentifier returns 0 for an unknown name, and
     * inflating id 0 throws Resources.NotFoundException.
     */
    public ViewGroup getRootViewGroup (String name) {
        int resourceID = this.parentActivity.getResources().getIdentifier(name, "layout", this.parentActivity.getPackageName());
        return this.getRootViewGroup(resourceID);
    }

    /**
     * Stops the shared location manager whenever a state pauses, so subclasses that override this
     * should call super.
     */
    public void onPause() {
        CymedexLocationManager.sharedManager().stop();
        BTLog.v(true, TAG, this.getClass() + ".onPause() called.");
    }

    public void onResume() {
        BTLog.v(true, TAG, this.getClass() + ".onResume() called.");
    }

    boolean isInFocus(){
        return inFocus;
    }

    void setIsInFocus(boolean state){
        inFocus = state;
    }

    public void begin() {
        BTLog.v(true, TAG, this.getClass() + ".begin() called.");
    }

    /**
     * Dropping the alertView reference lets a later onConnectionChanged show a new dialog; the old
     * dialog is not dismissed here.
     */
    public void end() {
        BTLog.v(true, TAG, this.getClass() + ".end() called.");
        this.alertView = null;
    }

    /**
     * Hook for subclasses to inflate their views; the base version does nothing.
     */
    public void loadViews() {
    }

    // Refresh Timer
    private Handler refreshTimer = null;
    private Handler timeoutTimer = null;

    /**
     * The interval is in seconds and converted to milliseconds, for example 2.5 becomes 2500. Any
     * pending refresh is cancelled first, so only one is ever queued. The post fires once, so a
     * subclass must restart the timer in onRefreshTimerFired to repeat it. new Handler() binds to
     * the calling thread's Looper.
     */
    void startRefreshTimerWithInterval(float refreshInterval) {
        this.stopRefreshTimer();
        long millis = (long)(refreshInterval * 1000);
        this.refreshTimer = new Handler();
        this.refreshTimer.postDelayed(onRefreshTimerFiredRun, millis);
    }

    void stopRefreshTimer() {
        if (this.refreshTimer != null) {
            // removeCallbacks needs the same Runnable instance that was posted, which is why
            // onRefreshTimerFiredRun is a field.
            this.refreshTimer.removeCallbacks(onRefreshTimerFiredRun);
            this.refreshTimer = null;
        }
    }

    private Runnable onRefreshTimerFiredRun = new Runnable() {
        public void run() { GameState.this.onRefreshTimerFired(); }
    };

    /**
     * Overridable hooks; the base class ignores the refresh tick and has no manual fire.
     */
    void onRefreshTimerFired() {}

    void fireRefreshTimer() {}

    // Time Out Timer
    private Runnable TimeOutTimer = new Runnable() {
        public void run() {
            onTimeoutTimerFired();
        }
    };

    /**
     * Whole seconds only, for example 30 becomes 30000 ms; a timeout that is still pending is
     * replaced, not stacked.
     */
    void startTimeOutTimerWithInterval(int intervalSeconds) {
        this.stopTimeOutTimer();
        this.timeoutTimer = new Handler();
        this.timeoutTimer.postDelayed(TimeOutTimer, intervalSeconds*1000);
    }

    void stopTimeOutTimer() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.removeCallbacks(TimeOutTimer);
            this.timeoutTimer = null;
        }
    }

    void onTimeoutTimerFired() {}

    /**
     * A non-null text disables the generic buttons and null re-enables them; for example,
     * setStatusText("Loading") calls enableGenericButtons(false). Exceptions from
     * enableGenericButtons are swallowed, so the "SetStatusText" notification, null included, is
     * still posted.
     */
    public void setStatusText(String text) {
        boolean block = text == null ? false : true;
        try {this.enableGenericButtons(!block);}
        catch (Exception e) {}
        NotificationCenter.getDefaultCenter().postNotification("SetStatusText", text);
    }

    /**
     * This two-argument overload does nothing; only the one-argument version changes buttons or
     * posts status.
     */
    void setStatusText(String text, boolean hideSpinner) {
    }

    void switchSiteGroup(Object notification) {
    }

    /**
     * Posts the status directly rather than through setStatusText, so the generic buttons stay
     * enabled. The room is recorded before the desired state is requested. It returns true right
     * away without waiting for or reporting the outcome of the join.
     */
    boolean joinRoom(String roomID) {

        BTLog.i(false, TAG, "trying to join room : " + roomID);
    	NotificationCenter.getDefaultCenter().postNotification("SetStatusText", "Joining site room...");
    	BTSiteConnectionManager.sharedManager().setSiteRoom(roomID);
        BTSiteConnectionManager.sharedManager().setDesiredConnectionState(BTSiteConnectionManager.SiteConnectionState.JOINED_TO_SITE_ROOM);

        return true;
    }
    
    /**
     * Returns true at once when connected. Otherwise it shows a non-cancelable dialog whose only
     * button calls onClickListener, and returns false, so the caller should stop and continue from
     * that listener.
     */
    public boolean networkConnectExistsOrDisplayAlertIfNone(DialogInterface.OnClickListener onClickListener) {
        if (BTSiteConnectionManager.sharedManager().hasNetworkConnection()) return true;

        // no connection-- put up alert
        AlertDialog.Builder alertViewBld = new AlertDialog.Builder(this.parentActivity);
        alertViewBld.setTitle("No Connection!");
        alertViewBld.setMessage("There is no data connection.  Please make sure Airplane mode is NOT on and verify your connection settings.");
        alertViewBld.setCancelable(false);
        alertViewBld.setNeutralButton("OK", onClickListener);
        alertViewBld.show();

        return false;
    }

    /**
     * Event and message hooks that do nothing by default; subclasses override the ones they
     * handle, and any other message is ignored.
     */
    void onEvent(String event, HashMap<?, ?> userInfo) {}

    void onMessage_GameData(Message_GameData msg) {}
    
    public void onMessage_MessageBox(Message_MessageBox msg) {}
    
    public void onMessage_LiveTeamPrompt(Message_LiveTeamPrompt msg) {}
    
    void onMessage_Goodbye(Message_Goodbye msg) {}
    
    void onMessage_Welcome(Message_Welcome msg) {}
    
    void onMessage_GameFull(Message_GameFull msg) {}
    
    void onMessage_GameList(Message_GameList msg) {}
    
    void onMessage_GameSelected(Message_GameSelected msg) {}
    
    void onMessage_Ping(Message_Ping msg) {}
    
    void onMessage_Unknown(Message_Unknown msg) {}

    public void convertGenericButtonToLargerVersion(Button button) {
        // A top compound drawable means the button was already converted, so repeat calls from
        // setupGenericButtons leave it unchanged.
        if (button.getCompoundDrawables()[1] != null) return;

        // double the height of the button touch area
        AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)button.getLayoutParams();
        int width = layout.width;
        int height = layout.height;
        int x = layout.x;
        int y = layout.y;
        // Example: a 40x30 button at (5,10) becomes 40x60 at (5,10), doubling the touch height
        // while keeping its position.
        layout = new AbsoluteLayout.LayoutParams(width,height*2,x,y);
        button.setLayoutParams(layout);

        // adjust size and pos of parent to fit the larger button
        View subview = (View)button.getParent();
        layout = (AbsoluteLayout.LayoutParams)subview.getLayoutParams();
        // The parent is resized to fit the taller button from its own origin and keeps its own
        // position: with the example above it becomes 45 wide (40+5) and 70 tall (60+10).
        AbsoluteLayout.LayoutParams newlayout = new AbsoluteLayout.LayoutParams(button.getLayoutParams().width+x, button.getLayoutParams().height+y, layout.x, layout.y);
        subview.setLayoutParams(newlayout);

        // move the background image to the top compound drawable
        Drawable drawable = button.getBackground();
        // The image keeps its original 40x30 size as a top compound drawable with bounds
        // (5,10,44,39), and a clear background replaces it so it is not drawn twice.
        drawable.setBounds(x, y, x+width-1, y+height-1);
        button.setCompoundDrawables(null, drawable, null, null);
        button.setBackgroundDrawable(this.parentActivity.getResources().getDrawable(R.drawable.clearbackground));

    }

    /**
     * A missing back or info parent is skipped; only the parents that are found change enabled
     * state.
     */
    public void enableGenericButtons(boolean enabled) {
        this.genericBackButtonParent = Util.findButtonParentInView(this.backgroundView, "back");
        if (this.genericBackButtonParent != null) {
            this.genericBackButtonParent.setEnabled(enabled);
        }
        this.genericInfoButtonParent = Util.findButtonParentInView(this.backgroundView, "info");
        if (this.genericInfoButtonParent != null) {
            this.genericInfoButtonParent.setEnabled(enabled);
        }
    }

    /**
     * The two arguments are View visibility constants such as VISIBLE, INVISIBLE or GONE. Each
     * parent is first forced visible and enabled for wiring, then the requested visibility is
     * applied at the end.
     */
    void setupGenericButtons(int backButtonViewType, int infoButtonViewType) {


        // setup top-left (back) button
        this.genericBackButtonParent = Util.findButtonParentInView(this.backgroundView, "back");
        if (this.genericBackButtonParent != null) {
            this.genericBackButtonParent.setVisibility(View.VISIBLE);

            this.genericBackButtonParent.setEnabled(true);

            List<View> buttons = Util.buildListofSubviewsOfView(this.genericBackButtonParent, Button.class);
            // Only the first Button under the parent is wired; get(0) throws if the parent has
            // none.
            Button backButton = (Button)buttons.get(0);

            backButton.setOnClickListener(backButtonListener);

            Assert.assertTrue("genericBackButton is nil", backButton != null);

            this.convertGenericButtonToLargerVersion(backButton);
        }

        // setup top-right (info) button
        this.genericInfoButtonParent = Util.findButtonParentInView(this.backgroundView, "info");
        if (this.genericInfoButtonParent != null) {
            this.genericInfoButtonParent.setVisibility(View.VISIBLE);
            this.genericInfoButtonParent.setEnabled(true);

            List<View> buttons = Util.buildListofSubviewsOfView(this.genericInfoButtonParent, Button.class);
            Button infoButton = (Button)buttons.get(0);
            // The info button's text and every TextView under its parent are made transparent, so
            // only the image shows.
            infoButton.setTextColor(Color.TRANSPARENT);
            infoButton.setOnClickListener(this.infoButtonListener);
            Assert.assertTrue("genericInfoButton is nil", infoButton!= null);
            this.convertGenericButtonToLargerVersion(infoButton);
            
            buttons = Util.buildListofSubviewsOfView(this.genericInfoButtonParent, TextView.class);
            Iterator<View> itr = buttons.iterator();
            TextView tv = null;
            while (itr.hasNext()) {
                tv = (TextView)itr.next();
                tv.setTextColor(Color.TRANSPARENT);
            }
            
        }

        // setup version label
        TextView versionLabel = (TextView)this.backgroundView.findViewWithTag(kTag_VersionLabel);
        if (versionLabel != null) {
            versionLabel.setText(VersionManager.sharedManager().formattedVersionAndBuild());
        }

        if (this.genericBackButtonParent != null) {
            this.genericBackButtonParent.setVisibility(backButtonViewType);
        }

        if (this.genericInfoButtonParent != null) {
            this.genericInfoButtonParent.setVisibility(infoButtonViewType);
        }
    }

    void setupBatteryButtonAndView() {
    }
    
    // Generic button press handling.
    View.OnClickListener infoButtonListener = new View.OnClickListener() {
        public void onClick(View view) { GameState.this.genericInfoButtonUp(); }
    };

    View.OnClickListener backButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            GameState.this.genericBackButtonUp();
        }
    };

    /**
     * The back button does nothing unless a subclass overrides this; the info button opens the
     * player profile in an external browser through the app.
     */
    public void genericBackButtonUp() {}
    
    void genericInfoButtonUp() {
        MobilePlaymakerApp.getSharedApplication().launchExternalBrowserWithPlayerProfile();
    }

    /**
     * These sound and vibration helpers delegate to the application singleton.
     */
    public void uiClick() {
    	MobilePlaymakerApp.getSharedApplication().uiClick();
    }

    public void uiVibrate() {
    	MobilePlaymakerApp.getSharedApplication().uiVibrate();
    }

    public void gameBeep() {
    	MobilePlaymakerApp.getSharedApplication().gameBeep();
    }
    
    public void onMessage_Shorts(Message_Shorts msg) {}
    
    public void performStandardButtonDownAction(View view) {
    	// Scales up around the view's centre in 50 ms, and fill-after keeps it enlarged until the
    	// release animation runs; the click sound plays with it.
    	ScaleAnimation scaleAnimation = new ScaleAnimation(
    			1.0f, DEFAULT_BUTTON_SCALE_UP, 1.0f, DEFAULT_BUTTON_SCALE_UP,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleAnimation.setDuration(50);
    	scaleAnimation.setFillEnabled(true);
    	scaleAnimation.setFillAfter(true);
    	scaleAnimation.setInterpolator(new DecelerateInterpolator());
    	
    	view.startAnimation(scaleAnimation);
    	uiClick();
    }
    
    public void performStandardButtonUpAction(View view) {
    	// Returns from 110% to 100% over 250 ms, without sound; a drag outside the view is
    	// animated the same way as a release.
    	ScaleAnimation scaleAnimation = new ScaleAnimation(
    			DEFAULT_BUTTON_SCALE_UP, 1.0f, DEFAULT_BUTTON_SCALE_UP, 1.0f,
    			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	scaleAnimation.setDuration(250);
    	scaleAnimation.setFillEnabled(true);
    	scaleAnimation.setFillAfter(true);
    	scaleAnimation.setInterpolator(new DecelerateInterpolator());
    	
    	view.startAnimation(scaleAnimation);
    }
    
    public void performStandardButtonOutsideAction(View view) {
    	performStandardButtonUpAction(view);
    }
    
    /**
     * Non-null while the connection-setting dialog is showing; onConnectionChanged uses it to
     * avoid stacking dialogs.
     */
    protected AlertDialog alertView = null;

    public void onConnectionChanged() {
        // A repeat change while the dialog is up does nothing.
        if (this.alertView != null) {
            return;
        }
        BTLog.i(true, TAG, "New Connection Setting dialog shown!");

        AlertDialog.Builder alertViewBld = new AlertDialog.Builder(this.parentActivity)
                .setTitle("New Connection Setting")
                .setMessage("Connection setting has changed. Please log in again.")
                .setOnCancelListener(new AlertDialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        GameState.this.setStatusText(null);
                        BTLog.i(true, TAG, "New Connection Setting dialog dismissed!");
                        GameState.this.alertView = null;
                    }
                })
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    GameState.this.setStatusText(null);
                                    BTLog.i(true, TAG, "New Connection Setting dialog dismissed!");
                                    GameState.this.alertView = null;
                                }
                            });
        this.alertView = alertViewBld.create();
        this.alertView.show();
    }
}
