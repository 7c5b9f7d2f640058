/*
 * Shows the details of one site from the shared site list and turns taps on its buttons into dial,
 * map and directions intents. begin reads the stored list index, picks the site, attaches touch
 * listeners to views found by tag in the foreground layout and fills the text views. end detaches
 * those listeners and resets the index. onTouch handles the four action buttons: it builds an
 * Intent from the site's fields and the app's current location. The back button listener and
 * genericBackButtonUp both return to the SelectSite state.
 */
package com.cymedex.android.mobileplaymaker.GameStates;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.SiteInfo;
import com.cymedex.android.mobileplaymaker.SiteListManager;
import com.cymedex.android.mobileplaymaker.UserDefaults;
import com.cymedex.uilib.BTUILib;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class GameState_SiteInfo extends GameState implements View.OnTouchListener
{
	/**
	 * View tags used to find the controls in the foreground layout with findViewWithTag; onTouch
	 * compares a touched view's tag against the four button tags, so they must match the tags set
	 * in the layout.
	 */
	private static final String kTag_AddressButton = "1071";
	private static final String kTag_PhoneButton = "1070";
	private static final String kTag_DirectionsToHereButton = "1072";
	private static final String kTag_DirectionsFromHereButton = "1073";
	private static final String kTag_BackButton = "1079";
	private static final String kTag_SiteName = "1081";
	private static final String kTag_PhoneNumber = "1083";
	private static final String kTag_Address = "1084";
	
	/**
	 * Null until begin finds a site list; while null, displayLocation shows fixed placeholder text
	 * and onTouch starts no activity.
	 */
	private SiteInfo selectedSite = null;
	/**
	 * Position in the site list, read from user defaults on each begin and reset to 0 by end.
	 */
	private int siteListIndex = 0;

	GameState_SiteInfo(MobilePlaymaker activity)
	{
		super(activity);
		// Background and foreground are separate view trees; both are scaled from the reference
		// size, the background stretched to fill (FIT_XY) and the foreground kept in proportion
		// (ASPECT_FIT).
		backgroundView = getRootViewGroup(R.layout.backgroundpm_android);
		forgroundView =	getRootViewGroup(R.layout.siteinfo_android);
		
		// Scale the layouts
		BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup)backgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		BTUILib.scaleLayout(parentActivity.getWindow(), (ViewGroup)forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
		
		backgroundAlpha = 0.5f;
	}
	
	@Override
	public void begin()
	{
		setupGenericButtons(View.VISIBLE, View.VISIBLE);

		// The index is stored as a string under the key siteListIndex and parsed here, so it must
		// hold a decimal integer that is a valid position in the list when the list exists.
		siteListIndex = Integer.parseInt(UserDefaults.getSharedUserDefaults().getStringData("siteListIndex"));
		List<SiteInfo> siteList = SiteListManager.sharedManager().getSiteList();
		// When the manager has no list, selectedSite keeps whatever value it already had.
		if (siteList != null)
			selectedSite = siteList.get(siteListIndex);

		// Listeners go on before the text is filled and before super.begin: this state handles the
		// four action buttons and backBtnListener handles the back button.
		setButtonListenersTo(this, backBtnListener);
		displayLocation();
		FlurryAgent.onEvent("Viewed Site Info");
		super.begin();
	}
	
	@Override
	public void end()
	{
		// Passing null removes the touch listeners so the views stop calling into this state after
		// it ends.
		setButtonListenersTo(null, null);
		siteListIndex = 0;
		super.end();
	}
	
	/**
	 * Gives the address, phone and both directions buttons the same listener and the back button
	 * its own; each view is found by tag and must exist in the foreground layout.
	 */
	private void setButtonListenersTo(View.OnTouchListener listener, View.OnTouchListener bkListener)
	{
		View addressBtn = (View) forgroundView.findViewWithTag(kTag_AddressButton);
		View phoneBtn = (View) forgroundView.findViewWithTag(kTag_PhoneButton);
		View dir2HereBtn = (View) forgroundView.findViewWithTag(kTag_DirectionsToHereButton);
		View dirFromHereBtn = (View) forgroundView.findViewWithTag(kTag_DirectionsFromHereButton);
		addressBtn.setOnTouchListener(listener);
		phoneBtn.setOnTouchListener(listener);
		dir2HereBtn.setOnTouchListener(listener);
		dirFromHereBtn.setOnTouchListener(listener);

		ImageButton backBtn = (ImageButton) forgroundView.findViewWithTag(kTag_BackButton);
		backBtn.setOnTouchListener(bkListener);
	}
	
	private void displayLocation()
	{
		if(selectedSite != null)
		{
			TextView siteName_textView = (TextView) forgroundView.findViewWithTag(kTag_SiteName);
			siteName_textView.setText(selectedSite.getName());
	
			TextView phone_textView = (TextView) forgroundView.findViewWithTag(kTag_PhoneNumber);
			phone_textView.setText(selectedSite.getPhone());
	
			// Street on the first line, then city, state and zip; for example "1 Main St",
			// "Springfield", "IL", "62701" gives "1 Main St\nSpringfield, IL 62701".
			String address = selectedSite.getStreet() +	"\n" + selectedSite.getCity() + ", " + selectedSite.getState() + " " + selectedSite.getZip();
	
			TextView address_textView = (TextView) forgroundView.findViewWithTag(kTag_Address);
			address_textView.setText(address);
		}
		else
		{
			// No site selected: all three views get fixed placeholder text instead.
			TextView textView;
			textView = (TextView) forgroundView.findViewWithTag(kTag_SiteName);
			textView.setText("None");
			textView = (TextView) forgroundView.findViewWithTag(kTag_PhoneNumber);
			textView.setText("800-555-1212");
			String address = "1234 No Address" + "\n" + "No City, 92222";
			textView = (TextView) forgroundView.findViewWithTag(kTag_Address);
			textView.setText(address);
		}
	}	

	/**
	 * On finger lift, plays the click and switches to SelectSite sliding in from the left;
	 * returning false leaves the event unconsumed.
	 */
	View.OnTouchListener backBtnListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent theEvent)
		{
			if(theEvent.getAction() == MotionEvent.ACTION_UP)
			{
				uiClick();
				GameStateManager.sharedManager().switchToState("SelectSite", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
			}
			return false;
		}
	};
	
	/**
	 * Same transition as backBtnListener, run before the base class handling.
	 */
	@Override
	public void genericBackButtonUp()
	{
		uiClick();
		GameStateManager.sharedManager().switchToState("SelectSite", MobilePlaymaker.eStateTransition.kStateTransitionSlideInFromLeft, false);
		super.genericBackButtonUp();
	}
	
	/**
	 * Handles the four action buttons: acts on ACTION_UP, plays the click on ACTION_DOWN too, and
	 * returns false on every path so the event is not consumed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent theEvent)
	{
		if(theEvent.getAction() == MotionEvent.ACTION_UP)
		{
			uiClick();
			
			MobilePlaymakerApp app = MobilePlaymakerApp.getSharedApplication();
			// The pause flag is set on every lift, before any external activity starts, even when
			// no site is selected.
			app.setShouldPause(true);
		  	// Indexes 0 and 1 are read below; the directions URLs write them as
		  	// location[1],location[0].
		  	double[] location = app.getCurLocation();

			if(selectedSite != null)
			{
				String siteName = selectedSite.getName();
				String address = selectedSite.getStreet()	+ "\n" + selectedSite.getCity() + ", " + selectedSite.getState() + " " + selectedSite.getZip();
				String phoneNumber = selectedSite.getPhone();
				
				// The touched view's tag picks the intent; a tag matching none of the four falls
				// through to the map search.
				String clickedTag = (String)view.getTag();
				
				Intent geoIntent;
				
				if ( clickedTag.equals(kTag_PhoneButton) )
				{
					// ACTION_DIAL opens the dialer with the number filled in, without placing the
					// call.
					geoIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
					FlurryAgent.onEvent("Called Location");
				}
				else if(clickedTag.equals(kTag_AddressButton))
				{
					// Name and address are joined by a space and passed through Uri.encode, which
					// escapes the spaces, comma and newline so the whole text forms one q
					// parameter.
					String googleUrlString = "http://maps.google.com/maps?q=" + Uri.encode(siteName + " " + address);
					Uri googleuri = Uri.parse(googleUrlString);
					geoIntent = new Intent(Intent.ACTION_VIEW, googleuri);
				}
				else if(clickedTag.equals(kTag_DirectionsToHereButton))
				{
					// Directions to the site: daddr is the encoded address followed by the encoded
					// name in parentheses, and saddr is the current location.
					String googleUrlString = "http://maps.google.com/maps?daddr=" + Uri.encode(address) + "+(" + Uri.encode(siteName) + ")" +
											 "&saddr=" + Double.toString(location[1]) + "," + Double.toString(location[0]);
					Uri googleuri = Uri.parse(googleUrlString);
					geoIntent = new Intent(Intent.ACTION_VIEW, googleuri);
					FlurryAgent.onEvent("Retrieved Directions");
				}
				else if(clickedTag.equals(kTag_DirectionsFromHereButton))
				{
					// Reverse of the branch above: the current location is the destination and the
					// site is the start.
					String googleUrlString = "http://maps.google.com/maps?daddr=" + Double.toString(location[1]) + "," + Double.toString(location[0]) +
												"&saddr=" + Uri.encode(address) + "+(" + Uri.encode(siteName) + ")";
					Uri googleuri = Uri.parse(googleUrlString);
					geoIntent = new Intent(Intent.ACTION_VIEW, googleuri);
					FlurryAgent.onEvent("Retrieved Directions");
				}
				else
				{
					String googleUrlString = "http://maps.google.com/maps?q=" + Uri.encode(siteName + " " + address);
					Uri googleuri = Uri.parse(googleUrlString);
					geoIntent = new Intent(Intent.ACTION_VIEW, googleuri);
				}
				// Reached only when a site is selected.
				parentActivity.startActivity(geoIntent);
			}
		}
		else if(theEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			uiClick();
		}

		return false;
	}
}
