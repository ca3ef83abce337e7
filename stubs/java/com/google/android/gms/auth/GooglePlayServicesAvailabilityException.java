// Stand-in for Google Play services' sign-in GooglePlayServicesAvailabilityException: thrown when
// Play services are missing, as they always are here.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
