/*
 * Intro movie screen. The constructor inflates the layout. begin creates a new MediaPlayer stored
 * on the application and registers the surface callback and a completion listener, which
 * cross-fades to "MainMenu" when playback ends. A touch on the movie surface skips straight to
 * MainMenu, but only once "introViewed" is set, which end does.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.UserDefaults;

public class GameState_Intro extends GameState implements SurfaceHolder.Callback, View.OnTouchListener {
	private static final String kTag_MovieSurface = "2";
	
	GameState_Intro(MobilePlaymaker activity){
		super(activity);
        // The views are built in the constructor rather than in loadViews, so forgroundView exists
        // as soon as the state is created.
        this.backgroundView = null;
        this.forgroundView = this.getRootViewGroup(R.layout.intro);
	}
	

    @Override
    public void begin() {
        super.begin();
        // Each begin replaces the application's player with a fresh one before startMovie attaches
        // the completion listener to it.
        MediaPlayer mp = new MediaPlayer();
        MobilePlaymakerApp.getSharedApplication().setMediaPlayer(mp);
        startMovie();
        SurfaceView movieSurf = (SurfaceView)this.forgroundView.findViewWithTag(kTag_MovieSurface);
        movieSurf.setOnTouchListener(this);
    }
    
    @Override
    public void end(){
    	UserDefaults.getSharedUserDefaults().setBool("introViewed", true);
    	super.end();
    }
	
	void startMovie(){
		

        SurfaceView preview = (SurfaceView) this.forgroundView.findViewWithTag(kTag_MovieSurface);
        SurfaceHolder holder = preview.getHolder();
        holder.addCallback(this);
        // Push buffers are needed for video output on older Android versions and are ignored on
        // newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer player) {
				GameStateManager.sharedManager().switchToState("MainMenu", MobilePlaymaker.eStateTransition.kStateTransitionCrossFade, true);
			}
		};
		MobilePlaymakerApp.getSharedApplication().getMediaPlayer().setOnCompletionListener(listener);
    }


	/**
	 * These callbacks are empty and exist only to satisfy the SurfaceHolder.Callback interface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	
		
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// the intro can only be skipped once it has been watched before
		if(UserDefaults.getSharedUserDefaults().getBool("introViewed", false) == true ) {
			MediaPlayer mp = MobilePlaymakerApp.getSharedApplication().getMediaPlayer();
			if (mp != null) {
				mp.stop();
			}
			GameStateManager.sharedManager().switchToState("MainMenu", MobilePlaymaker.eStateTransition.kStateTransitionSnap, true);
		}
		
		return false;
	}


}
