/*
 * Shows the settings screen with sound and vibration toggles and an OK button. loadViews inflates
 * and scales the layouts and finds the toggles. begin starts the location manager, asks for one
 * update, loads the stored settings into the toggles and attaches the OK listener. end detaches it
 * and drops the view references, so loadViews must run again before the next begin. OK saves the
 * toggles on touch down and goes to Login on touch up; the back button goes to Login without
 * saving.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.CymedexLocationManager;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.uilib.BTUILib;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class GameState_Settings extends GameState implements View.OnTouchListener {
	/** A tag used by the OK button for this class. */
	private static final String kTag_OKButton = "30";
	
    /**
     * Tags used to find the sound and vibration toggles in the settings layout.
     */
    private static final String kTag_SoundFX = "31";
    private static final String kTag_Vibrate = "32";
	
    /**
     * Set in loadViews and cleared in end; begin and onTouch dereference them.
     */
    ToggleButton soundSwitch;
    ToggleButton vibrateSwitch;

    /**
     Constructor for the Settings GameState.
     */
    GameState_Settings(MobilePlaymaker activity) {
        super(activity);
        
    }
    
    public void loadViews()
    {
        backgroundView = getRootViewGroup(R.layout.backgroundpm_android);
        forgroundView = getRootViewGroup(R.layout.settings);
       
        // The background is stretched to fill the window (FIT_XY), while the settings layout keeps
        // its aspect ratio (ASPECT_FIT).
        BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup)backgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
        BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup)forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
        backgroundAlpha = 0.5f;
        
        soundSwitch = (ToggleButton)forgroundView.findViewWithTag(kTag_SoundFX);
        vibrateSwitch = (ToggleButton)forgroundView.findViewWithTag(kTag_Vibrate);
       
        // Runs last, so the views and toggles above are already set when the base class loads.
        super.loadViews();
    }
    
    public void begin()
    {
       // Start the location service.
       CymedexLocationManager.sharedManager().start();
       CymedexLocationManager.sharedManager().requestSingleUpdate();
     
       setupGenericButtons(View.VISIBLE, View.VISIBLE);
       
       // Reloaded on every begin, so any unsaved toggle changes from an earlier visit are
       // discarded.
       soundSwitch.setChecked(MobilePlaymakerApp.getSharedApplication().getSoundEnabled());
       vibrateSwitch.setChecked(MobilePlaymakerApp.getSharedApplication().getVibrationEnabled());
       
       setButtonListenersTo(this);
       
       FlurryAgent.onEvent("Viewed Settings");
    }
    
    public void end()
    {
    	// Must run before forgroundView is nulled below, because setButtonListenersTo looks the
    	// button up in it.
    	setButtonListenersTo(null);
        
        backgroundView = null;
        forgroundView = null;
        
        soundSwitch = null;
        vibrateSwitch = null;
       
        super.end();
    }
    
    private void setButtonListenersTo(View.OnTouchListener listener)
    { 	
    	// The OK button is looked up on each call instead of being kept in a field.
    	ImageButton okButton = (ImageButton)(forgroundView.findViewWithTag(kTag_OKButton));
    	okButton.setOnTouchListener(listener);
    }
    
	@Override
    public void genericBackButtonUp(){
		// Leaves without touching the stored settings, so toggle changes are kept only through OK.
		uiClick();
		GameStateManager.sharedManager().switchToState(
        		"Login", 
        		MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
        super.genericBackButtonUp();
	}
    
    public boolean onTouch(View view, MotionEvent event) {
	    if (event.getAction() == MotionEvent.ACTION_UP) {
	    	// On release the settings are already saved (by ACTION_DOWN), so this only navigates.
	    	if (view.getTag().equals(kTag_OKButton)) {

        		performStandardButtonUpAction(view);
        		GameStateManager.sharedManager().switchToState(
                		"Login", 
                		MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
	    	}
        }
	    else if (event.getAction() == MotionEvent.ACTION_DOWN) {	
	    	if (view.getTag().equals(kTag_OKButton)) {

	    		// Compared before the writes below, so an analytics event is sent only for a
	    		// setting that actually differs from the stored value.
	    		boolean vibrationChanged = (MobilePlaymakerApp.getSharedApplication().getVibrationEnabled() != vibrateSwitch.isChecked());
	    		boolean soundChanged = (MobilePlaymakerApp.getSharedApplication().getSoundEnabled() != soundSwitch.isChecked());
	    			   	    		
	    		if (vibrationChanged) {
					HashMap<String, String> map = new HashMap<String, String>();	
					map.put("Vibration", (vibrateSwitch.isChecked() ? "On" : "Off"));	
					FlurryAgent.onEvent("Changed Setting", map);
	    		}
	    		
	    		if (soundChanged) {
					HashMap<String, String> map = new HashMap<String, String>();	
					map.put("Sound", (soundSwitch.isChecked() ? "On" : "Off"));	
					FlurryAgent.onEvent("Changed Setting", map);
	    		}
	    		

	    		// Saving happens on touch down, before the touch up that navigates away.
	    		MobilePlaymakerApp.getSharedApplication().setSoundEnabled(soundSwitch.isChecked());
	    		MobilePlaymakerApp.getSharedApplication().setVibrationEnabled(vibrateSwitch.isChecked());
	    		
	    		performStandardButtonDownAction(view);
	    	}
	    }

	    // Returns false so the button's own touch handling still runs.
	    return false;
	}


}
