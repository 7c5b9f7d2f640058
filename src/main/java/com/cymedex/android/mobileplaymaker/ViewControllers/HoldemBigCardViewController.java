/*
 * Supplies large playing-card images to the shared hold'em card controller. A static table maps
 * each two-character card code to the image components for that card. Factory methods inflate a
 * big-card layout, build a controller on its View_Flipper view, and put that view in place of a
 * placeholder. The constructor only swaps the base class's component table for this large one.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.view.View;
import android.view.ViewGroup;

import com.cymedex.uilib.BTUILib;

import java.util.HashMap;

public class HoldemBigCardViewController extends HoldemCardBaseViewController {
	/**
	 * Each key is rank then suit: rank 2 to 9, T, J, Q, K or A, and suit h, d, c or s, giving 52
	 * entries. Number cards pair a large suit image with a rank numeral; for example, Th gives
	 * holdem_heart_large with tredbig. Jack, queen, king and ace use a single whole-card image and
	 * null for the numeral. The map is static, so every instance shares it.
	 */
	static HashMap<String, ComponentEntry> bigComponentDict = new HashMap<String, ComponentEntry>();
	static {
		bigComponentDict.put("2h", new ComponentEntry("holdem_heart_large", "n2redbig"));
		bigComponentDict.put("3h", new ComponentEntry("holdem_heart_large", "n3redbig"));
		bigComponentDict.put("4h", new ComponentEntry("holdem_heart_large", "n4redbig"));
		bigComponentDict.put("5h", new ComponentEntry("holdem_heart_large", "n5redbig"));
		bigComponentDict.put("6h", new ComponentEntry("holdem_heart_large", "n6redbig"));
		bigComponentDict.put("7h", new ComponentEntry("holdem_heart_large", "n7redbig"));
		bigComponentDict.put("8h", new ComponentEntry("holdem_heart_large", "n8redbig"));
		bigComponentDict.put("9h", new ComponentEntry("holdem_heart_large", "n9redbig"));
		bigComponentDict.put("Th", new ComponentEntry("holdem_heart_large", "tredbig"));
		bigComponentDict.put("Jh", new ComponentEntry("holdem_jack_hearts_large", null));
		bigComponentDict.put("Qh", new ComponentEntry("holdem_queen_hearts_large", null));
		bigComponentDict.put("Kh", new ComponentEntry("holdem_king_hearts_large", null));
		bigComponentDict.put("Ah", new ComponentEntry("holdem_ace_hearts_large", null));

		// Diamonds reuse the red numerals of hearts; only the suit image differs.
		bigComponentDict.put("2d", new ComponentEntry("holdem_diamond_large", "n2redbig"));
		bigComponentDict.put("3d", new ComponentEntry("holdem_diamond_large", "n3redbig"));
		bigComponentDict.put("4d", new ComponentEntry("holdem_diamond_large", "n4redbig"));
		bigComponentDict.put("5d", new ComponentEntry("holdem_diamond_large", "n5redbig"));
		bigComponentDict.put("6d", new ComponentEntry("holdem_diamond_large", "n6redbig"));
		bigComponentDict.put("7d", new ComponentEntry("holdem_diamond_large", "n7redbig"));
		bigComponentDict.put("8d", new ComponentEntry("holdem_diamond_large", "n8redbig"));
		bigComponentDict.put("9d", new ComponentEntry("holdem_diamond_large", "n9redbig"));
		bigComponentDict.put("Td", new ComponentEntry("holdem_diamond_large", "tredbig"));
		bigComponentDict.put("Jd", new ComponentEntry("holdem_jack_diamonds_large", null));
		bigComponentDict.put("Qd", new ComponentEntry("holdem_queen_diamonds_large", null));
		bigComponentDict.put("Kd", new ComponentEntry("holdem_king_diamonds_large", null));
		bigComponentDict.put("Ad", new ComponentEntry("holdem_ace_diamonds_large", null));

		// Clubs, and spades below, use the black numerals instead of the red ones.
		bigComponentDict.put("2c", new ComponentEntry("holdem_club_large", "n2blackbig"));
		bigComponentDict.put("3c", new ComponentEntry("holdem_club_large", "n3blackbig"));
		bigComponentDict.put("4c", new ComponentEntry("holdem_club_large", "n4blackbig"));
		bigComponentDict.put("5c", new ComponentEntry("holdem_club_large", "n5blackbig"));
		bigComponentDict.put("6c", new ComponentEntry("holdem_club_large", "n6blackbig"));
		bigComponentDict.put("7c", new ComponentEntry("holdem_club_large", "n7blackbig"));
		bigComponentDict.put("8c", new ComponentEntry("holdem_club_large", "n8blackbig"));
		bigComponentDict.put("9c", new ComponentEntry("holdem_club_large", "n9blackbig"));
		bigComponentDict.put("Tc", new ComponentEntry("holdem_club_large", "tblackbig"));
		bigComponentDict.put("Jc", new ComponentEntry("holdem_jack_clubs_large", null));
		bigComponentDict.put("Qc", new ComponentEntry("holdem_queen_clubs_large", null));
		bigComponentDict.put("Kc", new ComponentEntry("holdem_king_clubs_large", null));
		bigComponentDict.put("Ac", new ComponentEntry("holdem_ace_clubs_large", null));

		bigComponentDict.put("2s", new ComponentEntry("holdem_spade_large", "n2blackbig"));
		bigComponentDict.put("3s", new ComponentEntry("holdem_spade_large", "n3blackbig"));
		bigComponentDict.put("4s", new ComponentEntry("holdem_spade_large", "n4blackbig"));
		bigComponentDict.put("5s", new ComponentEntry("holdem_spade_large", "n5blackbig"));
		bigComponentDict.put("6s", new ComponentEntry("holdem_spade_large", "n6blackbig"));
		bigComponentDict.put("7s", new ComponentEntry("holdem_spade_large", "n7blackbig"));
		bigComponentDict.put("8s", new ComponentEntry("holdem_spade_large", "n8blackbig"));
		bigComponentDict.put("9s", new ComponentEntry("holdem_spade_large", "n9blackbig"));
		bigComponentDict.put("Ts", new ComponentEntry("holdem_spade_large", "tblackbig"));
		bigComponentDict.put("Js", new ComponentEntry("holdem_jack_spades_large", null));
		bigComponentDict.put("Qs", new ComponentEntry("holdem_queen_spades_large", null));
		bigComponentDict.put("Ks", new ComponentEntry("holdem_king_spades_large", null));
		bigComponentDict.put("As", new ComponentEntry("holdem_ace_spades_large", null));
	}
	
	public HoldemBigCardViewController(ViewGroup rootVg, ITexasHoldemDelegate delegate) {
		super(rootVg, delegate);
		// Assigned after super returns, so while the base constructor runs, this field still holds
		// whatever the base class set.
		componentDict = bigComponentDict;
	};
	
	/**
	 * Inflates and scales the holdemcardbig layout and takes its child tagged View_Flipper as the
	 * controller's root. It then replaces the placeholder with that root in the view hierarchy.
	 */
	public static HoldemBigCardViewController replacePlaceholderWithNewController(View placeholder, ITexasHoldemDelegate delegate) {
		ViewGroup rootVg = (ViewGroup) delegate.inflateAndScaleLayout("holdemcardbig").findViewWithTag("View_Flipper");
		HoldemBigCardViewController controller = new HoldemBigCardViewController(rootVg, delegate);
		BTUILib.replaceView(placeholder, controller.getRootView());
		return controller;
	}
	
	/**
	 * Same as the overload above, but inflates the layout given by resource id, so a caller can
	 * pick another big-card layout as long as it has a View_Flipper view.
	 */
	public static HoldemBigCardViewController replacePlaceholderWithNewController(View placeholder, int resId, ITexasHoldemDelegate delegate) {
		ViewGroup rootView = (ViewGroup) delegate.inflateAndScaleLayout(resId).findViewWithTag("View_Flipper");
		HoldemBigCardViewController controller = new HoldemBigCardViewController(rootView, delegate);
		BTUILib.replaceView(placeholder, controller.getRootView());
		return controller;
	}
}
