/*
 * Runnable that swaps which of two views is visible and animates the newly shown one with a
 * decelerating 500 ms Flip3dAnimation. When mIsFirstView is set, image1 is hidden and image2
 * shown; otherwise the reverse happens.
 */
package com.cymedex.android.mobileplaymaker;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * This animation routine flips between two views with a 3D flip animation.
 */
public final class SwapViews implements Runnable {
    private boolean mIsFirstView;
    View image1;
    View image2;

    public SwapViews(boolean isFirstView, View view1, View view2) {
        mIsFirstView = isFirstView;
        image1 = view1;
        image2 = view2;
    }

    public void run() {
        // The centre is taken from image1 in both branches, including when image2 is the view
        // being animated.
        final float centerX = image1.getWidth() / 2.0f;
        final float centerY = image1.getHeight() / 2.0f;
        Flip3dAnimation rotation;

        if (mIsFirstView) {
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.VISIBLE);
            image2.requestFocus();

            // Uses -90 in the first-view case and 90 otherwise, each paired with 0, so the two
            // directions mirror each other.
            rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
        } else {
            image2.setVisibility(View.GONE);
            image1.setVisibility(View.VISIBLE);
            image1.requestFocus();

            rotation = new Flip3dAnimation(90, 0, centerX, centerY);
        }

        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());

        if (mIsFirstView)
            image2.startAnimation(rotation);
        else
            image1.startAnimation(rotation);
    }
}
