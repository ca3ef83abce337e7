// Stand-in for Google Analytics' Tracker: keeps the screen name, sends nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
    }
}
