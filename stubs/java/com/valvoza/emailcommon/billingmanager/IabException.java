// Stand-in for the Google Play in-app billing helper's IabException.
package com.valvoza.emailcommon.billingmanager;

/**
 * Thrown by billing calls that fail; carries the IabResult.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
