/*
 * Runs the app's screen state machine as one shared instance. It builds and swaps each state's
 * views inside nested ViewFlipper containers, shows a dimmed status overlay in response to
 * notifications, and passes in-game network messages to the current state. startAndUseBaseView
 * must run first: it fills the name-to-class map, adds the root flipper, overlay and optional
 * debug views to the base view, registers listeners and switches to the first state. Until then,
 * and again after close, the map is null and switchToState does nothing. Switches are posted to a
 * Handler, construct the state by reflection, and then either add a whole new page or push only a
 * new foreground view. In-game messages wait in a queue that drains only while the current state
 * is GameState_PlayGame.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.Activities.ViewLogActivity;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.Messages.Message_GameData;
import com.cymedex.android.mobileplaymaker.Messages.Message_Ingame;
import com.cymedex.android.mobileplaymaker.Messages.Message_LiveTeamPrompt;
import com.cymedex.android.mobileplaymaker.Messages.Message_MessageBox;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.NotificationCenter;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.uilib.BTUILib;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

public class GameStateManager 
{
    /**
     * Log tag used by both Log and BTLog calls.
     */
    private static final String TAG = "GameStateManager";
    
    /**
     * Notification name; its payload must be a String, which shows that text, or null, which hides
     * the overlay with a fade.
     */
    public static final String kSetStatusText = "SetStatusText";
    /**
     * Same payload rules as kSetStatusText, but the overlay appears or disappears at once, without
     * a fade.
     */
    public static final String kSetStatusTextNoFadeIn = "SetStatusTextNoFadeIn";
	
	/**
	 * Created eagerly when the class loads, so the Handler fields below bind to the Looper of
	 * whichever thread first touches this class.
	 */
	private static GameStateManager inst = new GameStateManager();
	
	/**
	 * Maps state names to GameState subclasses; null before startAndUseBaseView and after close,
	 * which makes switchToState return without doing anything.
	 */
	private HashMap<String, Class<?>> stateDict = null;
	private MobilePlaymaker mainActivity;
	
    // State stuff
	private String currentGameStateKey;
	/**
	 * Null until the first switch, and that null selects the no-transition path in switchToState.
	 */
	private GameState currentGameState;
	
	// View stuff
	private ViewGroup baseView;
	/**
	 * Each child is a page built by buildStateView; a background-changing switch appends one, and
	 * animListener trims it back to the shown page.
	 */
	private ViewFlipper rootViewFlipper;
	/**
	 * Foreground flipper inside the page currently shown; replaced when the background changes,
	 * appended to when it is kept.
	 */
	private ViewFlipper forgroundViewFlipper;
	/**
	 * Looked up by tag inside the new background view after a background change; it may be null
	 * when no child has that tag.
	 */
	private ViewFlipper ambientBackground;
	private ViewGroup.LayoutParams ambientBackgroundOrigLayoutParams; // reference to the ViewFlipper layout params  
	/**
	 * Tags matched with findViewWithTag against the inflated layouts.
	 */
	private static final String kTag_AmbientBackground = "1";
	private static final String kTag_DimView = "10";
	private static final String kTag_StatusLabel = "11";
	
	// Activity indicator
	private ImageView statusActivityIndicator;
	private AnimationDrawable statusWheelAnim;
	private View dimView;
	private TextView statusLabel;
	
	/**
	 * Status runnables are posted here, so their view work runs on this Handler's looper rather
	 * than on the notifying thread.
	 */
	private Handler statusTextHandler = new Handler();
	/**
	 * Every switch runs as a posted runnable, so switches happen one at a time in the order they
	 * were requested.
	 */
	private Handler stateSwitchHandler = new Handler();
	
	// Debug/Connection view and controller
	private View debugView;
	private TextView debugText;
	
	/**
	 * Read once at construction; it decides whether the connection status views are created and
	 * updated.
	 */
	protected boolean showConnectionStatus = MobilePlaymakerApp.getSharedApplication().inDebugMode();
	private ViewGroup connectionStatusViewGroup;
	private TextView connectionTypeTextView;
	private TextView connectionStatusTextView;
	
	/**
	 * A concurrent queue lets the listener add and the dispatcher remove without extra locking.
	 */
	private Queue<Object> gameMessageQueue = new ConcurrentLinkedQueue<Object>();
	/**
	 * Either connection label opens the log screen when tapped.
	 */
	private View.OnClickListener connectionTextOnClickListener=new View.OnClickListener() {
		
		public void onClick(View v) {
			mainActivity.startActivity(new Intent(mainActivity,
					          ViewLogActivity.class));
		}
	};
	
	protected BTSiteConnectionManager.StateChangeListener stateChangeListener = new BTSiteConnectionManager.StateChangeListener() {
		
		public void onStateChange(String lastResolvedNetwork, BTSiteConnectionManager.SiteConnectionState currentState) {
			// The text views exist only after startAndUseBaseView has run with status display on,
			// hence the null checks.
			if (showConnectionStatus)
			{
				if (connectionTypeTextView != null)
					connectionTypeTextView.setText(lastResolvedNetwork);
				if (connectionStatusTextView != null)
					connectionStatusTextView.setText(currentState.toString());
			}
		}
	};
	
    /**
     * Shared between the listeners and the status runnables; only the latest value is read at run
     * time, so two quick posts both display the second text.
     */
    private String statusText = null;
    /**
     * Holds the last fade-out started, so a later show request can tell that the overlay is still
     * fading away.
     */
    private Animation statusFadeOut = null;
	
	/**
	 * Null text fades the dim overlay out over 250 ms, then hides it, re-enables the back button
	 * and stops the spinner. Any other text fades it in if it isn't already visible (or is still
	 * fading out), shows the text, disables back and spins the wheel.
	 */
	private Runnable statusTextRunnable = new Runnable() {
		public void run() {
			
			String localStatusText;
			
			synchronized (this)
			{
				localStatusText = GameStateManager.this.statusText;
			}
			
			if (localStatusText == null)
			{
				if (dimView.getVisibility() == View.VISIBLE)
				{
					AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
					aa.setDuration(250);
					aa.setFillEnabled(true);
					aa.setFillAfter(true);
					aa.setAnimationListener(new Animation.AnimationListener() {
						
						public void onAnimationStart(Animation animation) {
						}
						
						public void onAnimationRepeat(Animation animation) {
						}
						
						public void onAnimationEnd(Animation animation) {							
							dimView.setClickable(false);
							dimView.setVisibility(View.GONE);
							mainActivity.setBackButtonEnabled(true);
							statusWheelAnim.stop();
						}
					});
					// Stored so the check in the else branch can see that this fade-out is the
					// animation still running.
					dimView.startAnimation(statusFadeOut = aa);
				}
				
			}
			else
			{
				// Example: text arrives 100 ms into a fade-out; the view is still VISIBLE but its
				// animation is statusFadeOut, so a fresh fade-in starts and replaces it.
				if (dimView.getVisibility() != View.VISIBLE || (statusFadeOut != null && dimView.getAnimation() == statusFadeOut))
				{
					dimView.setVisibility(View.VISIBLE);
					AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(250);
					aa.setFillEnabled(true);
					aa.setFillAfter(true);
					dimView.startAnimation(aa);
				}
				// Making the overlay clickable keeps touches from reaching the state views beneath
				// it.
				dimView.setClickable(true);
				
				// set the status label text
				statusLabel.setText(localStatusText);
				
				mainActivity.setBackButtonEnabled(false);
				
				// start activity indicator animation
				statusWheelAnim.start();
			}
		}
	};

	/**
	 * Shows or hides the overlay without fading; it leaves the back button and the spinner as they
	 * are.
	 */
	private Runnable statusTextNoFadeRunnable = new Runnable() {
		public void run() {
			
			String localStatusText;
			
			synchronized (this)
			{
				localStatusText = GameStateManager.this.statusText;
			}
			
			if (localStatusText == null)
			{
				{
					// INVISIBLE rather than GONE, but it still differs from VISIBLE, so the next
					// fading show runs its fade-in.
					dimView.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				if (dimView.getVisibility() != View.VISIBLE)
				{
					dimView.setVisibility(View.VISIBLE);
					// A zero-length 1→1 animation with fill-after replaces any fill-after fade-out
					// still on the view, so the overlay is drawn fully opaque at once.
					AlphaAnimation aa = new AlphaAnimation(1.0f, 1.0f);
					aa.setDuration(0);
					aa.setFillEnabled(true);
					aa.setFillAfter(true);
					dimView.startAnimation(aa);
				}
				
				// set the status label text
				statusLabel.setText(localStatusText);
			}
		}
	};
	
	private NotificationCenter.NotificationListener setStatusTextListener = new NotificationCenter.NotificationListener() {
		
		public void onNotification(Object data) {
			synchronized (this)
			{
				// Any non-String payload fails this cast; the copy is stored for the runnable to
				// read.
				GameStateManager.this.statusText =
					(data == null) ? null : new String((String)data);
			}
			
			// Only the UI update is deferred; the text is already stored when this returns.
			statusTextHandler.post(statusTextRunnable);
		}
	};
	
	private NotificationCenter.NotificationListener setStatusTextNoFadeInListener = new NotificationCenter.NotificationListener() {
		
		public void onNotification(Object data) {
			synchronized (this)
			{
				GameStateManager.this.statusText =
					(data == null) ? null : new String((String)data);
			}
			
			statusTextHandler.post(statusTextNoFadeRunnable);
		}
	};

	private BTSiteConnectionManager.MessageListener inGameMessageListener = new BTSiteConnectionManager.MessageListener() {
		
		public void onMessage(Object msg) {
			// Messages that are not Message_Ingame are dropped here and never queued.
			if (! (msg instanceof Message_Ingame))
    			return;
			gameMessageQueue.add(msg);
			Log.v(TAG, "Queueing msg: " + msg);
			// Messages that arrive outside the play state stay queued until a later switch calls
			// dispatchGameMessages.
			dispatchGameMessages();
		}
	};
	
	private GameStateManager()
	{
	    // Private, so sharedManager is the only way to reach the instance.
	    BTLog.v(true, TAG, getClass() + "." + getClass() + "() called.");
	}

	/**
	 * Only logs before deferring to Object.finalize.
	 */
	@Override
	protected void finalize() throws Throwable
	{
	    try
	    {
	        BTLog.v(true, TAG, getClass() + ".finalize() called.");
	    }
	    finally
	    {
	        super.finalize();
	    }
	}
	
	public static GameStateManager sharedManager()
	{
		return inst;
	}
	public GameState getCurrentGameState() {
        return currentGameState;

    }
	
	public String getCurrentGameStateKey() {
		return currentGameStateKey;
	}

	/**
	 * Ends the current state and nulls the map; after this, switchToState returns at once until
	 * startAndUseBaseView runs again.
	 */
	public void close() {
        
        BTLog.v(true, TAG, getClass() + ".close() called.");
        
		if (currentGameState != null)
			currentGameState.end();
		
    	currentGameState = null;
    	stateDict = null;
    	
	}
	
	/**
	 * Forwards the lifecycle call to the current state, if there is one.
	 */
	public void onPause()
	{
	    BTLog.v(true, TAG, getClass() + ".onPause() called.");
	    
	    if (currentGameState != null)
	        currentGameState.onPause();
	}

    /**
     * Forwards the lifecycle call to the current state, if there is one.
     */
    public void onResume()
    {
        BTLog.v(true, TAG, getClass() + ".onResume() called.");
        
        if (currentGameState != null)
            currentGameState.onResume();
    }

    /**
     * Must run before any switch; it ends by posting the first switch, so the first state begins
     * later, on the Handler.
     */
    public void startAndUseBaseView(MobilePlaymaker inMainActivity, ViewGroup inBaseView)
	{
		// setup the dictionary of State->StateClass
		stateDict = new HashMap<String, Class<?>>();
		stateDict.put("Intro", GameState_Intro.class);
		stateDict.put("InitialWarning", GameState_InitialWarning.class);
		stateDict.put("Login", GameState_Login.class);
		stateDict.put("Register", GameState_Register.class);
		stateDict.put("Settings", GameState_Settings.class);
		stateDict.put("SelectSite", GameState_SelectSite.class);
		stateDict.put("SiteInfo", GameState_SiteInfo.class);
		stateDict.put("SelectGame", GameState_SelectGame.class);
		stateDict.put("PlayGame", GameState_PlayGame.class);
						
		mainActivity = inMainActivity;
		
		LayoutInflater inflator = mainActivity.getLayoutInflater();
		
		// create and setup status view forground view
		View statusLayout = inflator.inflate(R.layout.statusforground_android, null);
		// Scales the layout to the reference width and height so the absolute positions it
		// contains fit the window.
		BTUILib.scaleLayout(inMainActivity.getWindow(), (ViewGroup)statusLayout, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		View statusForground = statusLayout.findViewById(R.id.StatusForground_AbsoluteLayout);
		
    	statusActivityIndicator = (ImageView)statusLayout.findViewById(R.id.StatusForground_ActivityIndicator);
    	statusWheelAnim = (AnimationDrawable)mainActivity.getResources().getDrawable(R.drawable.activity_anim);
    	statusActivityIndicator.setBackgroundDrawable(statusWheelAnim);
		
		// hide the dim overlay view
		dimView = statusForground.findViewWithTag(kTag_DimView);
		// Starts hidden; statusTextRunnable is what makes it VISIBLE.
		dimView.setVisibility(View.GONE);

		// get the status text view
		statusLabel  = (TextView)statusForground.findViewWithTag(kTag_StatusLabel);
		
		// Register for setting the status text
		NotificationCenter.getDefaultCenter().addObserver(setStatusTextListener, kSetStatusText);
		 
		// Register for setting the status text without fade in
		NotificationCenter.getDefaultCenter().addObserver(setStatusTextNoFadeInListener, kSetStatusTextNoFadeIn);
		
		// setup the main view with flipper
		baseView = inBaseView;
		// Starts empty; the first switch adds the first page to it.
		rootViewFlipper = (ViewFlipper)inflator.inflate(R.layout.flipper, null); 
		BTUILib.scaleLayout(inMainActivity.getWindow(), rootViewFlipper, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		
		if (showConnectionStatus)
		{
			connectionStatusViewGroup = (ViewGroup)inflator.inflate(R.layout.connection_status, null);
			connectionTypeTextView = (TextView)connectionStatusViewGroup.findViewById(R.id.connection_type_text_view);
			connectionStatusTextView = (TextView)connectionStatusViewGroup.findViewById(R.id.connection_status_text_view);
					
			connectionTypeTextView.setText("----");
			connectionStatusTextView.setText(BTSiteConnectionManager.sharedManager().getCurrentStateName());
	
			connectionTypeTextView.setOnClickListener(connectionTextOnClickListener);
			connectionStatusTextView.setOnClickListener(connectionTextOnClickListener);
		}
		
		// setup the root stuff
		baseView.addView(rootViewFlipper);
		// ViewGroup draws children in index order, so adding after the root flipper puts the
		// overlay above every state page.
		baseView.addView(dimView);
		
		if (showConnectionStatus)
			baseView.addView(connectionStatusViewGroup);
		
		// setup the debug hud
		if (MobilePlaymakerApp.getSharedApplication().inDebugMode())
		{
			ViewGroup debugLayout = (ViewGroup)inflator.inflate(R.layout.debug, null);
			BTUILib.scaleLayout(inMainActivity.getWindow(), debugLayout, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
			this.debugView = debugLayout.findViewById(R.id.debug_view);
			this.debugText = (TextView) this.debugView.findViewById(R.id.debug_text);

			this.debugView.setFocusable(true);
			this.debugView.setVisibility(View.GONE);
			baseView.addView(this.debugView);
		}
	
		// Both listeners are registered before the first switch is posted, so messages that arrive
		// early wait in the queue.
		BTSiteConnectionManager.sharedManager().addStateChangeListener(stateChangeListener);
		BTSiteConnectionManager.sharedManager().addInGameMessageListener(inGameMessageListener);
		
		// get first state and go!
		if (UserDefaults.getSharedUserDefaults().getBool("InitialWarningDisplayed") == true) {
			switchToState("Login", MobilePlaymaker.eStateTransition.kStateTransitionSnap, true);
		} else {
			switchToState("InitialWarning", MobilePlaymaker.eStateTransition.kStateTransitionSnap, true);
		}
	}

    /**
     * Drops pending in-game messages without delivering them.
     */
    public void clearGameMessageQueue() {
        this.gameMessageQueue.clear();
    }

    /**
     * Drains the queue in arrival order only when the current state is GameState_PlayGame;
     * otherwise it leaves the queue intact and just logs its size.
     */
    private void dispatchGameMessages() {
        if (GameStateManager.sharedManager().currentGameState instanceof GameState_PlayGame) {
        	Log.v(TAG, "dispatchGameMessages IN GameState_PlayGame queue size:" + this.gameMessageQueue.size());
        	while (!this.gameMessageQueue.isEmpty()) {
        		Object msg = this.gameMessageQueue.remove();
        		Log.v(TAG, "dispatchGameMessages dispatching:" + msg);
        		// Game data with a null payload is removed and discarded; any other Message_Ingame
        		// type that matches none of these branches is also removed without delivery.
        		if (msg instanceof Message_GameData) {
        			if (((Message_GameData)msg).data != null) {
        				currentGameState.onMessage_GameData((Message_GameData)msg);
        			}
        		} else if (msg instanceof Message_LiveTeamPrompt) {
        			currentGameState.onMessage_LiveTeamPrompt((Message_LiveTeamPrompt)msg);
        		} else if (msg instanceof Message_MessageBox) {
        			currentGameState.onMessage_MessageBox((Message_MessageBox)msg);
        		}
        	}
        } else {
        	Log.v(TAG, "dispatchGameMessages NOT in GameState_PlayGame queue size:" + this.gameMessageQueue.size());
        }
    }
    
    public void toggleDebugView() {
        if (MobilePlaymakerApp.getSharedApplication().inDebugMode()) {
            if (this.debugView != null) {
                // The view starts GONE, so the first toggle shows it; later toggles switch
                // between VISIBLE and INVISIBLE.
                this.debugView.setVisibility(View.VISIBLE == this.debugView.getVisibility() ? View.INVISIBLE : View.VISIBLE);
                // Focus is requested only when the view has just been shown.
                if (View.VISIBLE == this.debugView.getVisibility()) {
                    this.debugView.requestFocus();
                }
            }
        }
    }

    public TextView getDebugTextView() {
        return this.debugText;
    }

	/**
	 * Runs after the initial pan and then loops the background sideways for as long as the view
	 * keeps the animation.
	 */
	private Animation.AnimationListener abientPanLeftAnimListener = new Animation.AnimationListener() {
		
		public void onAnimationStart(Animation animation) {
		}
		
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationEnd(Animation animation) {
			// Example: the first pan ends at -30; this sweeps from -30 to +30 over 10 s and
			// reverses, so one full back-and-forth cycle takes 20 s.
			TranslateAnimation tAnim = new TranslateAnimation(-30.0f, 30.0f, 0.0f, 0.0f);
	    	tAnim.setDuration(10000);
	    	tAnim.setRepeatCount(-1); // repeat indefinitely
	    	tAnim.setRepeatMode(Animation.REVERSE);
	    	if (ambientBackground != null)
	    		ambientBackground.startAnimation(tAnim);
		}
	};
	
	/**
	 * Pans from 0 to -30 over 5 s; the listener then starts the endless loop. ambientBackground
	 * must be non-null.
	 */
	void ambientBackgroundInitialPanLeft()
	{
		TranslateAnimation tAnim1 = new TranslateAnimation(0.0f, -30.0f, 0.0f, 0.0f);
    	tAnim1.setDuration(5000);
    	tAnim1.setAnimationListener(abientPanLeftAnimListener);
    	ambientBackground.startAnimation(tAnim1);
	}
	
	void startAmbientBackgroundAnim()
	{
		
	}
	
	void setAmbientBackgroundAlpha()
	{

	}
	
	/**
	 * Builds one page: a modal flipper around an AbsoluteLayout holding background, foreground
	 * flipper and overlay, in that drawing order. It returns them keyed "root", "stateRootView"
	 * and "fgViewFlipper".
	 */
	private HashMap<String, View> buildStateView(GameState newGameState)
	{
		LayoutInflater inflator = mainActivity.getLayoutInflater();
		
		// build actual view for state
		AbsoluteLayout newLayout = (AbsoluteLayout)inflator.inflate(R.layout.base, null);
		BTUILib.scaleLayout(mainActivity.getWindow(), newLayout, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		ViewFlipper fgViewFlipper = (ViewFlipper)inflator.inflate(R.layout.flipper, null);
		BTUILib.scaleLayout(mainActivity.getWindow(), newLayout, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		
		// copy in the views we need to copy
		if (newGameState.backgroundView != null)
		{
			// Detached first because addView throws when a view still has a parent, for example a
			// background kept from the previous page.
			Util.removeViewFromParent(newGameState.backgroundView);
			newLayout.addView(newGameState.backgroundView);
		}
		
		if (newGameState.forgroundView != null)
		{
			Util.removeViewFromParent(newGameState.forgroundView);
			fgViewFlipper.addView(newGameState.forgroundView);
			// The foreground flipper joins the page only when the state has a foreground view; it
			// is returned either way.
			newLayout.addView(fgViewFlipper);
		}
		
		if (newGameState.overlayView != null)
		{
			Util.removeViewFromParent(newGameState.overlayView);
			newLayout.addView(newGameState.overlayView);
		}
		
		ViewFlipper modalFlipper = (ViewFlipper)inflator.inflate(R.layout.flipper, null);
		BTUILib.scaleLayout(mainActivity.getWindow(), modalFlipper, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		// Extra views pushed by pushModalView land in this flipper after the page layout.
		modalFlipper.addView(newLayout);
		
		HashMap<String, View> map = new HashMap<String, View>();
		map.put("root", modalFlipper);
		map.put("stateRootView", newLayout);
		map.put("fgViewFlipper", fgViewFlipper);

		return map;
	}

	/**
	 * Keeps only the shown child. Example: 4 children showing index 1: countToEnd = 4-1-1 = 2
	 * removes indices 2 and 3, then index 0 goes, and the survivor becomes child 0.
	 */
	private void removeDeadViewsFromViewFlipper(ViewFlipper flipper)
	{
		if (flipper.getChildCount() > 1)
		{
			int countToEnd = flipper.getChildCount() - flipper.getDisplayedChild() - 1;
			if (countToEnd > 0)
			{
				// Children after the shown one go first, so the shown index is still correct for
				// the removal before it.
				flipper.removeViews(flipper.getDisplayedChild() + 1, countToEnd);
			}
			if (flipper.getDisplayedChild() > 0)
				flipper.removeViews(0, flipper.getDisplayedChild());
			flipper.setDisplayedChild(0);
		}
	}

	/***
	 * Currently does nothing.
	 */
	private void removeDeadViewsFromViewFlipperFollowingCurrent(ViewFlipper flipper)
	{
	}

	/**
	 * Adds v to the current page's modal flipper and animates to it; showNext reaches v only if
	 * the shown child was the last before the add.
	 */
	public void pushModalView(View v, MobilePlaymaker.eStateTransition transition)
	{
		try {
			Util.removeViewFromParent(v);
			ViewFlipper vf = (ViewFlipper) rootViewFlipper.getCurrentView();
			removeDeadViewsFromViewFlipperFollowingCurrent(vf);
			Log.v(TAG, "popModalView: view count:" + vf.getChildCount() + ", current id:" + vf.getDisplayedChild());
			vf.addView(v);
			mainActivity.setTransitionAnims(vf, transition);
			vf.showNext();
		} catch (Exception e) {
		}

	}

    public void popModalView(MobilePlaymaker.eStateTransition transition)
	{
		try {
			ViewFlipper vf = (ViewFlipper) rootViewFlipper.getCurrentView();
			Log.v(TAG, "popModalView: view count:" + vf.getChildCount() + ", current id:" + vf.getDisplayedChild());
			removeDeadViewsFromViewFlipperFollowingCurrent(vf);
			// Index 0 is the page layout itself, so there is nothing to pop and the call returns.
			if (vf.getDisplayedChild() <= 0) {
				return;
			}
			mainActivity.setTransitionAnims(vf, transition);
			// The popped view stays a child of the flipper after moving back.
			vf.showPrevious();
		} catch (Exception e) {
		}
	}

	// We need to call this when state transition finishes or some children views will never get removed
	private void removeOldViewsFromFlipper(ViewFlipper flipper)
	{
		// Animations are cleared first so the removals below run with no transition.
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
		// Removes from the front, which assumes the shown child is the last. Example: two children
		// showing index 1: index 0 is removed and the new view is left alone.
		while (flipper.getChildCount() > 1) {
			flipper.removeViewAt(0);
		}
	}

	/**
	 * Set as the in-animation listener during switches; once the transition ends, both the root
	 * and the current foreground flipper are cut down to one child.
	 */
	private Animation.AnimationListener animListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationEnd(Animation animation) {
			removeOldViewsFromFlipper(rootViewFlipper);
			removeOldViewsFromFlipper(forgroundViewFlipper);
		}
	};
	
	/**
	 * Returns at once; the switch runs later on stateSwitchHandler. An unknown name gives a null
	 * class, and the NullPointerException that follows is caught below, abandoning that switch.
	 */
	public void switchToState(final String newState, final MobilePlaymaker.eStateTransition transition, final boolean changeBackground)
	{
		// Don't do anything if "dict" is null.
		if (this.stateDict == null) {
			return;

		} else {

			this.stateSwitchHandler.post(new Runnable() {

				public void run() {

					BTLog.i(false, TAG, "switchToState: "+newState);

					// Get "stateClass" Class object for requested state from stateDict.
					Class<?> stateClass = stateDict.get(newState);                                        

					// Build GameState from "stateClass" Class object;
					//  exit if cannot.
					GameState newGameState;
					try {
			            // State classes must declare a constructor that takes the MobilePlaymaker;
			            // setAccessible lets it be non-public.
			            @SuppressWarnings("unchecked")
			            Constructor<?> c = stateClass.getDeclaredConstructor(MobilePlaymaker.class);

			            c.setAccessible(true);
			            newGameState = (GameState) c.newInstance(mainActivity);

					} catch(Exception e) { 
						e.printStackTrace();
						return;
					}

					// If no current state, then no need to transition, just set 
					//  state and execute "begin"; return.
					if (currentGameState == null) {

						// Begin loading process for "newGameState"
		            	newGameState.loadViews();

						// do it the fast way
						HashMap<String, View> newViewMap = buildStateView(newGameState);
						rootViewFlipper.addView(newViewMap.get("root"));

						// set the foreground view flipper for addition of new views later
						forgroundViewFlipper = (ViewFlipper)newViewMap.get("fgViewFlipper");

						currentGameState = newGameState;
						currentGameState.setIsInFocus(true);
						newGameState.begin();
						currentGameStateKey = newState;
						return;
					}            
					
					// Else, save reference to current state's "backgroundView";
					//  reference will be used as the new state's "backgroundView"
					//  when the background is kept; calls "end" on current state;
					//  calls "loadViews" on new state;
					View cbg = currentGameState.backgroundView;
					// The old state ends before the new one loads its views; its timers are
					// stopped after end.
					currentGameState.end();

	            	newGameState.loadViews();
            	
					currentGameState.stopRefreshTimer();
	            	currentGameState.stopTimeOutTimer();
            	
					currentGameState.setIsInFocus(false);

	            	currentGameStateKey = newState;

					// If want to change background:					
					if (changeBackground) {

						// Trimming leaves the shown page at index 0, so the page added below
						// becomes index 1 and showNext lands on it.
						removeDeadViewsFromViewFlipper(rootViewFlipper);

						// disable the currently displayed view in the foreground view flipper
						int rootDisplayedChild = forgroundViewFlipper.getDisplayedChild();
						// Disables the outgoing foreground view so it ignores input during the
						// transition.
						forgroundViewFlipper.getChildAt(rootDisplayedChild).setEnabled(false);

						// Create "newViewMap"; add "root" element to "rootViewFlipper";
						//  set "forgroundViewFlipper" from "fgViewFlipper" in "newViewMap";
						//  enable the currently displayed element in "forgroundViewFlipper".
						HashMap<String, View> newViewMap = buildStateView(newGameState);
						View root = newViewMap.get("root");

						root.setEnabled(true);
						rootViewFlipper.addView(root);

						forgroundViewFlipper = (ViewFlipper)newViewMap.get("fgViewFlipper");
						int displayedChild = forgroundViewFlipper.getDisplayedChild();
						forgroundViewFlipper.getChildAt(displayedChild).setEnabled(true);

						mainActivity.setTransitionAnims(rootViewFlipper, transition);
						Animation anim = rootViewFlipper.getInAnimation();
						// animListener removes the old page when the in-animation ends; with no
						// animation, the old page stays until a later trim.
						if (anim != null)
							anim.setAnimationListener(animListener);

						rootViewFlipper.showNext();

					// Else, restore reference to old state's "backgroundView" to
					//  new state to use as new state's "backgroundView" instead;
					//  add new state's "forgroundView" to "forgroundViewFlipper" if
					//  exists; perform transition animation.
					} else {

						// The new state takes over the old background view reference, so ambient
						// handling below still finds that view.
						newGameState.backgroundView = cbg;

						// JUnit's Assert throws AssertionFailedError here if no foreground flipper
						// exists.
						Assert.assertTrue("forgroundViewFlipper is null", forgroundViewFlipper != null);                            
						removeDeadViewsFromViewFlipper(forgroundViewFlipper);

	                    // A state without a foreground view leaves the shown foreground unchanged.
	                    if (newGameState.forgroundView != null) {

	                        Util.removeViewFromParent(newGameState.forgroundView);

	                        forgroundViewFlipper.addView(newGameState.forgroundView);

	                        int displayedChild = forgroundViewFlipper.getDisplayedChild();
	                        forgroundViewFlipper.getChildAt(displayedChild).setEnabled(false);
	                        newGameState.forgroundView.setEnabled(true);

	                        mainActivity.setTransitionAnims(forgroundViewFlipper, transition);
	                        Animation anim = forgroundViewFlipper.getInAnimation();
							if (anim != null)
								anim.setAnimationListener(animListener);

	                        forgroundViewFlipper.showNext();
	                    }
	                }

	                // set current state to new state, set new state in focus,
	                //  execute begin method for new state, dispatch messages.
					currentGameState = newGameState;
					currentGameState.setIsInFocus(true);

					newGameState.begin();

					// Delivers messages queued during the switch, now that the new state is
					// current.
					dispatchGameMessages();

					// If want to change background and theres is a "backgroundView", 
					//  then set the reference for new background art; store a 
					//  reference to the background layout params; start ambient
					//  background art animations.
					if (changeBackground && currentGameState.backgroundView != null) {

						ambientBackground = (ViewFlipper)currentGameState.backgroundView.findViewWithTag(kTag_AmbientBackground);
						if (ambientBackground != null) {
							ambientBackground.setClickable(false);
							// Saves the layout params the ambient view had at lookup time.
							ambientBackgroundOrigLayoutParams = ambientBackground.getLayoutParams();
						}

						startAmbientBackgroundAnim();
					}
					setAmbientBackgroundAlpha();
				}
			});
		}
	}
	
	/**
	 * Forwards to the current state, so a state must already be current when this is called.
	 */
	public void onConnectionChanged()
	{
		currentGameState.onConnectionChanged();
	}
	
	public void storeStateInformationForExit()
	{
	
	}
}
