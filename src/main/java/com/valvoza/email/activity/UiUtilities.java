package com.valvoza.email.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;

/**
 * View helpers for the e-mail screens.
 */
public class UiUtilities {
    /** The link the inbox host opens in its web view fragment. */
    public static final String EXTRA_WEB_VIEW_URL = "com.valvoza.email.activity.WEB_VIEW_URL";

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

    /**
     * @return the view with the given id in the activity, cast to the caller's type
     * @throws IllegalArgumentException when the activity holds no such view
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int viewId) {
        final View view = parent.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View doesn't exist: " + viewId);
        }
        return (T) view;
    }

    /**
     * @return the view with the given id inside the parent, or null
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewOrNull(View parent, int viewId) {
        return (T) parent.findViewById(viewId);
    }

    public static void setVisibilitySafe(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /**
     * A size in bytes as the user reads it ("2.5 MB").
     */
    public static String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * @return the width of the screen in pixels
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The inbox has one layout, with the list and the conversation one at a time.
     */
    public static boolean useTwoPane(Context context) {
        return false;
    }

    /**
     * Runs at once on the UI thread, else posts to it.
     */
    public static void runOnUiThreadIfNeeded(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * @return the activity the context is or wraps, or null
     */
    public static Activity fetchActivityFromBaseContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Opens the link in the inbox's web view fragment.
     */
    public static void openExternalLinkInFragmentWebView(Context context, String url) {
        final Intent intent = new Intent();
        // By name, so that this class builds apart from the inbox host.
        intent.setClassName(context, "com.valvoza.email.activity.EmailActivity");
        intent.putExtra(EXTRA_WEB_VIEW_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Tells the fragment's activity, when it is a {@link FragmentInstallable}, that the fragment
     * is in place.
     */
    public static void installFragment(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable) activity).onInstallFragment(fragment);
        }
    }

    public static void uninstallFragment(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable) activity).onUninstallFragment(fragment);
        }
    }
}
