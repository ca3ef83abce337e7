// Stand-in for Google Play services' sign-in UserRecoverableAuthException.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }

    /** The screen where the user can fix the problem; there is none here. */
    public Intent getIntent() {
        return null;
    }
}
