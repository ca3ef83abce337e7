/*
 * Tracks the last known billing state of each product purchase and coupon feature in one private
 * SharedPreferences file, and sends an audit record through ParseAudit whenever a state or a
 * coupon's content changes. Products are stored under "ProductId-" plus the SKU, with the value
 * "PurchaseState-" plus the purchase state. Coupons are stored under "CouponFeatureID-" plus the
 * feature id, their content under "content_data_" plus that key, and the owned feature set under
 * "OwnedFeatures". The public report methods build these keys and go through reportState, which
 * writes only on change. The clear methods remove entries that are no longer enabled, and the
 * cached getters read the same keys back.
 */
package com.valvoza.emailcommon.billingmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.parseimpl.ParseAudit;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuditAndStateTracker {

    /**
     * Name of the preferences file that holds every key below; getCachedAuditState opens it
     * directly, without the singleton.
     */
    private static final String BM_ITEMS_STATE_MAP = "bm_items_state_map";
    /**
     * Value stored for a product whose getPurchaseState() is 0; the cleanup and
     * isCachedProductStatePurchased treat only this value as owned.
     */
    private final static String OWNED_PURCHASE_STATE_STRING = "PurchaseState-0";
    private static final String PRODUCT_ID_PREFIX_STRING = "ProductId-";
    private static final String PURCHASE_STATE_PREFIX_STRING = "PurchaseState-";
    private static final String COUPON_FEATURE_ID_ITEM_PREFIX = "CouponFeatureID-";
    private static final String COUOPON_CONTENT_DATA_PREFIX = "content_data_";
    private static final String OWNED_FEATURES = "OwnedFeatures";

    private static volatile AuditAndStateTracker s_auditAndStateTracker;
    private SharedPreferences mStateSharedPreference;
    private Context mContext;

    /**
     * Lazily creates one instance under the class lock; only the context passed on the first call
     * is kept, and later contexts are ignored.
     */
    public static synchronized AuditAndStateTracker getInstance(Context conetxt){
        if(s_auditAndStateTracker==null)  {
            s_auditAndStateTracker = new AuditAndStateTracker(conetxt);
        }
        return s_auditAndStateTracker;
    }

    private AuditAndStateTracker(Context context)    {
        mStateSharedPreference = context.getSharedPreferences(BM_ITEMS_STATE_MAP, Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * Filters changes. A non-null newState is audited and written when it differs from the stored
     * state or when the content differs from the stored content; a null newState deletes the item
     * only if a state was stored. For example, stored "COUPON_ENABLED" with content "" and a call
     * with "COUPON_ENABLED" and "x" still goes through because the content changed, while an
     * identical repeat call does nothing. A null internalItemID is ignored.
     */
    private void reportState(String mailwiseID,
                                       String internalItemID,
                                       String newState,
                                       Purchase purchaseData,
                                       Date couponExpiration,
                                       String couponContentData,
                                       boolean reportToAudit)       {
        // Normalized to "" so the equals comparison below matches the "" default returned for
        // items with no stored content.
        if (couponContentData == null) {
            couponContentData = "";
        }
        if (internalItemID != null)    {
            String previousState = mStateSharedPreference.getString(internalItemID, null);
            // Never null, since getCouponContentByInternalID defaults to "".
            String previousContentState = getCouponContentByInternalID(internalItemID);
            if (null != newState){
                if(!newState.equals(previousState) || !previousContentState.equals(couponContentData)) {
                    reportAuditAndUpdateState(mailwiseID, internalItemID, newState, previousState, purchaseData, couponExpiration, couponContentData, reportToAudit);
                }
            }   else if (null != previousState)   {
                reportAuditAndUpdateState(mailwiseID, internalItemID, newState, previousState, purchaseData, couponExpiration, couponContentData, reportToAudit);
            }
        }
    }

    /**
     * Purchases always pass "" as content, so only a change of purchase state triggers an audit
     * and a write; the Purchase itself goes along for the audit record.
     */
    public void reportPurchaseState(String mMailwiseID, Purchase purchaseData)     {
        reportState(mMailwiseID,
                    PRODUCT_ID_PREFIX_STRING + purchaseData.getSku(),
                    PURCHASE_STATE_PREFIX_STRING + purchaseData.getPurchaseState(),
                    purchaseData,
                    null,
                    "",
                    true);
    }

    /**
     * Sends the audit before touching the preferences, so it receives the previous state still on
     * disk. A null newState removes both the state key and its content key; otherwise the state is
     * stored and the content key is either stored or removed.
     */
    private void reportAuditAndUpdateState(String mailwiseID,
                               String internalItemID,
                               String newState,
                               String previousState,
                               Purchase purchaseData,
                               Date couponExpiration,
                               String couponContentData,
                               boolean reportToAudit)   {
        reportStateChangeInAudit(mailwiseID, internalItemID, previousState, newState, purchaseData, couponExpiration);
        if(newState!=null)  {
            mStateSharedPreference.edit().putString(internalItemID, newState).apply();
            // Empty content is removed rather than stored, which keeps absent and "" equivalent
            // for the comparison in reportState.
            if (couponContentData != null && !couponContentData.isEmpty()) {
                mStateSharedPreference.edit().putString(getCouponContentIdByInternalItemId(internalItemID), couponContentData).apply();
            }
            else{
                mStateSharedPreference.edit().remove(getCouponContentIdByInternalItemId(internalItemID)).apply();
            }
        }
        else    {
            mStateSharedPreference.edit().remove(getCouponContentIdByInternalItemId(internalItemID)).apply();
            mStateSharedPreference.edit().remove(internalItemID).apply();

        }
    }

    private String getCouponContentIdByInternalItemId(String internalItemID) {
        return COUOPON_CONTENT_DATA_PREFIX + internalItemID;
    }

    public String getCouponContentByFeature(String couponFeatureID) {
        if (couponFeatureID == null) {
            return null;
        }
        return getCouponContentByInternalID(getCouponInternalItemID(couponFeatureID));
    }

    private String getCouponContentByInternalID(String couponInternalItemID) {
        return mStateSharedPreference.getString(getCouponContentIdByInternalItemId(couponInternalItemID), "");
    }

    private boolean reportStateChangeInAudit(String mailwiseID,
                                             String internalItemID,
                                             String previousState,
                                             String newState,
                                             Purchase purchaseData,
                                             Date couponExpiration)    {
        boolean wasReported = false;
        wasReported = ParseAudit.reportAuditToParse(mContext,
                                                    mailwiseID,
                                                    internalItemID,
                                                    newState,
                                                    previousState,
                                                    couponExpiration,
                                                    purchaseData);
        return wasReported;
    }

    public void reportPurchasesState(String mMailwiseID, List<Purchase> allPurchases) {
        if(allPurchases != null)   {
            for (Purchase purchase: allPurchases)   {
                reportPurchaseState(mMailwiseID, purchase);
            }
        }
    }

    /**
     * Coupons carry no Purchase. A null stateValue removes the coupon's state and content if a
     * state is present, which is how clearOldCouponItemsFromLocalStateList drops them.
     */
    public void reportCouponState(String mailwiseID,  String couponFeatureID, String stateValue, Date expirtion, String couponContentData, boolean reportToAudit) {
        reportState(mailwiseID,
                getCouponInternalItemID(couponFeatureID),
                stateValue,
                null,
                expirtion,
                couponContentData,
                reportToAudit);
    }

    private String getCouponInternalItemID(String couponFeatureID) {
        return COUPON_FEATURE_ID_ITEM_PREFIX + couponFeatureID;
    }

    public String getLastCouponState(String featureID)  {
        String internalItemID = getCouponInternalItemID(featureID);
        return getCachedState(internalItemID);
    }

    private String getCachedState(String internalItemID) {
        return mStateSharedPreference.getString(internalItemID, null);
    }


    /**
     * Scans every stored entry whose value is the owned purchase state and strips the "ProductId-"
     * prefix to get the SKU. When the BillingManager reports that product as explicitly disabled
     * (false, not null), it removes the entry through reportAuditAndUpdateState with owned as the
     * previous state, which produces an audit. A product it returns null for is kept.
     */
    public void clearOldProductItemsFromLocalStateList(String mailwiseID, BillingManager bm)    {
        Map<String, String> ItemsLocalStateList = (Map<String, String>) mStateSharedPreference.getAll();
        for(Map.Entry<String, ?> entry : ItemsLocalStateList.entrySet())    {
            if(entry.getValue().equals(OWNED_PURCHASE_STATE_STRING))    {
                int productPrefixLength = PRODUCT_ID_PREFIX_STRING.length();
                String productID = entry.getKey().substring(productPrefixLength);
                Boolean productIdEnabled = bm.isProductIdEnabled(productID);
                if((productIdEnabled != null) && (!productIdEnabled.booleanValue()))  {
                    reportAuditAndUpdateState(mailwiseID, entry.getKey(), null , OWNED_PURCHASE_STATE_STRING, null, null, "" , true);
                }
            }
        }
    }

    /**
     * Removes each coupon stored as "COUPON_ENABLED" whose feature id is not in
     * enabledFeaturesIds, sending it through reportCouponState with a null state so the removal is
     * audited. enabledFeaturesIds is read for each such entry, so it must not be null while any
     * enabled coupon is stored.
     */
    public void clearOldCouponItemsFromLocalStateList(String mailwiseID, List<String> enabledFeaturesIds)    {
        Map<String, String> ItemsLocalStateList = (Map<String, String>) mStateSharedPreference.getAll();
        for(Map.Entry<String, ?> entry : ItemsLocalStateList.entrySet())    {
            if(entry.getValue().equals("COUPON_ENABLED"))    {
                int couponPrefixLength = COUPON_FEATURE_ID_ITEM_PREFIX.length();
                String featureID = entry.getKey().substring(couponPrefixLength);
                if(!enabledFeaturesIds.contains(featureID)) {
                    reportCouponState(mailwiseID, featureID, null, null, "", true);
                }
            }
        }
    }

    /**
     * Rebuilds the active coupon feature ids by taking entries whose value is "COUPON_ENABLED" and
     * stripping the "CouponFeatureID-" prefix; the result is an empty set when none are stored.
     */
    public Set<String> getCachedCouponsActiveFeatures()    {
        Map<String, String> ItemsLocalStateList = (Map<String, String>) mStateSharedPreference.getAll();
        HashSet<String> results = new HashSet<String>();
        for(Map.Entry<String, ?> entry : ItemsLocalStateList.entrySet())    {
            if(entry.getValue().equals("COUPON_ENABLED"))    {
                int couponPrefixLength = COUPON_FEATURE_ID_ITEM_PREFIX.length();
                String featureID = entry.getKey().substring(couponPrefixLength);
                results.add(featureID);
            }
        }
        return results;
    }

    /**
     * Static so it can be used without the singleton. Returns every key in the file, not the
     * values, so product, coupon, content and OwnedFeatures keys are all included.
     */
    public static Set<String> getCachedAuditState(Context context)    {
        Map<String, String> ItemsLocalStateList = (Map<String, String>) context.getSharedPreferences(BM_ITEMS_STATE_MAP, Context.MODE_PRIVATE).getAll();
        HashSet<String> results = new HashSet<String>();
        for(Map.Entry<String, ?> entry : ItemsLocalStateList.entrySet())    {
            String state = entry.getKey();
            results.add(state);
        }
        return results;
    }

    /**
     * Runs the product cleanup off the calling thread on the serial executor; the argument order,
     * mailwiseID then bm, must match the casts in doInBackground.
     */
    public void clearOldProductItemsFromLocalStateAsyncTask(EmailAsyncTask.Tracker mTaskTracker, String mailwiseID, BillingManager bm) {
        final EmailAsyncTask<Object, Void, Void> task =
                new EmailAsyncTask<Object, Void, Void>(mTaskTracker) {
                    @Override
                    protected Void doInBackground(Object... params) {
                        clearOldProductItemsFromLocalStateList((String)params[0], (BillingManager) params[1]);
                        return null;
                    }
                };
        task.executeSerial(mailwiseID, bm);
    }

    /**
     * True only when the stored state for this SKU is the owned value; a missing entry or any
     * other purchase state gives false.
     */
    public boolean isCachedProductStatePurchased(String productID) {
        String lastState = getCachedState(PRODUCT_ID_PREFIX_STRING + productID);
        if(OWNED_PURCHASE_STATE_STRING.equals(lastState))   {
            return true;
        }
        else    {
            return false;
        }
    }

    /**
     * Stores the set, then maps it to a commerce type. "DONATED" wins over "IS_PRO_USER" when both
     * are present; with neither, or with a null set, Pro is downgraded to Free while Privileged
     * and Free are left as they are.
     */
    public void saveOwnedFeaturesState(HashSet<String> ownedFeatures) {
        mStateSharedPreference.edit().putStringSet(OWNED_FEATURES, ownedFeatures).apply();
        if (ownedFeatures != null) {
            if (ownedFeatures.contains("DONATED")) {
                Preferences.getPreferences(mContext).setUserCommerceType(CommerceType.Privileged);
            } else if (ownedFeatures.contains("IS_PRO_USER")) {
                Preferences.getPreferences(mContext).setUserCommerceType(CommerceType.Pro);
            }   else {
                removeProIfNeeded();
            }
        }   else {
            removeProIfNeeded();
        }
    }

    private void removeProIfNeeded() {
        Preferences preferences = Preferences.getPreferences(mContext);
        if (preferences.getUserCommerceType().equals(CommerceType.Pro)) { // In case we have pro but not at the server - it should not be
            preferences.setUserCommerceType(CommerceType.Free);
        }
    }


    /**
     * Reads the set last written by saveOwnedFeaturesState; returns false when nothing was saved.
     */
    public  boolean isFeatureLastSavedStateOwned(String feature) {
        Set<String> ownedFeatures = mStateSharedPreference.getStringSet(OWNED_FEATURES, null);
        if (ownedFeatures != null && ownedFeatures.contains(feature)) {
            return true;
        }
        return false;
    }
}
