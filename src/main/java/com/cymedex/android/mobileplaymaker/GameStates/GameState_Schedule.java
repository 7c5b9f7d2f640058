package com.cymedex.android.mobileplaymaker.GameStates;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.uilib.BTUILib;

/**
 * This view state will cause MobilePlaymaker to launch an external browser pointed
 * at the mobile web version of the schedule.
 */
public class GameState_Schedule extends GameState {
	
	GameState_Schedule(MobilePlaymaker activity) {
		super(activity);
	}
	
	/**
	 * Opens the schedule in an external browser through an ACTION_VIEW intent, then carries on
	 * with the normal begin().
	 */
	public void begin() {
		String url = "http://www.trivia-venue.example/m/schedule-mobile.php";
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		parentActivity.startActivity(intent);
		
		super.begin();
	}
	
	public void end() {
		super.end();
	}
	
	public void loadViews() {
		
		// Load the layouts and set the background and foreground views
		ViewGroup bg = null;
		ViewGroup fg = getRootViewGroup(R.layout.schedule);		
		BTUILib.scaleLayout(parentActivity.getWindow(), fg, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
		
		// There is no background view, so only the scaled schedule layout is shown.
		backgroundView = bg;
		forgroundView = fg;
		super.loadViews();
	}

	/**
	 * Back goes straight to SelectGame without calling super.genericBackButtonUp().
	 */
	public void genericBackButtonUp() {
		GameStateManager.sharedManager().switchToState("SelectGame", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
	}
	
}
