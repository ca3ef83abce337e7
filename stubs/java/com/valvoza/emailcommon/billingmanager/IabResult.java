// Stand-in for the Google Play in-app billing helper's IabResult (the sample-style helper the
// billing code uses, which no Maven package serves).
package com.valvoza.emailcommon.billingmanager;

/**
 * Result of a billing call: a Play billing response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isAllreadyOwned() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
    }

    public boolean isBillingUnavailable() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    public String toString() {
        return "IabResult: " + mMessage;
    }
}
