/*
 * Only onAnimationEnd acts; the start and repeat callbacks change nothing, so visibility stays as
 * it is until the fade ends.
 */
package com.cymedex.android.mobileplaymaker.animations;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (INVISIBLE) when a fade-out animation ends.
 */
public class FadeOutAnimationListener implements Animation.AnimationListener
{
	private final View view;

	public FadeOutAnimationListener(View view)
	{
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// INVISIBLE, not GONE, keeps the view's layout space, so its siblings stay put.
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
