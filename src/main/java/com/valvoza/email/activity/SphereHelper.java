/*
 * Opens a fixed landing page inside the app's fragment web view, via UiUtilities, for the given
 * context.
 */
package com.valvoza.email.activity;

import android.content.Context;

public class SphereHelper {

    private static final String SPHERE_LOGO_LANDING_URL = "http://landing.example/stories/";

    public static void openSphereLandingPage(Context context){
        UiUtilities.openExternalLinkInFragmentWebView(context, SPHERE_LOGO_LANDING_URL);
    }

}
