// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base). There are no Play
// services here: a token request fails unless a test has set the token of that account.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleAuthUtil {

    private static final Map<String, String> sTokens = new HashMap<String, String>();

    /** For tests only: the token that requests for the account get (null takes it away). */
    public static synchronized void setTokenForTest(String accountName, String token) {
        if (token == null) {
            sTokens.remove(accountName);
        } else {
            sTokens.put(accountName, token);
        }
    }

    /** Nothing is cached here, so there is nothing to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }

    public static synchronized String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras)
            throws UserRecoverableAuthException, IOException, GoogleAuthException {
        String token = sTokens.get(accountName);
        if (token == null) {
            throw new GoogleAuthException("Google Play services not available");
        }
        return token;
    }
}
