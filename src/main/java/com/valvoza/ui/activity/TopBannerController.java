package com.valvoza.ui.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class TopBannerController {
    /**
     * ObjectAnimator resolves this name by reflection to the public setBannerYAnim(int). Renaming
     * that method stops the slide.
     */
    private static final String PROP_SET_BANNER_Y = "bannerYAnim";
    private static final int ANIMATION_DURATION = 250; // Milliseconds.
    private static final TimeInterpolator INTERPOLATOR =
        new DecelerateInterpolator(1.5f /* factor */);


    private final View mBannerView;
    private final int mBannerHeight;
    /**
     * Last animation that ran. If a subsequent request is made to animate, this animation is stopped
     * and a new one created/started.
     */
    private Animator mLastAnimator;

    private boolean mShown;

    /**
     * bannerView must have MarginLayoutParams, or the casts below throw ClassCastException.
     */
    public TopBannerController(Context context, View bannerView, int bannerHeight) {
        mBannerView = bannerView;
        mBannerHeight = bannerHeight;

        // Hide the banner initially.
        setBannerYAnim(-mBannerHeight);
    }

    private int getBannerY() {
        // The animation starts from the current margin, so reversing mid-slide continues from
        // where the banner is.
        return ((ViewGroup.MarginLayoutParams) mBannerView.getLayoutParams()).topMargin;
    }

    public void setBannerYAnim(int y) {
        ((ViewGroup.MarginLayoutParams) mBannerView.getLayoutParams()).topMargin = y;
        mBannerView.requestLayout();
    }

    /**
     * Show the banner in the default locations
     */
    public boolean show() {
        // Returns false when the banner is already shown, and true when a slide was started.
        if (mShown) {
                // Already being shown, nothing to do.
                return false;
        }
        mShown = true;
        slideBanner(0);
        return true;
    }

    /**
     * Dismiss the banner
     */
    public void dismiss() {
        if (!mShown) {
            // Nothing to dismiss;
            return;
        }
        mShown = false;
        // A margin of minus the height moves the banner fully above its parent's top edge.
        slideBanner(-mBannerHeight);
    }
    
    private void slideBanner(int toY) {
        // The earlier animation is cancelled so that two animators never write the margin at the
        // same time.
        if (mLastAnimator != null) {
            mLastAnimator.cancel();
        }
        PropertyValuesHolder[] values = new PropertyValuesHolder[] {
                PropertyValuesHolder.ofInt(PROP_SET_BANNER_Y, getBannerY(), toY)
        };
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, values).setDuration(
                ANIMATION_DURATION);
        animator.setInterpolator(INTERPOLATOR);
        mLastAnimator = animator;
        animator.start();
    }
}
