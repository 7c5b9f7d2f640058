/*
 * Drives a generic keypad game screen. The constructor reads the selected game's settings and
 * loads and scales the background and keypad layouts. It swaps a placeholder button for a PMBitmap
 * that draws site packets, and wires every keypad button, plus an optional hidden text field, to
 * send key presses to the site. A button touch maps the button's own text to a key code, while
 * letters typed on the soft keyboard arrive through the hidden field's TextWatcher. Site packets
 * reach the screen through processGameMessage, and close hides the soft keyboard.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.GameStates.GameState;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.PMBitmap;
import com.cymedex.android.mobileplaymaker.QB1TestPackets;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.btsiteconnectionmanager.BTSiteConnectionManager;
import com.cymedex.uilib.BTUILib;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

@SuppressLint("DefaultLocale") public class GenericGameViewController extends GameBaseViewController {
	/**
	 * View tags searched for in the keypad layout: 99 marks the display slot to replace and 66 the
	 * hidden text field. The overlay tag is searched for in the background layout.
	 */
	private static final String kPlayGameViewTag_pmBackgroundImageView = "99";
	private static final Object kPlayGameViewTag_Overlay_View = "Overlay_View";
	private static final String kPlayGameViewTag_InvisibleTextField = "66";
	private EditText invisibleTextField;
	private TextFieldChanged onTextFieldChanged; 
	private View.OnTouchListener buttonListener;
	private boolean uppercaseInputOnly;
	private View pmBackground;
	private List<View> buttonList;
	private PMBitmap pmBitMap;
	private static String TAG = "GenericGameViewController";
	
	/**
	 * When true, a null message replays the canned QB1TestPackets in order, with packetIdx as the
	 * position, and pressing the key 1 triggers the next packet.
	 */
	private boolean debuggingQB1 = false;
	private int packetIdx = 0;
	
	public GenericGameViewController(GameViewControllerDelegate viewDelegate, KeyPressDelegate keyPressDelegate) {
		super(viewDelegate, keyPressDelegate);
		
		// Lowercases the released button's text and maps it to a key code. For example, a button
		// showing 7 yields its first byte, 55, while cancel, enter, up, down and # map to 27, 25,
		// 30, 31 and 11. The abc button opens the soft keyboard and leaves ch at 0, so no key is
		// sent, but the delegate still hears of the input. Returning false leaves the event
		// unconsumed, so the button's own touch handling still runs.
		buttonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					delegate.onButtonUp(v);
					Button but = (Button)v;
					String buttonText = but.getText().toString().toLowerCase();
					int ch = 0;
					if(buttonText.equals("cancel")) 
						ch = 27;
					else if(buttonText.equals("enter"))
						ch = 25;
					else if(buttonText.equals("abc"))
						showAlphabeticKeyboard();
					else if(buttonText.equals("up"))
						ch = 30;
					else if(buttonText.equals("down"))
						ch = 31;
					else if(buttonText.equals("#"))
						ch = 11;
					else
						ch = buttonText.getBytes()[0] & 0xff;
					if(debuggingQB1 && ch == '1')
						processGameMessage(null);
					// send the key here
					if(ch != 0)
						BTSiteConnectionManager.sharedManager().sendSiteKeyPress(ch);
					delegate.onUserInputReceived();
				} else if(event.getAction() == MotionEvent.ACTION_DOWN){
					delegate.onButtonDown(v);
				}
				return false;
			}
		};
		
		BTLog.v(true, TAG, "GenericGameViewController.GenericGameViewController() called.");
		
		// Settings come from the selected game's entry in the app's game map. The layout names
		// under Background XIB and Keypad XIB are converted to Android file names and resolved to
		// view groups by the delegate.
		String selectedGameKey = MobilePlaymakerApp.getSharedApplication().getSelectedGameKey();
		HashMap<String, Object> selectedGameDict = (HashMap<String, Object>) MobilePlaymakerApp.getSharedApplication().getGameMap().get(selectedGameKey);
		Assert.assertTrue("selectedGameDict is null", selectedGameDict != null);
		String bgFile = Util.androidizeFilename((String)selectedGameDict.get("Background XIB"));
		String fgFile = Util.androidizeFilename((String)selectedGameDict.get("Keypad XIB"));
		
		forgroundView = delegate.getRootViewGroup(fgFile);
		backgroundView = delegate.getRootViewGroup(bgFile);
		
		// The background is stretched to fill the window (FIT_XY), while the keypad keeps its
		// proportions (ASPECT_FIT); both are scaled against the activity's reference size.
		BTUILib.scaleLayout(viewDelegate.getParentActivity().getWindow(), (ViewGroup)backgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);	
		BTUILib.scaleLayout(viewDelegate.getParentActivity().getWindow(), (ViewGroup)forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);
	
		// find the overlay view, if the background has one
		overLayView = (View) backgroundView.findViewWithTag(kPlayGameViewTag_Overlay_View);
		
		// Must run after overLayView is set, because fixInfoButtonTextColor falls back to
		// searching the overlay.
		fixInfoButtonTextColor();
		
		BTLog.v(false, "MobilePlaymakerApp", "Loading XIBs for " + selectedGameDict.get("Display Name") + ": " +
				bgFile + ", " + fgFile
				);
		invisibleTextField = null;
		// The hidden text field is optional. When it is absent, no TextWatcher is added and close
		// skips hiding the keyboard.
		invisibleTextField = (EditText)forgroundView.findViewWithTag(kPlayGameViewTag_InvisibleTextField);
		
		
		pmBackground = forgroundView.findViewWithTag(kPlayGameViewTag_pmBackgroundImageView);
		if (pmBackground == null) {
			pmBackground = forgroundView.findViewWithTag("PMBackground_Placeholder");
		}
		// The display slot must be exactly a Button, since a subclass fails this class check; its
		// text color becomes the PMBitmap's foreground color.
		Assert.assertTrue("pmBackground is null", pmBackground != null);
		Assert.assertTrue("pmBackground is not an Button", pmBackground.getClass() == Button.class);
		
		//replace the pmBackground with the bitmap
		// drawn by PMBitmap. We will put the pmBitmap
		// inside a FrameLayout and put the FrameLayout in place of the pmBackground.
		pmBitMap = new PMBitmap(viewDelegate.getParentActivity(), null);
		
		// A fully transparent background drawable lets views behind the bitmap show through. The
		// bitmap itself is set up at 320 by 160 with dark gray.
		PaintDrawable pd = new PaintDrawable();
		pd.setAlpha(0);
        pmBitMap.setBackgroundDrawable(pd);
		pmBitMap.initWithSize(new Point(320, 160), Color.DKGRAY);
		pmBitMap.setLayoutParams(pmBackground.getLayoutParams());
		int textColor = ((Button)pmBackground).getCurrentTextColor();
	    pmBitMap.setFgColor(textColor);

		// Inserting the FrameLayout at the removed view's index, with its layout params, keeps the
		// display in the same spot and the same place in the parent's child order.
		ViewGroup parent = (ViewGroup)pmBackground.getParent();
		int index = parent.indexOfChild(pmBackground);
		// put pmBitmap inside a FrameLayout and
		// put the FrameLayout where the pmBackground was.
		parent.removeView(pmBackground);			
		FrameLayout fl = new FrameLayout(viewDelegate.getParentActivity());
		fl.setBackgroundColor(Color.TRANSPARENT);
		fl.setLayoutParams(pmBackground.getLayoutParams());
		parent.addView(fl, index);
		// Inside the FrameLayout the bitmap needs FrameLayout params, so only the placeholder's
		// width and height are carried over.
		pmBitMap.setLayoutParams(new FrameLayout.LayoutParams(pmBackground.getLayoutParams().width,
			pmBackground.getLayoutParams().height));

		fl.addView(pmBitMap);

		// A zero-length animation that fills after applies 70 percent opacity at once and keeps
		// it.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.7f);
		anim.setDuration(0);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		
		pmBitMap.startAnimation(anim);

		boolean reverseVideoEnabled = (Boolean)selectedGameDict.get("Reverse Video Enabled");
		pmBitMap.setReverseVideoEnabled(reverseVideoEnabled);
		
		
		if (invisibleTextField != null) {
			onTextFieldChanged = new TextFieldChanged();
			invisibleTextField.addTextChangedListener(onTextFieldChanged);
		}
		uppercaseInputOnly = (Boolean) selectedGameDict.get("Uppercase Input Only");
		// Button labels are made transparent rather than removed, because the touch listener reads
		// each button's text to choose the key.
		buttonList = Util.buildListofSubviewsOfView(forgroundView, Button.class);
		for(View v : buttonList){
			v.setOnTouchListener(buttonListener);
			Button bt = (Button)v;
			bt.setTextColor(Color.TRANSPARENT);
		}
	}
	/**
	 * Makes the hidden field visible, focuses it so keystrokes land there, and toggles the soft
	 * keyboard. The delegate is cast to GameState to reach the activity, so it must be one.
	 */
	void showAlphabeticKeyboard() {
		// adjust the invisible edittext
		invisibleTextField.setVisibility(View.VISIBLE);
		invisibleTextField.requestFocus();
		invisibleTextField.setCursorVisible(false);
		// use an InputMethodManager to show the soft keyboard.
		InputMethodManager inputMethodManager = (InputMethodManager)((GameState)delegate).getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);
	}
	
  	private class TextFieldChanged implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
					
		}

		/**
		 * Takes only the first character in the field, upper-cased when uppercaseInputOnly is set
		 * (typing a sends A, code 65), and sends it only if printable. Clearing the field
		 * afterwards fires this method again with empty text, which the empty check ignores, so
		 * each keystroke sends at most one key.
		 */
		@SuppressLint("DefaultLocale") @Override
		public void onTextChanged(CharSequence seq, int start, int before,
				int count) {
			if(!seq.toString().equals("")){
				seq = uppercaseInputOnly ? seq.toString().toUpperCase() : seq.toString();
				char c = seq.charAt(0);
				if(c >= 0x20 && c<= 0x7e) {
					// only send if char is printable.
					// this keeps enter and backspace from sending when the 
					// InputMethodManager's buttons are used.
					delegate.onUserInputReceived();
					BTSiteConnectionManager.sharedManager().sendSiteKeyPress(c);
				}
				invisibleTextField.setText("");
			}
		}
		
	}
  	
  	/**
  	 * Process game messages
  	 */
	@Override
	public void processGameMessage(Object obj) {
		super.processGameMessage(obj);
		// In debug mode a null message draws the next canned packet; once the list is exhausted, a
		// call only resets packetIdx to 0 and draws nothing. Outside debug mode the message must
		// be a char[] packet, which is logged and handed to the PMBitmap. A non-null message in
		// debug mode is ignored.
		if(debuggingQB1 && obj == null) {
			if(packetIdx < QB1TestPackets.list.length) {
				char[] charArray = QB1TestPackets.list[packetIdx];
				hexDump(charArray);
				pmBitMap.processPacket(charArray);
				++packetIdx;
			} else
				packetIdx = 0;
		} else if(!debuggingQB1){
			hexDump((char[])obj);
			pmBitMap.processPacket((char[]) obj);
		}
	}

  	
	/**
	 * Logs the data received from the site
	 * as a string.
	 */
	private void hexDump(char[] data) {
		BTLog.i(true, TAG, String.copyValueOf(data));
	}
	
	@Override
	public void onTimerStarted() {
	}

	@Override
	public void beepAlertFromServer() {
	}
	
	@Override
	public void close() {
		BTLog.v(true, TAG, "GenericGameViewController.close() called.");
		
		if (invisibleTextField != null) {
			// Hides the soft keyboard that showAlphabeticKeyboard opened, using the hidden field's
			// window token.
			InputMethodManager inputMethodManager = (InputMethodManager)((GameState)delegate).getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(invisibleTextField.getWindowToken(), 0);
		}
		super.close();
	}

	@SuppressWarnings("all")
	@Override
	protected void finalize() throws Throwable {
		// super.finalize sits in the finally block, so a throwing log call cannot skip it.
		try {
			BTLog.v(true, TAG, "GenericGameViewController.finalize() called.");
		}finally{
			super.finalize();
		}
	}	
}
