// Stand-in for the AnimationFactory card-flip helper, written from this app's calls; not the library's code.
package com.tekle.oss.android.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/** Flips a ViewAnimator to its next child (e.g. a card's back to its front). */
public final class AnimationFactory {

    /** Axis of the flip: LEFT_RIGHT and RIGHT_LEFT squeeze horizontally, TOP_BOTTOM vertically. */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT,
        TOP_BOTTOM
    }

    private AnimationFactory() {
    }

    /**
     * Shows the next child at once (getCurrentView() changes on return) and animates the change:
     * after {@code startDelay} ms the old child is squeezed to zero width (or height) in half of
     * {@code duration} ms, then the new child grows back from zero in the other half.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction,
            int startDelay, long duration) {
        long half = Math.max(0L, duration / 2);
        long delay = Math.max(0, startDelay);
        boolean horizontal = direction != FlipDirection.TOP_BOTTOM;

        Animation out = horizontal
                ? new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                : new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(half);
        out.setStartOffset(delay);
        out.setInterpolator(new AccelerateInterpolator());

        Animation in = horizontal
                ? new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                : new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(half);
        in.setStartOffset(delay + half);
        in.setInterpolator(new DecelerateInterpolator());
        in.setFillBefore(true);

        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }
}
