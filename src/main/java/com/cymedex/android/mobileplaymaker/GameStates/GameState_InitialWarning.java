/*
 * One-time warning screen. It inflates its layout and scales it to the activity's reference size
 * with aspect fit. When the OK button is released it records "InitialWarningDisplayed" and
 * cross-fades to the "Login" state.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.uilib.BTUILib;

import junit.framework.Assert;

public class GameState_InitialWarning extends GameState {
	
    private static final String kTag_OkButton = "20";
	
	public GameState_InitialWarning(MobilePlaymaker activity) {
		super(activity);
	}
	
    @Override
    public void loadViews () {
        // This state uses only the foreground view; backgroundView stays null.
        this.backgroundView = null;
        this.forgroundView = this.getRootViewGroup(R.layout.initialwarning_android);
        BTUILib.scaleLayout(this.parentActivity.getWindow(), (ViewGroup)this.forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
        super.loadViews();

    }
    
    @Override
    public void begin () {
        // Needs loadViews to have run first, because the button is looked up in forgroundView.
        Button okButton = (Button)this.forgroundView.findViewWithTag(kTag_OkButton);
        Assert.assertTrue("getUsernamePasswordButton is nil", okButton != null);
        okButton.setOnTouchListener(this.buttonListener);
        // Transparent text leaves only the button's image visible.
        okButton.setTextColor(Color.TRANSPARENT);
        
    }
    
    @Override
    public void end () {
        // Drops both view references before super.end clears the dialog reference.
        this.backgroundView = null;
        this.forgroundView = null;
        super.end();
    }
    
    View.OnTouchListener buttonListener = new View.OnTouchListener() {
        // Returning true for every event consumes ACTION_DOWN, which is what lets ACTION_UP reach
        // this listener. The flag is saved before switching states.
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performStandardButtonUpAction(view);
                UserDefaults.getSharedUserDefaults().setBool("InitialWarningDisplayed", true);
                GameStateManager.sharedManager().switchToState("Login", 
                		MobilePlaymaker.eStateTransition.kStateTransitionCrossFade, true);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	performStandardButtonDownAction(view);
            }
            return true;
        }
    };
}
