/*
 * Drives a modal shorts screen. The constructor inflates the layout through the delegate, caches
 * its views by tag and swaps a placeholder button for a PMBitmap display. onMessage_Shorts pushes
 * the view on the first non-game-over message, stops any movie, resets the flipper to the question
 * page and lays out the answer buttons; a game-over message halts the timer and pops the view. The
 * shortsActive flag is shared with processGameMessage, which feeds packets to the display only
 * while it is set. Button touches go back to the delegate and either open a web page or send a key
 * press to BTSiteConnectionManager.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.GameStates.GameStateManager;
import com.cymedex.android.mobileplaymaker.Messages.Message_Shorts;
import com.cymedex.android.mobileplaymaker.Messages.ShortsContent_GameOver;
import com.cymedex.android.mobileplaymaker.Messages.ShortsContent_Question;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.PMBitmap;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class ShortsViewController implements SurfaceHolder.Callback {
	
	private final static String GOOGLE_URL = "http://www.google.com";
	
	/**
	 * Views are found with findViewWithTag, so these strings must match the tag attributes in the
	 * shortstest layout.
	 */
	private final static String kTagRootViewFlipper = "100";
	private final static String kTagMovieSurfaceView = "200";
	private final static String kTagQuestionRootView = "300";
	private final static String kTagLCDParentView = "301";
	private final static String kTagLCDView = "302";
	private final static String kTagButton1 = "401";
	private final static String kTagButton2 = "402";
	private final static String kTagButton3 = "403";
	private final static String kTagButton4 = "404";
	private final static String kTagButton5 = "405";
	private final static String kTagSponsorButton = "500";
	private final static String kTagTimesUpButton = "1400";
	private final static String kTagCorrectButton = "1401";
	private final static String kTagIncorrectButton = "1401";
	
	//MediaPlayer
	private MediaPlayer mediaPlayer;
	/**
	 * Read when the surface is created; if set, playMovie runs at that point.
	 */
	private boolean movieIsPending;
	
	//Cached refs
	private ViewFlipper rootViewFlipper;
	private SurfaceView movieSurfaceView;
	private SurfaceHolder movieSurfaceHolder;
	private View shortsView;
	private View questionRootView;
	private Button button1, button2, button3, button4, button5, sponsorButton;
	private List <Button> buttonList;
	private View pmBackground;
	private PMBitmap pmBitMap;
	
	//Overlay gfx
	private Button timesAlmostUpButton, correctButton, incorrectButton;
	
	/**
	 * The warning appears 5000 ms after a question and then flashes for 5000 ms; with a 250 ms
	 * cycle that is 5000 / 250 = 20 repeats.
	 */
	private final long kTimesAlmostUpDelay = 5000;
	private final long kTimesAlmostUpDuration = 5000;
	private final long kTimerAnimCycleDuration = 250;
	
	//Flags
	private boolean shortsActive;
	
	/**
	 * Replaced for each question; haltTimerAnim removes the pending runnable from it.
	 */
	private Handler timesAlmostUpTimer;
	
	//Inner runnable
	private Runnable startTimerWithDuration = new Runnable() {
		@Override
		public void run() {
			// Vibrates, shows the warning and fades it in and out. REVERSE mode alternates 0→1 and
			// 1→0 over 20 repeats, then the button is set INVISIBLE, so it keeps its place in the
			// layout.
			if (timesAlmostUpButton != null) {
				final int kNumRepeats = (int)(kTimesAlmostUpDuration / kTimerAnimCycleDuration);
				MobilePlaymakerApp.getSharedApplication().uiVibrate();
				timesAlmostUpButton.setVisibility(View.VISIBLE);
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(kTimerAnimCycleDuration);
				anim.setRepeatCount(kNumRepeats);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setAnimationListener(new AlphaAnimation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {	}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						timesAlmostUpButton.setVisibility(View.INVISIBLE);
					}
					
				});
				
				timesAlmostUpButton.startAnimation(anim);
			}
		}
	};
		
	private GameViewControllerDelegate delegate;
	/**
	 * All views are built at once, so the delegate must already be able to inflate layouts and
	 * return its activity.
	 */
	public ShortsViewController (GameViewControllerDelegate gameDelegate) {
		delegate = gameDelegate;
		loadAndSetupShortsView();
	}
	
	
	private void loadAndSetupShortsView() {
		shortsView = delegate.getRootViewGroup(R.layout.shortstest);
		rootViewFlipper = (ViewFlipper)shortsView.findViewWithTag(kTagRootViewFlipper);
		
        movieSurfaceView = (SurfaceView) shortsView.findViewWithTag(kTagMovieSurfaceView);
        movieSurfaceHolder = movieSurfaceView.getHolder();
        movieSurfaceHolder.addCallback(this);
        // Push-buffer surfaces are what MediaPlayer needs to draw video on older platform
        // versions; newer ones ignore this setting.
        movieSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        questionRootView = (View) shortsView.findViewWithTag(kTagQuestionRootView);
        
        // Children of the flipper cross-fade when the flipper switches between them.
        delegate.getParentActivity().setTransitionAnims(rootViewFlipper, MobilePlaymaker.eStateTransition.kStateTransitionCrossFade);
        
        //Cache these because we adjust various aspects of them async.
        button1 = (Button) shortsView.findViewWithTag(kTagButton1);
        button2 = (Button) shortsView.findViewWithTag(kTagButton2);
        button3 = (Button) shortsView.findViewWithTag(kTagButton3);
        button4 = (Button) shortsView.findViewWithTag(kTagButton4);
        button5 = (Button) shortsView.findViewWithTag(kTagButton5);
        
        sponsorButton = (Button) shortsView.findViewWithTag(kTagSponsorButton);
        sponsorButton.setOnTouchListener(buttonListener);
        
        timesAlmostUpButton = (Button) shortsView.findViewWithTag(kTagTimesUpButton);
        correctButton = (Button) shortsView.findViewWithTag(kTagCorrectButton);
        correctButton.setVisibility(View.GONE);
        
        incorrectButton = (Button) shortsView.findViewWithTag(kTagIncorrectButton);
        incorrectButton.setVisibility(View.GONE);
        
        //Keep a list so that we can show and hide the buttons as needed.
        buttonList = new ArrayList<Button>();
        buttonList.add(button1);
        buttonList.add(button2);
        buttonList.add(button3);
        buttonList.add(button4);
        buttonList.add(button5);
        
        //Set listeners and hide by default
        for (Button b : buttonList) {
        	b.setOnTouchListener(buttonListener);
        	b.setVisibility(View.GONE);
        }
        
        pmBackground = shortsView.findViewWithTag(kTagLCDView);
        // The LCD placeholder must exist and be exactly a Button, since its text colour is read
        // through a Button cast below.
        Assert.assertTrue("pmBackground is null", pmBackground != null);
        Assert.assertTrue("pmBackground is not an Button", pmBackground.getClass() == Button.class);
        
        //Create an LCD image view & add the image of the original button to its background
        pmBitMap = new PMBitmap(delegate.getParentActivity().getApplicationContext(), null);
        // The placeholder's background and text colour are copied before it is removed below.
        pmBitMap.setBackgroundDrawable(pmBackground.getBackground());
        // This size must match the layout params it is added with below.
        pmBitMap.initWithSize(new Point(320, 160), Color.DKGRAY);
        int textColor = ((Button) pmBackground).getCurrentTextColor();
        pmBitMap.setFgColor(textColor);
        
        //Replace the placeholder button with the LCD image view
        ViewGroup parent = (ViewGroup) shortsView.findViewWithTag(kTagLCDParentView);
        // Removed only after its background and text colour have been copied, because the display
        // takes its place in the same parent.
        Util.removeViewFromParent(pmBackground);
               
        parent.addView(pmBitMap, new AbsoluteLayout.LayoutParams(320, 160, 0, 0));
        
        //Zero-length anim that keeps the LCD view at 70% opacity
        AlphaAnimation anim = new AlphaAnimation(1,.7f);
        // A duration of 0 with fill-after applies the end alpha of 0.7 at once and keeps it after
        // the animation ends.
        anim.setDuration(0);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        pmBitMap.startAnimation(anim);
	}
	
	
	public void onResume() {
		
	}
	
	
	public void onMessage_Shorts(Message_Shorts msg) {
		if (msg.shortsContent() instanceof ShortsContent_GameOver) {
			haltTimerAnim();
			GameStateManager.sharedManager().popModalView(MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft);
			shortsActive = false;
		} else {
			
			// Pushed only once, so repeated questions don't stack modal views; the game-over
			// branch clears the flag again.
			if (!shortsActive) {
				GameStateManager.sharedManager().pushModalView(shortsView, MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromRight);
				shortsActive = true;
			}
			
			//Stop any playing movie and halt any currently running timer
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			haltTimerAnim();
			
			// The page is rebuilt only when the flipper shows another view. questionRootView is
			// detached first, because a view that already has a parent cannot be added to another
			// one.
			if (rootViewFlipper.getCurrentView() != questionRootView) {
				Util.removeViewFromParent(questionRootView);
				rootViewFlipper.removeAllViews();
				rootViewFlipper.addView(questionRootView);
			}
			if (msg.shortsContent() instanceof ShortsContent_Question) {
				ShortsContent_Question question = (ShortsContent_Question) msg.shortsContent();
				prepareQuestion(question);
			}
		}
		// Every message, game over included, shows its text as a toast.
		MobilePlaymakerApp.getSharedApplication().showToastMessage(msg.shortsContent().toString(), 5);
	}
	
	/**
	 * Shows one answer button per answer and schedules the
	 * times-almost-up animation for an active question state.
	 */
	private void prepareQuestion(ShortsContent_Question question) {
		// hide all buttons
		for (Button button : buttonList) {
			button.setVisibility(View.GONE);
		}

		// show as many buttons as there are answers
		switch (question.answers().size()) {
		case 5:	button5.setVisibility(View.VISIBLE);
		case 4:	button4.setVisibility(View.VISIBLE);
		case 3:	button3.setVisibility(View.VISIBLE);
		case 2:	button2.setVisibility(View.VISIBLE);
		case 1:	button1.setVisibility(View.VISIBLE);
		}
		
		// The Handler is bound to the calling thread's looper. The warning starts 5000 ms after
		// the question unless haltTimerAnim runs first, which onMessage_Shorts does before each
		// new question.
		timesAlmostUpTimer = new Handler();
		timesAlmostUpTimer.postDelayed(startTimerWithDuration, kTimesAlmostUpDelay);
	}
	
	private void playMovie() {
	}
	
	//Cancels the pending timer and fades out the times-almost-up button if shown
	void haltTimerAnim() {
							
		// Removing the runnable cancels a warning that hasn't started yet; a flash that is already
		// running is handled below.
		if (timesAlmostUpTimer != null)  {
			timesAlmostUpTimer.removeCallbacks(startTimerWithDuration);
		}
		
		if (timesAlmostUpButton != null && timesAlmostUpButton.getVisibility() == View.VISIBLE) {
			// Fades the visible warning out over one 250 ms cycle and then hides it.
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(kTimerAnimCycleDuration);
			anim.setAnimationListener(new AlphaAnimation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
					timesAlmostUpButton.setVisibility(View.INVISIBLE);
				}
				
			});
			timesAlmostUpButton.startAnimation(anim);
		}
	}
	
	private View.OnTouchListener buttonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The method returns false, so the touch is not consumed and the button's own
			// pressed-state handling still runs.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				delegate.onButtonUp(v);
				Button but = (Button) v;
				if (((String)(but.getTag())).equals(kTagSponsorButton)) {
					// The app is marked to pause before the browser activity covers it.
					MobilePlaymakerApp.getSharedApplication().setShouldPause(true);
					Uri uri = Uri.parse(GOOGLE_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					delegate.getParentActivity().startActivity(intent);
				}else {
					//Send the first character of the button label as a key press
					String buttonText = but.getText().toString().toLowerCase();
					// Takes the first byte of the lowercased label, masked to 0–255, so a label
					// "A" becomes "a" and sends 97. The label must be non-empty.
					int ch = buttonText.getBytes()[0] & 0xff;
					BTSiteConnectionManager.sharedManager().sendSiteKeyPress(ch);
					delegate.onUserInputReceived();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN){
				delegate.onButtonDown(v);
			}
			return false;
		}
	};
	
	public void processGameMessage(Object obj) {
		// Packets are ignored until a shorts message has pushed the view; obj must be a char[].
		if (!shortsActive) return;

		if (pmBitMap != null) {
			pmBitMap.processPacket((char[])obj);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The player is tied to this surface and lives only while the surface exists.
		// surfaceDestroyed releases it and nulls the field, which onMessage_Shorts checks before
		// stopping it.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(movieSurfaceHolder);
		if (movieIsPending) playMovie();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
