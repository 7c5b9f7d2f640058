/*
 * Only onAnimationStart acts; the end and repeat callbacks leave the view as the animation
 * finishes it.
 */
package com.cymedex.android.mobileplaymaker.animations;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the view visible when a fade-in animation starts.
 */
public class FadeInAnimationListener implements Animation.AnimationListener
{
	private final View view;

	public FadeInAnimationListener(View view)
	{
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		// Done at the start so that a hidden view shows while the fade runs.
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
