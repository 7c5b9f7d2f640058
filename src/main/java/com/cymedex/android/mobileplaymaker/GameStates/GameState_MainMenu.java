package com.cymedex.android.mobileplaymaker.GameStates;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.Messages.Message_Shorts;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.ViewControllers.GameViewControllerDelegate;
import com.cymedex.android.mobileplaymaker.ViewControllers.ShortsViewController;

import junit.framework.Assert;

public class GameState_MainMenu extends GameState implements GameViewControllerDelegate
{
	// UI tags
	private static final String kTag_LoginButton = "11";
	private static final String kTag_RegisterButton = "12";
	private static final String kTag_SettingsButton = "13";
	
	private ShortsViewController shortsController;
	
	// flag so that buttons only slide in the first time this state begins
	private boolean firstTime = true;
	
	//--------------------------------------------------------------------------------
	GameState_MainMenu(MobilePlaymaker activity)
	{
		super(activity);
	}
	public void loadViews()
	{
		ViewGroup bg = getRootViewGroup(R.layout.backgroundpm_android);
		ViewGroup fg = getRootViewGroup(R.layout.mainmenu);
		
		backgroundView = bg;
		backgroundAlpha = 1f;
		forgroundView = fg;
	}
	public void begin()
	{
		
		if (firstTime)
		{
			// slide the buttons in
			animateButtonIn(kTag_LoginButton, 500);
			animateButtonIn(kTag_RegisterButton, 750);
			animateButtonIn(kTag_SettingsButton, 1000);		
			
			firstTime = false;
		}
		// mark the intro screen as viewed
		MobilePlaymakerApp.getSharedApplication().setIntroHasBeenViewed(true);
		
		
		
		
		// now do the button support stuff
		setupGenericButtons(View.INVISIBLE, View.INVISIBLE); // make the generic buttons invisible
		setButtonListenersTo(buttonListener); // set the appropriate button listeners
	}
	//--------------------------------------------------------------------------------
	public void end()
	{
		if (MobilePlaymakerApp.getSharedApplication().getMediaPlayer() != null)
		{
			MobilePlaymakerApp.getSharedApplication().getMediaPlayer().release();
			MobilePlaymakerApp.getSharedApplication().setMediaPlayer(null);
		}
		// turn off button listeners so we're not trying to execute them from a state that isn't appropriate anymore
		setButtonListenersTo(null);
		
		backgroundView = null;
		forgroundView = null;
		
		super.end();
	}
	//--------------------------------------------------------------------------------
	void setButtonListenersTo(View.OnTouchListener listener)
	{
		// login button
		View loginButton = forgroundView.findViewWithTag(kTag_LoginButton);
		loginButton.setOnTouchListener(listener);
		// register button
		View registerButton = forgroundView.findViewWithTag(kTag_RegisterButton);
		registerButton.setOnTouchListener(listener);
		// settings button
		View settingsButton = forgroundView.findViewWithTag(kTag_SettingsButton);
		settingsButton.setOnTouchListener(listener);
	}
	//--------------------------------------------------------------------------------
	private void animateButtonIn(String buttonTag, long duration)
	{
		View button = forgroundView.findViewWithTag(buttonTag);
		// shouldn't be necessary if the code is set correctly - is set up as precaution
		Assert.assertTrue("View is null", button != null);
		
		final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 500f,	// we'll set the from_y to an absolute value so that all buttons slide in from the same point
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(duration);
		button.startAnimation(animation);
	}

	//--------------------------------------------------------------------------------
	// we've received notice that the user tapped the view
	@Override
	public void onUserInputReceived()
	{
	}
	//--------------------------------------------------------------------------------
	public void showInfoView() {}
	//--------------------------------------------------------------------------------
	public void onButtonUp(View v) {}
	//--------------------------------------------------------------------------------
	public void onButtonDown(View v) {}
	//--------------------------------------------------------------------------------
	public void onButtonOutside(View v) {}
	
	
	// do the touch handling
	View.OnTouchListener buttonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				performStandardButtonUpAction(v);
				
				String toState = null;
				// see which button was tapped
				if (v.getTag().equals(kTag_LoginButton))
				{
					toState = "Login";
				}
				else if (v.getTag().equals(kTag_RegisterButton))
				{
					toState = "Register";
				}
				else if (v.getTag().equals(kTag_SettingsButton))
				{
					toState = "Settings";
				}
				
				if (toState != null)
				{
					// switch to the chosen state
					GameStateManager.sharedManager().switchToState(toState, MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromRight, false);
				}
						
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				performStandardButtonDownAction(v);
			}
				
			return false;
		}
		
	};

	//----------------------------------------------------------------------------------------------
	// method to handle ShortsViewController onResume event
	public void onResume()
	{
		if (shortsController != null)
		{
			shortsController.onResume();
		}
	}
	
	// method to handle ShortsViewController Message_Shorts notification
	public void onMessage_Shorts(Message_Shorts m)
	{
		if (shortsController != null)
		{
			shortsController.onMessage_Shorts(m);
		}
	}

}
