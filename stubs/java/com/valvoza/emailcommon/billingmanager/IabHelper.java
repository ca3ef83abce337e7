// Stand-in for the Google Play in-app billing helper (IabHelper), which talks to the Play Store
// billing service. There is no Play Store here: the stand-in answers as an account that bought
// nothing. Setup succeeds, inventories hold no purchase, product details are unavailable and a
// purchase flow ends with BILLING_UNAVAILABLE. Only a test's own call to setOwnedPurchasesForTest
// puts a purchase in the account.
package com.valvoza.emailcommon.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** The account's purchases; empty unless a test sets them. */
    private static final List<Purchase> sOwnedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean mSetupDone = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the purchases the Play account owns from now on (none by default). */
    public static void setOwnedPurchasesForTest(Purchase... purchases) {
        synchronized (sOwnedPurchases) {
            sOwnedPurchases.clear();
            Collections.addAll(sOwnedPurchases, purchases);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up"), null);
            return;
        }
        Inventory inv = new Inventory();
        synchronized (sOwnedPurchases) {
            for (Purchase p : sOwnedPurchases) {
                inv.addPurchase(p);
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    /** Product details are never available here: answers BILLING_UNAVAILABLE. */
    public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** Consumes every owned purchase. */
    public void consumeAllOwnedItems() {
        sOwnedPurchases.clear();
    }

    /** No purchase can be made: answers ITEM_ALREADY_OWNED for an owned product, else BILLING_UNAVAILABLE. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        synchronized (sOwnedPurchases) {
            for (Purchase p : sOwnedPurchases) {
                if (p.getSku().equals(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), p);
                    return;
                }
            }
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    /** No purchase flow waits for an activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        mSetupDone = false;
    }
}
