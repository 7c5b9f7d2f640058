/*
 * Lets card controllers inflate layouts by name or id and fetch drawables by name.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public interface ITexasHoldemDelegate {
	ViewGroup inflateAndScaleLayout(String whichLayout);
	ViewGroup inflateAndScaleLayout(int layoutId);
	Drawable getDrawable(String which);
}
