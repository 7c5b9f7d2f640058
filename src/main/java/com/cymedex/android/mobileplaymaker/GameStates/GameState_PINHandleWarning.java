/*
 * Warning screen state that shows the pinwarning layout over a half-dimmed background and attaches
 * one shared touch listener to two tagged buttons. Releasing either button opens a web page
 * through an ACTION_VIEW intent, while the generic back button switches to the Login state sliding
 * in from the left. The button lookups in setButtonListenersTo read forgroundView, so loadViews
 * must fill it before begin runs, and end detaches the listeners before clearing the views.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;

public class GameState_PINHandleWarning extends GameState {

	// view tags
	private static final String kTag_GetUsernamePasswordButton = "20";
	private static final String kTag_FAQButton = "10";
	//--------------------------------------------------------------------------------
	GameState_PINHandleWarning(MobilePlaymaker activity)
	{
		super(activity);
	}
	public void loadViews()
	{
		backgroundView = getRootViewGroup(R.layout.backgroundpm_android);
		forgroundView = getRootViewGroup(R.layout.pinwarning);
		
		// At 0.5 the shared background is shown at half strength, where the main menu uses 1.
		backgroundAlpha = 0.5f;
	}
	public void begin()
	{
		setupGenericButtons(View.VISIBLE, View.INVISIBLE);
		super.begin();
		
		
		// set the appropriate button listeners
		setButtonListenersTo(buttonListener);
	}
	//--------------------------------------------------------------------------------
	public void end()
	{
		// Detach first, because the button lookup needs forgroundView, which is cleared just
		// below.
		setButtonListenersTo(null);
		backgroundView = null;
		forgroundView = null;
		
		super.end();
	}
	//--------------------------------------------------------------------------------
	void setButtonListenersTo(View.OnTouchListener listener)
	{
		// get username/password button
		Button getUsernameButton = (Button) forgroundView.findViewWithTag(kTag_GetUsernamePasswordButton);
		getUsernameButton.setOnTouchListener(listener);

		// FAQ button
		Button faqButton = (Button) forgroundView.findViewWithTag(kTag_FAQButton);
		faqButton.setOnTouchListener(listener);
	}
	
	// handle taps on buttons
	View.OnTouchListener buttonListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				performStandardButtonUpAction(v);
				
				// Set on any button release, before either intent starts the external activity.
				MobilePlaymakerApp.getSharedApplication().setShouldPause(true);
				// Tags are compared as strings, so the view tag must equal the constant text
				// exactly.
				if (v.getTag().equals(kTag_GetUsernamePasswordButton))
				{
					// get username and password
					Uri url = Uri.parse("http://www.trivia-service.example/register");
					Intent i = new Intent(Intent.ACTION_VIEW, url);
					parentActivity.startActivity(i);
				}
				else if (v.getTag().equals(kTag_FAQButton))
				{
					// show the FAQ
					Uri url = Uri.parse("http://www.trivia-service.example/registration-faq");
					Intent i = new Intent(Intent.ACTION_VIEW, url);
					parentActivity.startActivity(i);
				}					
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				performStandardButtonDownAction(v);
			}
				
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs after this listener.
			return false;
		}
	};
	//--------------------------------------------------------------------------------
	public void genericBackButtonUp()
	{
		uiClick();
		
		GameStateManager.sharedManager().switchToState("Login", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
		
		super.genericBackButtonUp();
	}
	
}
