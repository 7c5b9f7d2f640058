/*
 * Supplies the small-card version of the card controller. A fixed table maps two-character card
 * codes to image names, and every instance shares it. The constructor installs that table as
 * componentDict so the inherited setRankAndSuit can resolve codes. The static factory methods
 * inflate a card layout through the delegate and pick its child tagged View_Flipper. They build a
 * controller around that child's children, then pass the placeholder and the controller's root to
 * BTUILib.replaceView.
 */
package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.view.View;
import android.view.ViewGroup;

import com.cymedex.uilib.BTUILib;

import java.util.HashMap;

/**
 * ViewController for the individual, small poker card.
 */
public class HoldemSmallCardViewController extends HoldemCardBaseViewController {

    /**
     * Keys are a rank character followed by a lowercase suit letter, for example "Th" or "As". The
     * lookup is case-sensitive, so a code such as "TH" finds no entry and setRankAndSuit leaves
     * the current images unchanged. Every instance points componentDict at this same map, so a
     * change made through one controller is seen by all.
     */
    static HashMap<String, ComponentEntry> smallComponentDict = new HashMap<String, ComponentEntry>();
    static {
    	//Hearts
    	smallComponentDict.put("2h",	new ComponentEntry("holdem_heart_large", "n2redbig"));
    	smallComponentDict.put("3h",	new ComponentEntry("holdem_heart_large", "n3redbig"));
    	smallComponentDict.put("4h",	new ComponentEntry("holdem_heart_large", "n4redbig"));
    	smallComponentDict.put("5h",	new ComponentEntry("holdem_heart_large", "n5redbig"));
    	smallComponentDict.put("6h",	new ComponentEntry("holdem_heart_large", "n6redbig"));
    	smallComponentDict.put("7h",	new ComponentEntry("holdem_heart_large", "n7redbig"));
    	smallComponentDict.put("8h",	new ComponentEntry("holdem_heart_large", "n8redbig"));
    	smallComponentDict.put("9h",	new ComponentEntry("holdem_heart_large", "n9redbig"));
    	// Cards two through ten get a suit image plus a separate rank image. Hearts and diamonds
    	// share one set of rank image names, and clubs and spades share another.
    	smallComponentDict.put("Th",	new ComponentEntry("holdem_heart_large", "tredbig"));
    	// A null rank name makes setRankAndSuit hide rankImageView and show only the single image
    	// in frontImageView. In this table that applies to J, Q, K and also A in every suit.
    	smallComponentDict.put("Jh",	new ComponentEntry("holdem_jack_hearts_large", null));
    	smallComponentDict.put("Qh",	new ComponentEntry("holdem_queen_hearts_large", null));
    	smallComponentDict.put("Kh",	new ComponentEntry("holdem_king_hearts_large", null));
    	smallComponentDict.put("Ah",	new ComponentEntry("holdem_ace_hearts_large", null));
    	
    	//Diamond
    	smallComponentDict.put("2d",	new ComponentEntry("holdem_diamond_large", "n2redbig"));
    	smallComponentDict.put("3d",	new ComponentEntry("holdem_diamond_large", "n3redbig"));
    	smallComponentDict.put("4d",	new ComponentEntry("holdem_diamond_large", "n4redbig"));
    	smallComponentDict.put("5d",	new ComponentEntry("holdem_diamond_large", "n5redbig"));
    	smallComponentDict.put("6d",	new ComponentEntry("holdem_diamond_large", "n6redbig"));
    	smallComponentDict.put("7d",	new ComponentEntry("holdem_diamond_large", "n7redbig"));
    	smallComponentDict.put("8d",	new ComponentEntry("holdem_diamond_large", "n8redbig"));
    	smallComponentDict.put("9d",	new ComponentEntry("holdem_diamond_large", "n9redbig"));
    	smallComponentDict.put("Td",	new ComponentEntry("holdem_diamond_large", "tredbig"));
    	smallComponentDict.put("Jd",	new ComponentEntry("holdem_jack_diamonds_large", null));
    	smallComponentDict.put("Qd",	new ComponentEntry("holdem_queen_diamonds_large", null));
    	smallComponentDict.put("Kd",	new ComponentEntry("holdem_king_diamonds_large", null));
    	smallComponentDict.put("Ad",	new ComponentEntry("holdem_ace_diamonds_large", null));
    	
    	//Clubs
    	smallComponentDict.put("2c",	new ComponentEntry("holdem_club_large", "n2blackbig"));
    	smallComponentDict.put("3c",	new ComponentEntry("holdem_club_large", "n3blackbig"));
    	smallComponentDict.put("4c",	new ComponentEntry("holdem_club_large", "n4blackbig"));
    	smallComponentDict.put("5c",	new ComponentEntry("holdem_club_large", "n5blackbig"));
    	smallComponentDict.put("6c",	new ComponentEntry("holdem_club_large", "n6blackbig"));
    	smallComponentDict.put("7c",	new ComponentEntry("holdem_club_large", "n7blackbig"));
    	smallComponentDict.put("8c",	new ComponentEntry("holdem_club_large", "n8blackbig"));
    	smallComponentDict.put("9c",	new ComponentEntry("holdem_club_large", "n9blackbig"));
    	smallComponentDict.put("Tc",	new ComponentEntry("holdem_club_large", "tblackbig"));
    	smallComponentDict.put("Jc",	new ComponentEntry("holdem_jack_clubs_large", null));
    	smallComponentDict.put("Qc",	new ComponentEntry("holdem_queen_clubs_large", null));
    	smallComponentDict.put("Kc",	new ComponentEntry("holdem_king_clubs_large", null));
    	smallComponentDict.put("Ac",	new ComponentEntry("holdem_ace_clubs_large", null));
    	
    	//spades
    	smallComponentDict.put("2s",	new ComponentEntry("holdem_spade_large", "n2blackbig"));
    	smallComponentDict.put("3s",	new ComponentEntry("holdem_spade_large", "n3blackbig"));
    	smallComponentDict.put("4s",	new ComponentEntry("holdem_spade_large", "n4blackbig"));
    	smallComponentDict.put("5s",	new ComponentEntry("holdem_spade_large", "n5blackbig"));
    	smallComponentDict.put("6s",	new ComponentEntry("holdem_spade_large", "n6blackbig"));
    	smallComponentDict.put("7s",	new ComponentEntry("holdem_spade_large", "n7blackbig"));
    	smallComponentDict.put("8s",	new ComponentEntry("holdem_spade_large", "n8blackbig"));
    	smallComponentDict.put("9s",	new ComponentEntry("holdem_spade_large", "n9blackbig"));
    	smallComponentDict.put("Ts",	new ComponentEntry("holdem_spade_large", "tblackbig"));
    	smallComponentDict.put("Js",	new ComponentEntry("holdem_jack_spades_large", null));
    	smallComponentDict.put("Qs",	new ComponentEntry("holdem_queen_spades_large", null));
    	smallComponentDict.put("Ks",	new ComponentEntry("holdem_king_spades_large", null));
    	smallComponentDict.put("As",	new ComponentEntry("holdem_ace_spades_large", null));
    	
    }
    
    
	public HoldemSmallCardViewController(ViewGroup viewToRelace, ITexasHoldemDelegate delegate) {
	    super(viewToRelace, delegate);
	    // This is assigned after super returns, because the base constructor never reads
	    // componentDict. It must be set before any setRankAndSuit call, since that method looks
	    // every code up in this map.
	    this.componentDict = smallComponentDict;
	}

    /**
     * Helper for initializing view controller from XML placeholder.
     */
    public static HoldemSmallCardViewController replacePlaceholderWithNewController(View viewToReplace, ITexasHoldemDelegate delegate) {
        // The inflated layout must contain a view tagged View_Flipper whose children carry the
        // Front and Back tags, which the base constructor dereferences at once, plus the image
        // tags it looks up. That tagged view is left with no children once the constructor moves
        // them into the new flipper.
        ViewGroup viewFlipper = (ViewGroup) delegate.inflateAndScaleLayout("holdemcardsmall").findViewWithTag("View_Flipper");
        HoldemSmallCardViewController controller = new HoldemSmallCardViewController(viewFlipper, delegate);
        // The root is a new ViewFlipper that copies the View_Flipper view's layout params. This
        // root, not the inflated layout, is what goes to BTUILib.replaceView along with the
        // placeholder.
        BTUILib.replaceView(viewToReplace, controller.getRootView());
        return controller;
    }

    /**
     * Same steps as the overload above, but it inflates the layout given by resource id, so a
     * caller can supply another layout with the same tags.
     */
    public static HoldemSmallCardViewController replacePlaceholderWithNewController(View viewToReplace, int layoutId, ITexasHoldemDelegate delegate) {
        ViewGroup viewFlipper = (ViewGroup) delegate.inflateAndScaleLayout(layoutId).findViewWithTag("View_Flipper");
        HoldemSmallCardViewController controller = new HoldemSmallCardViewController(viewFlipper, delegate);
        BTUILib.replaceView(viewToReplace, controller.getRootView());
        return controller;
    }

	
}
