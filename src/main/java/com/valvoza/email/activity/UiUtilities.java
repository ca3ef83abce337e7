package com.valvoza.email.activity;

import android.view.View;

/**
 * View helpers for the e-mail screens.
 */
public class UiUtilities {
    private UiUtilities() {
    }

    /**
     * @return the view with the given id inside the parent, cast to the caller's type
     * @throws IllegalArgumentException when the parent holds no such view
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId) {
        final View view = parent.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View doesn't exist: " + viewId);
        }
        return (T) view;
    }
}
