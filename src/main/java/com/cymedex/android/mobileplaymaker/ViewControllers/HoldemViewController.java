package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cymedex.android.mobileplaymaker.Activities.MobilePlaymaker;
import com.cymedex.android.mobileplaymaker.BTLog;
import com.cymedex.android.mobileplaymaker.HoldemTestPackets;
import com.cymedex.android.mobileplaymaker.MobilePlaymakerApp;
import com.cymedex.android.mobileplaymaker.PMBitmap;
import com.cymedex.android.mobileplaymaker.R;
import com.cymedex.android.mobileplaymaker.Utils.Util;
import com.cymedex.uilib.BTUILib;

import java.util.HashMap;

import junit.framework.Assert;

/**
 * Texas Hold'em screen for the game keys "9-4-0" and "9-4-1". The layouts are named by the game's
 * "Background XIB" and "Keypad XIB" entries, as for the generic keypad. Site packets are drawn into
 * a PMBitmap that takes the place of the Holdem_Playmaker_LCD placeholder, and Holdem_Toggle_LCD
 * shows or hides that LCD. Every key goes out through the key press delegate.
 *
 * Nothing here reads cards, chips or player state from the packets: the action panels keep the
 * visibility their layouts give them.
 */
@SuppressLint("DefaultLocale") public class HoldemViewController extends GameBaseViewController {
	private static final Object kPlayGameViewTag_Overlay_View = "Overlay_View";
	private static String TAG = "HoldemViewController";

	/**
	 * The twelve keys of the Hold'em keypad: 0-9, cancel and enter. Each key is matched by its
	 * label, so the order here does not matter.
	 */
	private static final int[] keypadButtonIds = {
		R.id.KeypadHoldem_Button,
		R.id.KeypadHoldem_Button2,
		R.id.KeypadHoldem_Button3,
		R.id.KeypadHoldem_Button4,
		R.id.KeypadHoldem_Button5,
		R.id.KeypadHoldem_Button6,
		R.id.KeypadHoldem_Button7,
		R.id.KeypadHoldem_Button8,
		R.id.KeypadHoldem_Button9,
		R.id.KeypadHoldem_Button10,
		R.id.KeypadHoldem_Button11,
		R.id.KeypadHoldem_Button12,
	};

	/**
	 * The Hold'em action buttons. Each one is matched by its id in actionButtonListener.
	 */
	private static final int[] actionButtonIds = {
		R.id.Holdem_Pre_Call_Fold_Fold_Button,
		R.id.Holdem_Pre_Check_Check_Fold_Button,
		R.id.Holdem_Pre_Check_Check_Button,
		R.id.Holdem_Pre_Call_Fold_Call_Button,
		R.id.Holdem_Raise_Other_Raise_Half_Pot_Button,
		R.id.Holdem_Raise_Other_Raise_Pot_Button,
		R.id.Holdem_Raise_Other_Raise_Amount_Button,
		R.id.Holdem_Raise_Other_All_In_Button,
		R.id.Holdem_Raise_Other_Cancel_Button,
		R.id.Holdem_Sitting_Out_Ok_Button,
		R.id.Holdem_Show_Button,
		R.id.Holdem_Take_A_Break_Button,
	};

	private PMBitmap pmBitMap;
	private View lcdView;
	private boolean lcdShown = true;

	private boolean debuggingHoldem = false;
	private int packetIdx = 0;

	public HoldemViewController(GameViewControllerDelegate viewDelegate, KeyPressDelegate keyPressDelegate) {
		super(viewDelegate, keyPressDelegate);

		BTLog.v(true, TAG, "HoldemViewController.HoldemViewController() called.");

		String selectedGameKey = MobilePlaymakerApp.getSharedApplication().getSelectedGameKey();
		HashMap<String, Object> selectedGameDict = (HashMap<String, Object>) MobilePlaymakerApp.getSharedApplication().getGameMap().get(selectedGameKey);
		Assert.assertTrue("selectedGameDict is null", selectedGameDict != null);
		String bgFile = Util.androidizeFilename((String)selectedGameDict.get("Background XIB"));
		String fgFile = Util.androidizeFilename((String)selectedGameDict.get("Keypad XIB"));

		forgroundView = delegate.getRootViewGroup(fgFile);
		backgroundView = delegate.getRootViewGroup(bgFile);

		// Both layouts are designed at 320x480. The background is stretched to fill the window,
		// while the keypad keeps its aspect ratio.
		BTUILib.scaleLayout(viewDelegate.getParentActivity().getWindow(), (ViewGroup)backgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.FIT_XY);
		BTUILib.scaleLayout(viewDelegate.getParentActivity().getWindow(), (ViewGroup)forgroundView, MobilePlaymaker.REFERENCE_WIDTH, MobilePlaymaker.REFERENCE_HEIGHT, BTUILib.ScaleType.ASPECT_FIT);

		// find the overlay view, if the background has one
		overLayView = (View) backgroundView.findViewWithTag(kPlayGameViewTag_Overlay_View);

		// This must come after overLayView is set, because the overlay is the fallback search
		// location.
		fixInfoButtonTextColor();

		BTLog.v(false, "MobilePlaymakerApp", "Loading XIBs for " + selectedGameDict.get("Display Name") + ": " +
				bgFile + ", " + fgFile
				);

		setupLCDView(selectedGameDict);
		setupButtons();
	}

	/**
	 * Finds a view by id in the keypad layout first and in the background layout second.
	 */
	private View findHoldemView(int id) {
		View v = forgroundView.findViewById(id);
		if (v == null)
			v = backgroundView.findViewById(id);
		return v;
	}

	/**
	 * Replaces the Holdem_Playmaker_LCD placeholder with the PMBitmap, the same way the generic
	 * keypad replaces its placeholder.
	 */
	private void setupLCDView(HashMap<String, Object> selectedGameDict) {
		View pmBackground = findHoldemView(R.id.Holdem_Playmaker_LCD);
		Assert.assertTrue("pmBackground is null", pmBackground != null);
		// The class must be exactly Button, not a subclass, because its text color is read below.
		Assert.assertTrue("pmBackground is not an Button", pmBackground.getClass() == Button.class);

		pmBitMap = new PMBitmap(delegate.getParentActivity(), null);

		PaintDrawable pd = new PaintDrawable();
		pd.setAlpha(0);
		pmBitMap.setBackgroundDrawable(pd);
		pmBitMap.initWithSize(new Point(320, 160), Color.DKGRAY);
		// The placeholder's text color becomes the bitmap's foreground color.
		int textColor = ((Button)pmBackground).getCurrentTextColor();
		pmBitMap.setFgColor(textColor);

		// put pmBitmap inside a FrameLayout and
		// put the FrameLayout where the pmBackground was.
		ViewGroup parent = (ViewGroup)pmBackground.getParent();
		int index = parent.indexOfChild(pmBackground);
		parent.removeView(pmBackground);
		FrameLayout fl = new FrameLayout(delegate.getParentActivity());
		fl.setBackgroundColor(Color.TRANSPARENT);
		fl.setLayoutParams(pmBackground.getLayoutParams());
		parent.addView(fl, index);
		pmBitMap.setLayoutParams(new FrameLayout.LayoutParams(pmBackground.getLayoutParams().width,
			pmBackground.getLayoutParams().height));
		fl.addView(pmBitMap);
		lcdView = fl;

		// With zero duration and fill-after, the bitmap is held at 0.7 opacity from the start.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.7f);
		anim.setDuration(0);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		pmBitMap.startAnimation(anim);

		// Unboxing throws if the game entry lacks this key.
		boolean reverseVideoEnabled = (Boolean)selectedGameDict.get("Reverse Video Enabled");
		pmBitMap.setReverseVideoEnabled(reverseVideoEnabled);
	}

	/**
	 * Wires the keypad, the action buttons and the LCD toggle. A view that is missing from both
	 * layouts is skipped. Button labels are made transparent, so the art shows the keys.
	 */
	private void setupButtons() {
		for (int id : keypadButtonIds) {
			// The keypad keys must be Buttons, because their labels decide the key.
			Button b = (Button)findHoldemView(id);
			if (b != null) {
				b.setOnTouchListener(keypadListener);
				b.setTextColor(Color.TRANSPARENT);
			}
		}
		for (int id : actionButtonIds) {
			View v = findHoldemView(id);
			if (v != null) {
				v.setOnTouchListener(actionButtonListener);
				if (v instanceof Button)
					((Button)v).setTextColor(Color.TRANSPARENT);
			}
		}
		View toggle = findHoldemView(R.id.Holdem_Toggle_LCD);
		if (toggle != null) {
			toggle.setOnTouchListener(toggleLCDListener);
			if (toggle instanceof Button)
				((Button)toggle).setTextColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Shows or hides the LCD. The bitmap is set as well as its frame, since a SurfaceView does not
	 * follow its parent's visibility on every API level.
	 */
	private void toggleLCD() {
		lcdShown = !lcdShown;
		int visibility = lcdShown ? View.VISIBLE : View.INVISIBLE;
		lcdView.setVisibility(visibility);
		pmBitMap.setVisibility(visibility);
	}

	/**
	 * Keypad keys send their label, as on the generic keypad: a digit sends that digit, "enter" 25
	 * and "cancel" 27. Any other label sends nothing.
	 */
	private View.OnTouchListener keypadListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the event unconsumed, so the button's own touch handling
			// still runs.
			if(event.getAction() == MotionEvent.ACTION_UP){
				delegate.onButtonUp(v);
				String buttonText = ((Button)v).getText().toString().toLowerCase();
				if(buttonText.equals("cancel"))
					sendKeyCancel();
				else if(buttonText.equals("enter"))
					sendKeyEnter();
				else if(buttonText.length() == 1 && buttonText.charAt(0) >= '0' && buttonText.charAt(0) <= '9') {
					char ch = buttonText.charAt(0);
					// In Hold'em debugging, pressing '1' feeds the next canned test packet instead
					// of waiting for the site.
					if(debuggingHoldem && ch == '1')
						processGameMessage(null);
					sendKey(ch);
				}
				delegate.onUserInputReceived();
			} else if(event.getAction() == MotionEvent.ACTION_DOWN){
				delegate.onButtonDown(v);
			}
			return false;
		}
	};

	/**
	 * Action buttons send one key each: the betting actions send the digits 1-8, from the most
	 * passive to the most aggressive, and the others the base class key whose meaning matches the
	 * label.
	 */
	private View.OnTouchListener actionButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
				delegate.onButtonUp(v);
				int id = v.getId();
				if(id == R.id.Holdem_Pre_Call_Fold_Fold_Button)
					sendKey1();
				else if(id == R.id.Holdem_Pre_Check_Check_Fold_Button)
					sendKey2();
				else if(id == R.id.Holdem_Pre_Check_Check_Button)
					sendKey3();
				else if(id == R.id.Holdem_Pre_Call_Fold_Call_Button)
					sendKey4();
				else if(id == R.id.Holdem_Raise_Other_Raise_Half_Pot_Button)
					sendKey5();
				else if(id == R.id.Holdem_Raise_Other_Raise_Pot_Button)
					sendKey6();
				else if(id == R.id.Holdem_Raise_Other_Raise_Amount_Button)
					sendKey7();
				else if(id == R.id.Holdem_Raise_Other_All_In_Button)
					sendKey8();
				else if(id == R.id.Holdem_Raise_Other_Cancel_Button)
					sendKeyCancel();
				else if(id == R.id.Holdem_Sitting_Out_Ok_Button)
					sendKeyEnter();
				else if(id == R.id.Holdem_Show_Button)
					sendKeyY();
				else if(id == R.id.Holdem_Take_A_Break_Button)
					sendKeyB();
				delegate.onUserInputReceived();
			} else if(event.getAction() == MotionEvent.ACTION_DOWN){
				delegate.onButtonDown(v);
			}
			return false;
		}
	};

	/**
	 * The LCD toggle only switches the view; it sends no key and is not an answer, so the answer
	 * timer keeps running.
	 */
	private View.OnTouchListener toggleLCDListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP){
				delegate.onButtonUp(v);
				toggleLCD();
			} else if(event.getAction() == MotionEvent.ACTION_DOWN){
				delegate.onButtonDown(v);
			}
			return false;
		}
	};

	/**
	 * Process game messages
	 */
	@Override
	public void processGameMessage(Object obj) {
		super.processGameMessage(obj);
		// In debug mode a null message plays the next canned packet. After the last packet, one
		// call only resets the index, and live packets are ignored.
		if(debuggingHoldem && obj == null) {
			if(packetIdx < HoldemTestPackets.list.length) {
				pmBitMap.processPacket(HoldemTestPackets.list[packetIdx]);
				++packetIdx;
			} else
				packetIdx = 0;
		} else if(!debuggingHoldem){
			// Outside debug mode, obj must be a char[] packet.
			pmBitMap.processPacket((char[]) obj);
		}
	}

	@Override
	public void close() {
		BTLog.v(true, TAG, "HoldemViewController.close() called.");
		super.close();
	}
}
