/*
 * Base for game screen controllers. It holds the delegate for view callbacks, the key-press
 * delegate that every sendKey helper forwards to, and the foreground, background and overlay views
 * that subclasses build. The lifecycle and message hooks are empty here, so a subclass overrides
 * only the ones it needs. The constructor stores only the two delegates, so the view getters
 * return null until a subclass assigns the views.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymedex.android.mobileplaymaker.Messages.Message_Shorts;
import com.cymedex.android.mobileplaymaker.Utils.Util;

import java.util.List;

public class GameBaseViewController {
	protected GameViewControllerDelegate delegate;
	protected KeyPressDelegate keyPressDelegate;
	/**
	 * Left null by the constructor below; subclasses assign these three views, and the public
	 * getters hand them out as they stand.
	 */
	protected View forgroundView;
	protected View backgroundView;
	protected View overLayView;

	protected GameBaseViewController(GameViewControllerDelegate delegate,
			KeyPressDelegate keyPressDelegate) {
		this.delegate = delegate;
		this.keyPressDelegate = keyPressDelegate;
	}

	public View getForgroundView() {
		return forgroundView;
	}

	public View getBackgroundView() {
		return backgroundView;
	}

	public View getOverlayView() {
		return overLayView;
	}

	public void onTimerStarted() {
	}

	public void beepAlertFromServer() {
	}

	public void startPlaying(Location loc) {
	}

	public void close() {
	}

	/**
	 * Each helper forwards one fixed key. The digit and letter helpers pass a char, while enter,
	 * cancel and pound pass the numeric codes 25, 27 and 11. These are the same codes
	 * GenericGameViewController's touch handler sends for buttons whose text is enter, cancel and
	 * #.
	 */
	protected void sendKey(char ch) {
		keyPressDelegate.sendSiteKeyPress(ch);
	}

	protected void sendKey0() {
		keyPressDelegate.sendSiteKeyPress('0');
	}

	protected void sendKey1() {
		keyPressDelegate.sendSiteKeyPress('1');
	}

	protected void sendKey2() {
		keyPressDelegate.sendSiteKeyPress('2');
	}

	protected void sendKey3() {
		keyPressDelegate.sendSiteKeyPress('3');
	}

	protected void sendKey4() {
		keyPressDelegate.sendSiteKeyPress('4');
	}

	protected void sendKey5() {
		keyPressDelegate.sendSiteKeyPress('5');
	}

	protected void sendKey6() {
		keyPressDelegate.sendSiteKeyPress('6');
	}

	protected void sendKey7() {
		keyPressDelegate.sendSiteKeyPress('7');
	}

	protected void sendKey8() {
		keyPressDelegate.sendSiteKeyPress('8');
	}

	protected void sendKey9() {
		keyPressDelegate.sendSiteKeyPress('9');
	}

	protected void sendKeyY() {
		keyPressDelegate.sendSiteKeyPress('Y');
	}

	protected void sendKeyN() {
		keyPressDelegate.sendSiteKeyPress('N');
	}

	protected void sendKeyB() {
		keyPressDelegate.sendSiteKeyPress('B');
	}

	protected void sendKeyEnter() {
		keyPressDelegate.sendSiteKeyPress(25);
	}

	protected void sendKeyCancel() {
		keyPressDelegate.sendSiteKeyPress(27);
	}

	protected void sendKeyPound() {
		keyPressDelegate.sendSiteKeyPress(11);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onMessage_Shorts(Message_Shorts msg) {
	}

	public void processGameMessage(Object obj) {
	}

	/**
	 * Hides the info button's label text. It first looks for the parent of the button named info
	 * in the background view, then in the overlay, so overLayView must already be set before this
	 * is called. It then makes the first Button under that parent and every TextView under it
	 * transparent. If neither view has such a parent, nothing changes.
	 */
	protected void fixInfoButtonTextColor() {
		View infoParent = Util.findButtonParentInView(backgroundView, "info");
		if (infoParent == null) {
			infoParent = Util.findButtonParentInView(overLayView, "info");
		}
		if(infoParent != null){
			List<View> buttonList = Util.buildListofSubviewsOfView(infoParent, Button.class);
			Button genericInfoButton = (Button) buttonList.get(0);
			genericInfoButton.setTextColor(Color.TRANSPARENT);
			List<View> textViewList = Util.buildListofSubviewsOfView(infoParent, TextView.class);
			for (View v : textViewList) {
				TextView tv = (TextView)v;
				tv.setTextColor(Color.TRANSPARENT);
			}	
		}
	}

}
