/*
 * Process-wide holder of a single ToastCustomView, so at most one managed toast is on screen:
 * getToast hides the current one if it is displayed, then loads the new view and duration into
 * that same instance.
 */
package com.valvoza.ui.activity;

import android.view.View;

public class ToastManager {
    private static ToastManager sInstance = null;
    private ToastCustomView mToast = new ToastCustomView();

    private ToastManager() {
    }

    /**
     * Created lazily and synchronized on the class, so concurrent first calls share one instance.
     */
    public synchronized static ToastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ToastManager();
        }
        return sInstance;
    }

    public ToastCustomView getToast(View toastView, int duration) {
        if (mToast != null) {
            hide(mToast);
        }
        mToast.setDuration(duration);
        mToast.setView(toastView);
        return mToast;
    }

    public void hide(ToastCustomView toast) {
        if (toast.isDisplayed()) {
            toast.hide();
        }
    }

    public void hideAll() {
        if (mToast != null) {
            hide(mToast);
        }
    }
}
