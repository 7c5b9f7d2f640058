package com.cymedex.android.mobileplaymaker.ViewControllers;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.tekle.oss.android.animation.AnimationFactory;

import java.util.HashMap;

/**
 * Base class for views that contain a poker card that can be either flipped over or dimmed.
 */
public class HoldemCardBaseViewController {
    
    public enum Side  {TOP,  BOTTOM};
    public enum FlipAxis {X, Y}
    private static final float DIM_ALPHA_AMOUNT = 0.75f;
    private static final long DEFAULT_CARD_ANIM_DURATION = 250L;
    private static final long DEFAULT_DIM_ANIM_DURATION = 1000L;
    
    /**
     * The current child of this flipper decides which side shows, so its child order follows the
     * order of the source container's children.
     */
    protected ViewAnimator root;// the flipper view, top-most
    
    // cards are flipped between the layouts:
    protected ViewGroup front;
    protected View back;

    // 3 different views are rendered in the card area:
    protected ImageView rankImageView;
    protected ImageView frontImageView;// could be either a suit or a face card.
    protected ImageView dimImageView;// view to cover the card when dimmed
    
    // maps a card code to the image names of its components
    protected HashMap<String, ComponentEntry> componentDict;
    
    private String rankAndSuit = "";
    protected ITexasHoldemDelegate delegate;
    protected LayoutTransition layoutTransition;
    
    
    
    /**
     * The constructor takes the suit name first and the rank name second, the reverse of the field
     * order.
     */
    protected static class ComponentEntry {
    	public final String rankImageName;
    	public final String suitImageName;   	
    	public ComponentEntry(String suitName, String rankName) {
    		rankImageName = rankName;
    		suitImageName = suitName;
    	}
    	@Override
    	public String toString() {
    	    return "{ suitName:" + suitImageName + ", rankName:" + rankImageName + "}";
    	}
    }

    /**
     * Moves the children of the given view into a new flipper and labels the subviews in the card view.
     */
    @SuppressLint("NewApi")
	public HoldemCardBaseViewController(ViewGroup viewToRelace, ITexasHoldemDelegate delegate) {
        // The flipper copies the given view's layout params so it can take that view's place at
        // the same size.
        root = new ViewFlipper(viewToRelace.getContext());
        root.setLayoutParams(viewToRelace.getLayoutParams());
        
        // move the children from the original container
        while (viewToRelace.getChildCount() > 0) {
            // Always take child 0: each removal shifts the rest down, so this moves every child
            // and keeps their order.
            View v = viewToRelace.getChildAt(0);
            viewToRelace.removeView(v);
            root.addView(v);
        }
        
        // The layout must hold views tagged "Front" and "Back"; if either is missing,
        // findViewWithTag returns null and the setVisibility calls below throw.
        this.delegate = delegate;
        // the front layout
        front = (ViewGroup)root.findViewWithTag("Front");
        // the back layout
        back = root.findViewWithTag("Back");
        // initial state, front hidden by default:
        front.setVisibility(View.GONE);
        back.setVisibility(View.VISIBLE);
        
        rankImageView = (ImageView)root.findViewWithTag("Rank_Image_View");
        frontImageView = (ImageView)root.findViewWithTag("Suit_Image_View");
        dimImageView = (ImageView)root.findViewWithTag("Dim_Image_View");
        
        // NoClassDefFoundError is caught so the card still works without fades where
        // LayoutTransition is unavailable.
        try {
            // fade the dim view in and out
            layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(DEFAULT_DIM_ANIM_DURATION);
    
            // A null target is fine here; LayoutTransition applies the animator to each child as
            // it changes. The dim cover fades to 0.75 alpha, never fully opaque.
            ObjectAnimator appearingAnimator = ObjectAnimator.ofFloat(null, "alpha", 0f, DIM_ALPHA_AMOUNT);
            appearingAnimator.setDuration(layoutTransition.getDuration(LayoutTransition.APPEARING));
            
            ObjectAnimator disappearingAnimator = ObjectAnimator.ofFloat(null, "alpha", DIM_ALPHA_AMOUNT, 0f);
            disappearingAnimator.setDuration(layoutTransition.getDuration(LayoutTransition.DISAPPEARING));

            layoutTransition.setAnimator(LayoutTransition.APPEARING, appearingAnimator);
            layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnimator);
            
            // Only visibility changes of front's direct children animate with this transition.
            front.setLayoutTransition(layoutTransition);
        } catch (NoClassDefFoundError err) {
            // LayoutTransition not supported here, ignore animation request
        }
    }
    /**
     * Return the outer boundary of the containing view.
     */
    public ViewGroup getRootView() {
        return root;
    }
    
    /** 
     * Set the card value. 
     * Note that no flipping is done here.
     * 
     * @param cardCode A 2-letter code: 2-9 from two to nine, T for ten, J for Jack, etc. 
     */
    @SuppressLint("NewApi")
	public void setRankAndSuit(String cardCode) {
		// The code is stored even when it is null or has no entry; in both cases the images keep
		// their previous content.
		rankAndSuit = cardCode;
		if (rankAndSuit != null) {
			// componentDict is null in this class, so a subclass must assign it before this is
			// called.
			ComponentEntry componentNames = componentDict.get(cardCode);
			if (componentNames != null) {
			    String suitImageName = componentNames.suitImageName;
		        if (suitImageName != null) {
		            Drawable drawable = delegate.getDrawable(suitImageName);
		            frontImageView.setImageDrawable(drawable);
		        }
			    
		        String rankImageName = componentNames.rankImageName;
		        if (rankImageName != null) { 
		            // change the rank without layout animation
		            try {
		                // Zero duration makes the rank image appear without the fade. It stays
		                // zero until setDim sets a duration again.
		                layoutTransition.setDuration(0L);
		            } catch (NoClassDefFoundError err) {
		                // LayoutTransition not supported here, ignore animation request
		            }
                    rankImageView.setImageDrawable(delegate.getDrawable(rankImageName));
                    rankImageView.setVisibility(View.VISIBLE);
                    
		        } else {
		            try {
		                layoutTransition.setDuration(0L);
		            } catch (NoClassDefFoundError err) {
		                // LayoutTransition not supported here, ignore animation request
		            }
                    // Face cards and aces map to one full-card image in the suit slot, so the rank
                    // view is hidden.
                    rankImageView.setVisibility(View.GONE);// no separate rank image (e.g. face cards)
                    
		        }    
			}
		}
	}
    
    /**
     * Get the card value.
     */
	public String getRankAndSuit()
	{
		return rankAndSuit;
	}
	
	
	public int getVisibility () {
	    return getRootView().getVisibility();
	}

	public void setVisibility(int visibility) {
	    getRootView().setVisibility(visibility);
	}
	
    @SuppressLint("NewApi")
	public void slideInFrom(Side side, long durationInMs, long startDelay) {
        View v = getRootView();
        try {
            // Start offset: from TOP, with top 100 and height 200, the view starts at -300, just
            // above the parent's top edge; from BOTTOM it is pushed down by its bottom. It then
            // eases to 0.
            v.setTranslationY(side == Side.TOP? -v.getTop() - v.getHeight() : v.getBottom());
            v.animate()
            .setDuration(durationInMs)
            .setStartDelay(startDelay)
            .setInterpolator(new DecelerateInterpolator())
            .translationY(0f);

        } catch (NoClassDefFoundError error) {
            // animate not supported for this API level
        }
    }
	
	public boolean getShowFront () {
	    return root.getCurrentView() == front;
	}

	public void setShowFront (boolean showFront, FlipAxis axis, int startDelay) {
	    if (showFront) {
	        if (!getShowFront()) {// if currently back
	            // A flip runs only when the side differs, so repeated calls do nothing. The Y axis
	            // uses LEFT_RIGHT to show the front and RIGHT_LEFT to show the back; the X axis
	            // uses TOP_BOTTOM both ways.
	            AnimationFactory.flipTransition(root, axis == FlipAxis.Y? AnimationFactory.FlipDirection.LEFT_RIGHT : AnimationFactory.FlipDirection.TOP_BOTTOM, startDelay, DEFAULT_CARD_ANIM_DURATION);
            }
	    } else {
	        if (getShowFront()) {// if currently front
	            AnimationFactory.flipTransition(root, axis == FlipAxis.Y? AnimationFactory.FlipDirection.RIGHT_LEFT : AnimationFactory.FlipDirection.TOP_BOTTOM, startDelay, DEFAULT_CARD_ANIM_DURATION);
	        }
	    }
	}

    public void setShowFront (boolean showFront, FlipAxis axis) {
        setShowFront(showFront, axis, 0);
    }
	
	/**
	 * Show or hide the front layout, without any animation
	 */
	public void setShowFrontImmediately(boolean showFront) {
		boolean isShowingFront = getShowFront();
		boolean needToFlip;
		if (showFront) {
			needToFlip = !isShowingFront;
		} else {
			needToFlip = isShowingFront;
		}
		if (needToFlip) {
			// this should make it show the next view immediately (without animation)
			root.setInAnimation(null);
			root.setOutAnimation(null);
			// showNext moves to the following child. It toggles sides only when the flipper holds
			// just the two layouts.
			root.showNext();
		}
	}

	/**
	 * Check if the dim image is currently visible
	 */
	public boolean isDim() {
	    // GONE is set at once, so this reports the target state even while the fade-out is
	    // running.
	    return dimImageView.getVisibility() == View.VISIBLE;
	}
	
	public void setDimImmediately(boolean dim) {
	    // Zero duration and zero delay; the delay persists until setDim is called with a new
	    // delay.
	    setDim(dim, 0L, 0);
	}
	
	/**
	 * Turns grey dimming of the card on or off.
	 * @param dim To dim or not to dim.
	 */
	@SuppressLint("NewApi")
	public void setDim(boolean dim) {
        try {
            // Restores the 1000 ms default after setRankAndSuit or setDimImmediately set it to
            // zero. Any start delay set by the other overload stays in place.
            layoutTransition.setDuration(DEFAULT_DIM_ANIM_DURATION);
            dimImageView.setVisibility(dim? View.VISIBLE : View.GONE);
        } catch (NoClassDefFoundError err) {
            // LayoutTransition not supported here, ignore animation request
        }
	}
	
	/**
	 * Turns grey dimming of the card on or off.
	 * @param dim To dim or not to dim.
	 * @param durationInMs Duration for the fade animation
	 * @param startDelay The delay before the fade animation
	 */
	@SuppressLint("NewApi")
	public void setDim(boolean dim, long durationInMs, int startDelay) {
	    try {
	        // Only the delay for this direction changes; the other direction keeps its previous
	        // delay.
	        layoutTransition.setStartDelay(dim? LayoutTransition.APPEARING : LayoutTransition.DISAPPEARING, startDelay);
	        layoutTransition.setDuration(durationInMs);
	        dimImageView.setVisibility(dim? View.VISIBLE : View.GONE);
	    } catch (NoClassDefFoundError err) {
	        // LayoutTransition not supported here, ignore animation request
	    }
	}
}
