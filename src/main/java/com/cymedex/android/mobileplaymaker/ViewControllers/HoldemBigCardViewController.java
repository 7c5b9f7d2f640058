package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.view.View;
import android.view.ViewGroup;

import com.cymedex.uilib.BTUILib;

import java.util.HashMap;

public class HoldemBigCardViewController extends HoldemCardBaseViewController {
	/**
	 * Card codes are a rank followed by a suit, with T for ten (for example, "Th" or "As"). Number
	 * cards combine a suit image with a rank image, red for hearts and diamonds and black for
	 * clubs and spades. Jacks, queens, kings and aces use a single full image with a null second
	 * name.
	 */
	static HashMap<String, ComponentEntry> smallComponentDict = new HashMap<String, ComponentEntry>();
	static {
		smallComponentDict.put("2h", new ComponentEntry("holdem_heart_large", "n2redbig"));
		smallComponentDict.put("3h", new ComponentEntry("holdem_heart_large", "n3redbig"));
		smallComponentDict.put("4h", new ComponentEntry("holdem_heart_large", "n4redbig"));
		smallComponentDict.put("5h", new ComponentEntry("holdem_heart_large", "n5redbig"));
		smallComponentDict.put("6h", new ComponentEntry("holdem_heart_large", "n6redbig"));
		smallComponentDict.put("7h", new ComponentEntry("holdem_heart_large", "n7redbig"));
		smallComponentDict.put("8h", new ComponentEntry("holdem_heart_large", "n8redbig"));
		smallComponentDict.put("9h", new ComponentEntry("holdem_heart_large", "n9redbig"));
		smallComponentDict.put("Th", new ComponentEntry("holdem_heart_large", "tredbig"));
		smallComponentDict.put("Jh", new ComponentEntry("holdem_jack_hearts_large", null));
		smallComponentDict.put("Qh", new ComponentEntry("holdem_queen_hearts_large", null));
		smallComponentDict.put("Kh", new ComponentEntry("holdem_king_hearts_large", null));
		smallComponentDict.put("Ah", new ComponentEntry("holdem_ace_hearts_large", null));

		smallComponentDict.put("2d", new ComponentEntry("holdem_diamond_large", "n2redbig"));
		smallComponentDict.put("3d", new ComponentEntry("holdem_diamond_large", "n3redbig"));
		smallComponentDict.put("4d", new ComponentEntry("holdem_diamond_large", "n4redbig"));
		smallComponentDict.put("5d", new ComponentEntry("holdem_diamond_large", "n5redbig"));
		smallComponentDict.put("6d", new ComponentEntry("holdem_diamond_large", "n6redbig"));
		smallComponentDict.put("7d", new ComponentEntry("holdem_diamond_large", "n7redbig"));
		smallComponentDict.put("8d", new ComponentEntry("holdem_diamond_large", "n8redbig"));
		smallComponentDict.put("9d", new ComponentEntry("holdem_diamond_large", "n9redbig"));
		smallComponentDict.put("Td", new ComponentEntry("holdem_diamond_large", "tredbig"));
		smallComponentDict.put("Jd", new ComponentEntry("holdem_jack_diamonds_large", null));
		smallComponentDict.put("Qd", new ComponentEntry("holdem_queen_diamonds_large", null));
		smallComponentDict.put("Kd", new ComponentEntry("holdem_king_diamonds_large", null));
		smallComponentDict.put("Ad", new ComponentEntry("holdem_ace_diamonds_large", null));

		smallComponentDict.put("2c", new ComponentEntry("holdem_club_large", "n2blackbig"));
		smallComponentDict.put("3c", new ComponentEntry("holdem_club_large", "n3blackbig"));
		smallComponentDict.put("4c", new ComponentEntry("holdem_club_large", "n4blackbig"));
		smallComponentDict.put("5c", new ComponentEntry("holdem_club_large", "n5blackbig"));
		smallComponentDict.put("6c", new ComponentEntry("holdem_club_large", "n6blackbig"));
		smallComponentDict.put("7c", new ComponentEntry("holdem_club_large", "n7blackbig"));
		smallComponentDict.put("8c", new ComponentEntry("holdem_club_large", "n8blackbig"));
		smallComponentDict.put("9c", new ComponentEntry("holdem_club_large", "n9blackbig"));
		smallComponentDict.put("Tc", new ComponentEntry("holdem_club_large", "tblackbig"));
		smallComponentDict.put("Jc", new ComponentEntry("holdem_jack_clubs_large", null));
		smallComponentDict.put("Qc", new ComponentEntry("holdem_queen_clubs_large", null));
		smallComponentDict.put("Kc", new ComponentEntry("holdem_king_clubs_large", null));
		smallComponentDict.put("Ac", new ComponentEntry("holdem_ace_clubs_large", null));

		smallComponentDict.put("2s", new ComponentEntry("holdem_spade_large", "n2blackbig"));
		smallComponentDict.put("3s", new ComponentEntry("holdem_spade_large", "n3blackbig"));
		smallComponentDict.put("4s", new ComponentEntry("holdem_spade_large", "n4blackbig"));
		smallComponentDict.put("5s", new ComponentEntry("holdem_spade_large", "n5blackbig"));
		smallComponentDict.put("6s", new ComponentEntry("holdem_spade_large", "n6blackbig"));
		smallComponentDict.put("7s", new ComponentEntry("holdem_spade_large", "n7blackbig"));
		smallComponentDict.put("8s", new ComponentEntry("holdem_spade_large", "n8blackbig"));
		smallComponentDict.put("9s", new ComponentEntry("holdem_spade_large", "n9blackbig"));
		smallComponentDict.put("Ts", new ComponentEntry("holdem_spade_large", "tblackbig"));
		smallComponentDict.put("Js", new ComponentEntry("holdem_jack_spades_large", null));
		smallComponentDict.put("Qs", new ComponentEntry("holdem_queen_spades_large", null));
		smallComponentDict.put("Ks", new ComponentEntry("holdem_king_spades_large", null));
		smallComponentDict.put("As", new ComponentEntry("holdem_ace_spades_large", null));
	}
	
	public HoldemBigCardViewController(ViewGroup rootVg, ITexasHoldemDelegate delegate) {
		super(rootVg, delegate);
		// All instances share this one static map by reference, so changing componentDict changes
		// it for every big card controller.
		componentDict = smallComponentDict;
	};
	
	/**
	 * Inflates the "holdemcardbig" layout, uses its "View_Flipper" child as the root, and puts
	 * that root where the placeholder was.
	 */
	public static HoldemBigCardViewController replacePlaceholderWithNewController(View placeholder, ITexasHoldemDelegate delegate) {
		ViewGroup rootVg = (ViewGroup) delegate.inflateAndScaleLayout("holdemcardbig").findViewWithTag("View_Flipper");
		HoldemBigCardViewController controller = new HoldemBigCardViewController(rootVg, delegate);
		BTUILib.replaceView(placeholder, controller.getRootView());
		return controller;
	}
	
	/**
	 * Same as the overload above, but the layout is chosen by resource id. That layout must also
	 * contain a "View_Flipper" view group.
	 */
	public static HoldemBigCardViewController replacePlaceholderWithNewController(View placeholder, int resId, ITexasHoldemDelegate delegate) {
		ViewGroup rootView = (ViewGroup) delegate.inflateAndScaleLayout(resId).findViewWithTag("View_Flipper");
		HoldemBigCardViewController controller = new HoldemBigCardViewController(rootView, delegate);
		BTUILib.replaceView(placeholder, controller.getRootView());
		return controller;
	}
}
