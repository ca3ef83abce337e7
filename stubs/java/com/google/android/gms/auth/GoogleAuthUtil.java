// Stand-in for Google Play services' GoogleAuthUtil. There are no Play services here, so no token
// can be had or cleared.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil {

    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        throw new GooglePlayServicesAvailabilityException("Google Play services not available");
    }

    public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras)
            throws UserRecoverableAuthException, IOException, GoogleAuthException {
        throw new GooglePlayServicesAvailabilityException("Google Play services not available");
    }
}
