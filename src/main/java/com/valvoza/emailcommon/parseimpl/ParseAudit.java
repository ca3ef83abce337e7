/*
 * Records one purchase state change as a Parse "Audit" object: ids, states, coupon expiry and the
 * device's current time, plus order details only when purchase data is given. It saves
 * synchronously and, on failure, queues the object with saveEventually and returns false, so false
 * means not stored yet rather than dropped.
 */
package com.valvoza.emailcommon.parseimpl;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.valvoza.emailcommon.billingmanager.Purchase;

import java.util.Date;

public class ParseAudit {
    public static boolean reportAuditToParse(Context context, String mailwiseID,
                                             String itemIdentfier, String newState, String previousState, Date couponExpiration, Purchase purchaseData) {
        // Parse must be initialised and logged in before the save below.
        ParseHelper.initParseAndLoginIfNeeded(context);
        ParseObject purchaseAudit = new ParseObject("Audit");
        ParseHelper.safePut(purchaseAudit,"mailwiseID",mailwiseID);
        ParseHelper.safePut(purchaseAudit,"itemIdentfier",itemIdentfier);
        ParseHelper.safePut(purchaseAudit,"state",newState);
        ParseHelper.safePut(purchaseAudit,"previousState",previousState);
        ParseHelper.safePut(purchaseAudit,"couponExpiration",couponExpiration);
        // Device clock time, which may differ from the server's creation time.
        ParseHelper.safePut(purchaseAudit,"currentTimeByDevice",new Date(System.currentTimeMillis()));

        if(purchaseData != null){
            ParseHelper.safePut(purchaseAudit,"orderID",purchaseData.getOrderId());
            ParseHelper.safePut(purchaseAudit,"purchaseTime",purchaseData.getPurchaseTime());
            ParseHelper.safePut(purchaseAudit,"token",purchaseData.getToken());
            ParseHelper.safePut(purchaseAudit,"payload",purchaseData.getDeveloperPayload());
            ParseHelper.safePut(purchaseAudit,"signature",purchaseData.getSignature());

        }

        try {
            purchaseAudit.save();
            return true;
        } catch (ParseException e) {
            // Hands the object to Parse's offline queue for a later retry.
            purchaseAudit.saveEventually();
            return false;
        }
    }
}
