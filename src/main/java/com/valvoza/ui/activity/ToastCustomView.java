/*
 * Shows a custom view as a toast-like popup near the bottom of the screen and hides it after a set
 * time. setView must come before show: it wraps the view in a PopupWindow sized from the screen
 * width. hide releases both the view and the window, so each later show needs a fresh setView. A
 * Handler bound to the constructing thread's looper runs the delayed hide, and mIsDisplayed keeps
 * a second hide from tearing down twice.
 */
package com.valvoza.ui.activity;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.valvoza.ui.R;
import com.valvoza.ui.activity.callbacks.OnHideListner;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class ToastCustomView implements OnHideListner{
    private static final Logger LOG = Logger.getLogger(ToastCustomView.class);
    private View mToastCustomView;
    /**
     * Milliseconds until the auto-hide; stays SHORT_DURATION unless setDuration changes it.
     */
    private int mToastDuration = SHORT_DURATION;
    private Handler mHideHandler = new Handler();
    private boolean mIsDisplayed = false;
    PopupWindow mWindow;
    private float mDensity;
    private static final int HIDE_DELAY_DURATION = 500;

    // short toast duration in milliseconds
    public static final int SHORT_DURATION = 2 * 1000;
    // long toast duration in milliseconds
    public static final int LONG_DURATION = 5 * 1000;

    private Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            ToastCustomView.this.hide();

        }
    };

    ToastCustomView()
    {
    };
    
    public void setDuration(int duration) {
        mToastDuration = duration;
    }
    public void setView(View toastView) {
        mToastCustomView = toastView;
        mWindow = new PopupWindow(mToastCustomView);
        mWindow.setAnimationStyle(R.style.fade_animation);
        mDensity = mToastCustomView.getResources().getDisplayMetrics().density;
        // Screen width in dp picks the popup width bucket: for example 1080 px at density 3.0 is
        // 360 dp, which falls under 500 and gives 330 dp, or 990 px.
        int xdensity = (int) (mToastCustomView.getContext().getResources().getDisplayMetrics().widthPixels / mDensity);
        if (xdensity < 300)
            mWindow.setWidth((int) (280 * mDensity));
        else if (xdensity < 350)
            mWindow.setWidth((int) (300 * mDensity));
        else if (xdensity < 500)
            mWindow.setWidth((int) (330 * mDensity));
        else
            mWindow.setWidth((int) (450 * mDensity));

        // Height is a fixed 56 dp, scaled to pixels with the same density.
        mWindow.setHeight((int) (56 * mDensity));
    }
    
    public void show() {
        if (mToastCustomView == null) {
            LogMF.warn(LOG, "show() - can not show toast since view not set!", null);
            return;
        }
        // Duration is logged in whole seconds, so 5000 ms shows as 5.
        LogMF.info(LOG, "show() - show the custom toast! for duration of :{0} sec", mToastDuration / 1000);
        mIsDisplayed = true;
        // Dropping any pending hide first makes a repeated show restart the timer instead of
        // hiding early.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, mToastDuration);
        mToastCustomView.setVisibility(View.VISIBLE);
        // Centered horizontally and raised 15 dp from the bottom edge, with the custom view passed
        // as the anchor.
        mWindow.showAtLocation(mToastCustomView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (mDensity * 15));
    }
    
    public void hide() {
        try {

            if (mIsDisplayed == false) {
                LogMF.info(LOG, "hide() -the toast nort displayed so not need to hide it !", null);
                return;
            }
            
            if (mToastCustomView == null) {
                LogMF.warn(LOG, "hide() - can not hide toast since view not set!", null);
                return;
            }
            LogMF.info(LOG, "hide() -the toast will be hide  !", null);
            mIsDisplayed = false;
            mHideHandler.removeCallbacks(mHideRunnable);
            mToastCustomView.setVisibility(View.GONE);
            mToastCustomView.setAlpha(0);
            // Clearing the view and window means this instance cannot show again until setView
            // supplies a new view.
            mToastCustomView = null;
            mWindow.dismiss();
            mWindow = null;
        } catch (Exception e) {
            // Exceptions during teardown are logged and not rethrown to the caller.
            LOG.error("hide() - hide error ", e);
        }
    }

    @Override
    public void onHide() {
        hide();
    }
    
    public boolean isDisplayed(){
        return mIsDisplayed;
    }
}
