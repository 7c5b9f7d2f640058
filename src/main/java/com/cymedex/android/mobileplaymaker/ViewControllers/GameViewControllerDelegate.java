/*
 * Callbacks a game view controller uses on its host: looking up root view groups by id or layout
 * name, reporting button down, up and outside touches and user input, showing the info view, and
 * reaching the parent activity.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.view.View;
import android.view.ViewGroup;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;

public interface GameViewControllerDelegate {
	public ViewGroup getRootViewGroup(int id);
	public ViewGroup getRootViewGroup(String guiName);
	public void onButtonDown(View v);
	public void onButtonUp(View v);
	public void onButtonOutside(View v);
	public void onUserInputReceived();
	public void showInfoView();
	public MobilePlaymaker getParentActivity();
}
