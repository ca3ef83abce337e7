/*
 * Gates paid features behind a single pro-or-privileged check, runs the in-app purchase flow, and
 * resolves which product option and price strings to show. Each upgrade gate funnels into
 * suggestUpgradeIfNeeded, which returns false without showing anything for pro users and otherwise
 * shows the upgrade dialog for one feature and returns true. The count-based gates first compare
 * the resulting contact total against the free limit and only then consult pro status. The option
 * and price getters share one lookup order: discount coupons where checked, then the CUSTOM_PRO
 * coupon's JSON, then GLOBAL_CUSTOM_PRO's JSON, then a built-in default.
 */
package com.valvoza.email.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.valvoza.email.R;
import com.valvoza.email.RemoteBlockingHelper;
import com.valvoza.email.activity.uniquenotifications.UniqueNotificationsSettingsActivity;
import com.valvoza.email.activity.view.PurchaseErrorMessageDialog;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;
import com.valvoza.email.activity.vip.VipContactPopup;
import com.valvoza.email.activity.vip.VipContactsSettingsActivity;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.BillingManagerDataAccessException;
import com.valvoza.emailcommon.billingmanager.IabResult;
import com.valvoza.emailcommon.billingmanager.Purchase;
import com.valvoza.emailcommon.parseimpl.FeaturesIds;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;

import org.json.JSONObject;

public class ProFeaturesHelper {


    /**
     * Free users may hold this many VIP contacts; the gates compare with <=, so a total of exactly
     * 1 passes freely and 2 or more reaches the pro check.
     */
    private static final int MAX_FREE_VIP_CONTACTS = 1;
    /**
     * Unique-notification contacts share the VIP limit, so changing the VIP constant changes both
     * gates.
     */
    private static final int MAX_FREE_UNIQUE_NOTIFICATION_CONTACTS = MAX_FREE_VIP_CONTACTS;

    public static void startVipContactsSettings(Context context, FragmentManager fragmentManager) {
        VipContactsSettingsActivity.actionStart(context);
    }
    
    /**
     * The dialog is shown with an empty fragment tag.
     */
    private static void startSuggestUpgradeToProPopup(FragmentManager fragmentManager,
            SuggestUpgradeToProDialog.SugegestUpgradePrefixText feature) {
        SuggestUpgradeToProDialog dialog = SuggestUpgradeToProDialog.newInstance(feature);
        dialog.show(fragmentManager, "");
    }
    
    public static void startUniqueNotificationSettings(Context context, FragmentManager fragmentManager) {
        UniqueNotificationsSettingsActivity.actionStart(context);
    }

    public static void startVipContactPopup(Context context, FragmentManager fragmentManager, String senderDisplayName,
            String senderAddress, VipContactPopup.Callback callback) {
        VipContactPopup addContactsDialog = VipContactPopup.newInstanse(senderDisplayName, senderAddress);
        addContactsDialog.setCallback(callback);
        addContactsDialog.show(fragmentManager, "");
    }

    /**
     * Returns false for pro or privileged users and shows nothing; otherwise shows the upgrade
     * dialog for the given feature and returns true, so a true result means the dialog is now on
     * screen.
     */
    public static boolean suggestUpgradeIfNeeded(Context context, FragmentManager fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText sugegestUpgradePrefixText) {
        if (isProOrPrivilegedUser(context)) {
            return false;
        }
        startSuggestUpgradeToProPopup(fragmentManager, sugegestUpgradePrefixText);
        return true;
    }
    
    public static boolean singatureSuggestUpgradeIfNeeded(Context context, FragmentManager fragmentManager) {
        return suggestUpgradeIfNeeded(context, fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText.SIGNATURE);
    }

    public static boolean autoBccSuggestUpgradeIfNeeded(Context context, FragmentManager fragmentManager) {
        return suggestUpgradeIfNeeded(context, fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText.AUTO_BCC);
    }
    
    public static boolean vipSendersSuggestUpgradeIfNeeded(Context context, FragmentManager fragmentManager) {
        return suggestUpgradeIfNeeded(context, fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText.VIP_CONTACTS);
    }

    /**
     * Example: 1 existing plus 0 requested gives 1, which is within the limit, so it returns false
     * without checking pro status; 1 plus 1 gives 2, so it falls through to the pro check and may
     * show the dialog.
     */
    public static boolean addVipSendersSuggestUpgradeIfNeeded(Context context, FragmentManager fragmentManager,
            int currentVipContactListSize, int addRequestLiastSize) {
        int finalVipContactsListSize = currentVipContactListSize + addRequestLiastSize; 
        if (finalVipContactsListSize <= MAX_FREE_VIP_CONTACTS) {
            return false;
        }
        return suggestUpgradeIfNeeded(context, fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText.VIP_CONTACTS);
    }

    /**
     * Same arithmetic as the VIP gate, against the unique-notification limit, and it shows the
     * unique-notifications dialog.
     */
    public static boolean addUniqueNotificationToContectsSuggestUpgradeIfNeeded(Context context, FragmentManager fragmentManager,
            int currentContactListSize, int addRequestLiastSize) {
        int finalContactsListSize = currentContactListSize + addRequestLiastSize; 
            if (finalContactsListSize <= MAX_FREE_UNIQUE_NOTIFICATION_CONTACTS) {
                return false;
            }
            return suggestUpgradeIfNeeded(context, fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText.UNIQUE_NOTIFICATIONS);
    }

    /**
     * Billing setup must finish before the purchase starts, so the buy call is made only from the
     * setup-success callback. The outcome is reported through the callbacks below, not through a
     * return value.
     */
    public static void handlePurchaseUpgradeRequestAndCloseActivityIfPurchased(String testOption, final FragmentActivity activity, final BillingManager billingManager) {
        final String purchaseOption = testOption;
        billingManager.initIfNeeded(activity, null, new BillingManager.OnBmSetupFinishedListener() {

            @Override
            public void onStartSetupSuccess() {
                try {
                    billingManager.buyTestOption(activity, purchaseOption, 0, new BillingManager.OnBmPurchaseFinishedListener() {

                        @Override
                        public void onBmPurchaseFinished(IabResult result, Purchase info) {
                            // A null or unsuccessful result does nothing, so the activity stays
                            // open.
                            if ((result != null) && (result.isSuccess())) {
                                ContainerFragmentActivity.startContainerFragmentActivity(activity, 7);
                                // close it after we're sure it's had enough time to finish
                                Handler handler = new Handler();
                                // new Handler() binds to the Looper of the thread running this
                                // callback, so that thread needs a Looper; the finish runs 1000 ms
                                // after the next activity is started.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the activity is already finishing, for example
                                        // because the user left during the delay, finish is not
                                        // called a second time.
                                        if (!activity.isFinishing()) {
                                            activity.finish();
                                        }
                                    }
                                }, 1000);
                            }

                        }

                        // An item that is already owned shows an error dialog instead of starting
                        // the purchase.
                        @Override
                        public void onBmAllreadyOwned() {

                            PurchaseErrorMessageDialog dialog = PurchaseErrorMessageDialog.newInstance(activity.getString(R.string.purchase_error_item_allready_owned));
                            dialog.show(activity.getSupportFragmentManager(), "PurchaseError");

                        }

                    });
                } catch (BillingManagerDataAccessException e) {
                    // TODO - log warning
                }

            }

            @Override
            public void onStartSetupFailed(IabResult result) {
                // Only a billing-unavailable failure shows a message; any other setup failure, or
                // a null result, ends silently.
                if ((result != null) && (result.isBillingUnavailable())) {
                    PurchaseErrorMessageDialog dialog = PurchaseErrorMessageDialog.newInstance(activity.getString(R.string.purchase_error_item_no_play_store_support));
                    dialog.show(activity.getSupportFragmentManager(), "PurchaseError");
                }
            }
            
        }); 


    }
    
    /**
     * The exchange-block coupon or the DISCOUNTED_PRO_5 coupon takes precedence over CUSTOM_PRO
     * and returns the discounted option at once.
     */
    public static String getProTestOption(Context context) {
        if (RemoteBlockingHelper.isExchangeBlockCouponActivated(context) || (ParseCouponHelper.isFeatureCouponEnabled(context, "DISCOUNTED_PRO_5"))) {
            return "mailwise_pro_limited_time_discount";
        }
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PRO")) {
            JSONObject couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PRO");
            // optString returns an empty string when the key is missing, so the isEmpty test
            // treats a missing key and a blank value alike and moves on to the next source.
            String result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.pro_test_option.name());
            if (!result.isEmpty()) {
                return result;
            }

            // GLOBAL_CUSTOM_PRO is read only inside this branch, so its values apply only while
            // the CUSTOM_PRO coupon is enabled.
            couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "GLOBAL_CUSTOM_PRO");
            result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.pro_test_option.name());
            if (!result.isEmpty()) {
                return result;
            }
        }
        return "mailwise_pro";
    }

    /**
     * Uses the same precedence as getProTestOption, so the price shown matches the option that
     * would be bought.
     */
    public static String getProPrice(Context context) {
        if (RemoteBlockingHelper.isExchangeBlockCouponActivated(context) || (ParseCouponHelper.isFeatureCouponEnabled(context, "DISCOUNTED_PRO_5"))) {
            return context.getString(R.string.purchase_discount_price_ui_button);
        }
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PRO")) {
            JSONObject couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PRO");
            String result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.price_text.name());
            if (!result.isEmpty()) {
                return result;
            }

            couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "GLOBAL_CUSTOM_PRO");
            result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.price_text.name());
            if (!result.isEmpty()) {
                return result;
            }
        }
        return context.getString(R.string.purchase_pro_price);
    }

    /**
     * Unlike getProPrice, no discount-coupon check is made here, so only the CUSTOM_PRO sources
     * can override the default.
     */
    public static String getPreDiscountProPrice(Context context) {
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PRO")) {
            JSONObject couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PRO");
            String result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.pre_discount_price_text.name());
            if (!result.isEmpty()) {
                return result;
            }

            couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "GLOBAL_CUSTOM_PRO");
            result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.pre_discount_price_text.name());
            if (!result.isEmpty()) {
                return result;
            }
        }
        return context.getString(R.string.default_pre_discount_price);
    }

    public static boolean uniqueNotificationsSuggestUpgradeIfNeeded(Context context,
            FragmentManager fragmentManager) {
        return suggestUpgradeIfNeeded(context, fragmentManager, SuggestUpgradeToProDialog.SugegestUpgradePrefixText.UNIQUE_NOTIFICATIONS);
    }

    /**
     * Every gate in this class goes through this check, which creates or fetches the
     * BillingManager instance on each call.
     */
    public static boolean isProOrPrivilegedUser(Context context) {
        BillingManager bm = BillingManager.getInstance(context);
        return BillingManager.isProOrPrivileged(context, bm);
    }

    public static boolean isExhchangeUpgradedUser(Context context) {
        BillingManager bm = BillingManager.getInstance(context);
        return BillingManager.isExchangeUpgradedUser(context, bm);
    }

    /**
     * Same CUSTOM_PRO then GLOBAL_CUSTOM_PRO lookup as the one-time prices, reading the
     * subscription price field.
     */
    public static String getProSubscriptionPrice(Context context) {
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PRO")) {
            JSONObject couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PRO");
            String result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.subscription_price_text.name());
            if (!result.isEmpty()) {
                return result;
            }

            couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "GLOBAL_CUSTOM_PRO");
            result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.subscription_price_text.name());
            if (!result.isEmpty()) {
                return result;
            }
        }
        return context.getString(R.string.purchase_subscription_price);
    }

    /**
     * Reads the subscription pre-discount field; the discount coupons have no effect here.
     */
    public static String getPreDiscountProSubscriptionPrice(Context context) {
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PRO")) {
            JSONObject couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PRO");
            String result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.subscription_pre_discount_price_text.name());
            if (!result.isEmpty()) {
                return result;
            }

            couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "GLOBAL_CUSTOM_PRO");
            result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.subscription_pre_discount_price_text.name());
            if (!result.isEmpty()) {
                return result;
            }
        }
        return context.getString(R.string.default_subscription_pre_discount_price);
    }

    /**
     * A non-empty pro_subscription_testoption from either coupon JSON overrides the built-in
     * subscription option.
     */
    public static String getProSubcriptionTestOption(Context context) {
        if (ParseCouponHelper.isFeatureCouponEnabled(context, "CUSTOM_PRO")) {
            JSONObject couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "CUSTOM_PRO");
            String result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.pro_subscription_testoption.name());
            if (!result.isEmpty()) {
                return result;
            }

            couponContent = ParseCouponHelper.getCouponExtraContentJson(context, "GLOBAL_CUSTOM_PRO");
            result = couponContent.optString(FeaturesIds.CUSTOM_PRO_CONTENT.pro_subscription_testoption.name());
            if (!result.isEmpty()) {
                return result;
            }
        }
        return "mailwise_sub_149";
    }

    /**
     * Custom signatures depend only on pro or privileged status; no count or coupon is checked.
     */
    public static boolean isCustomSignatureEnabled(Context context) {
        return isProOrPrivilegedUser(context);
    }

}
