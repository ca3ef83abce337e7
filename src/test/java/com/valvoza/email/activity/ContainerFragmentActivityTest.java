package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.valvoza.email.R;
import com.valvoza.email.activity.view.DonationDialog;
import com.valvoza.email.activity.view.PurchaseErrorMessageDialog;
import com.valvoza.email.activity.view.PurchaseUpgradeDialog;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;
import com.valvoza.emailcommon.billingmanager.AuditAndStateTracker;
import com.valvoza.emailcommon.billingmanager.BillingGracePeriodManager;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.IabHelper;
import com.valvoza.emailcommon.billingmanager.Purchase;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.parseimpl.ParseTestoptionsMap;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The upsell for a free user: ContainerFragmentActivity shows the purchase and donation dialogs,
 * their buttons run the purchase flow for the product the backend maps them to (stubs/parse-server
 * holds the test options), and the billing stand-in ends it unpaid, so Pro stays refused and the
 * free limits hold.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerFragmentActivityTest {
    private static boolean sTestOptionsStored;

    private Application mContext;

    /** A fresh install on an empty Play account, with the backend's test options. */
    @Before
    public void setUp() throws Exception {
        emptyPlayAccount();
        mContext = RuntimeEnvironment.getApplication();
        LocalParseServer.start(mContext.getString(com.valvoza.emailcommon.R.string.parse_app_id),
                mContext.getString(com.valvoza.emailcommon.R.string.parse_client_key));
        if (!sTestOptionsStored) {
            storeTestOption("mailwise_pro", "pro_product", "IS_PRO_USER");
            storeTestOption("mailwise_donation_1", "donation_1_product", "DONATED");
            sTestOptionsStored = true;
        }
    }

    /** The billing singletons outlive a test. */
    @After
    public void emptyPlayAccount() {
        ReflectionHelpers.setStaticField(BillingManager.class, "s_BillingManager", null);
        ReflectionHelpers.setStaticField(BillingGracePeriodManager.class, "s_BillingGracePeriodManager", null);
        ReflectionHelpers.setStaticField(AuditAndStateTracker.class, "s_auditAndStateTracker", null);
        IabHelper.setOwnedPurchasesForTest();
    }

    private static void storeTestOption(String testOption, String product, String feature) throws Exception {
        LocalParseServer.create(ParseTestoptionsMap.CLASS_NAME, new JSONObject().put("testoption", testOption)
                .put("productID", product).put("feature", feature).put("itemType", "inapp"));
    }

    /** Opens the container with the given type, once the app has the backend's test options. */
    private ContainerFragmentActivity open(int type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (ParseTestoptionsMap.getInst(mContext).getTestoptionObjByTestoptionID("mailwise_pro") == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Intent intent = new Intent(mContext, ContainerFragmentActivity.class)
                .putExtra(ContainerFragmentActivity.TUTORIAL_TYPE_KEY_STRING, type);
        ContainerFragmentActivity activity = Robolectric.buildActivity(ContainerFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(ContainerFragmentActivity activity, Fragment dialog, int buttonId) {
        dialog.getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** No thank-you screen of the given type was opened and the screen stays open. */
    private static void assertNoThankYou(ContainerFragmentActivity activity, int thankYouType) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            assertTrue(started.getIntExtra(ContainerFragmentActivity.TUTORIAL_TYPE_KEY_STRING, 0) != thankYouType);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void freeUserSeesThePurchaseDialogAndBuyingEndsUnpaid() throws Exception {
        ContainerFragmentActivity activity = open(ContainerFragmentActivity.PURCHASE_UPGRADE);

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("purchase_upgrade");
        assertTrue(dialog instanceof PurchaseUpgradeDialog);
        assertFalse(ProFeaturesHelper.isProOrPrivilegedUser(mContext));

        click(activity, dialog, R.id.purchase_upgrade_ok_button);

        assertNoThankYou(activity, ContainerFragmentActivity.UPGRADE_THANK_YOU);
        assertFalse(ProFeaturesHelper.isProOrPrivilegedUser(mContext));
    }

    @Test
    public void donatingEndsUnpaidAndAnOwnedDonationIsRefused() throws Exception {
        ContainerFragmentActivity activity = open(ContainerFragmentActivity.DONATION);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("donation");
        assertTrue(dialog instanceof DonationDialog);

        click(activity, dialog, R.id.donation_1_button);

        assertNoThankYou(activity, ContainerFragmentActivity.DONATION_THANK_YOU);
        assertFalse(BillingManager.getInstance(mContext).isFeatureEnabled("DONATED"));
        assertFalse(ProFeaturesHelper.isProOrPrivilegedUser(mContext));

        // the account holds the donation (set by this test): buying it again shows the error
        IabHelper.setOwnedPurchasesForTest(new Purchase("inapp", "{\"productId\":\"donation_1_product\",\"purchaseState\":0}", ""));
        BillingManager.getInstance(mContext).refreshPlaystorOwnedItems();
        click(activity, dialog, R.id.donation_1_button);

        Fragment error = activity.getSupportFragmentManager().findFragmentByTag("DonationError");
        assertTrue(error instanceof PurchaseErrorMessageDialog);
        assertEquals(mContext.getString(R.string.donation_error_item_allready_owned),
                ((TextView) error.getView().findViewById(R.id.mailwise_dialog_body)).getText().toString());
        assertNoThankYou(activity, ContainerFragmentActivity.DONATION_THANK_YOU);
        assertFalse(ProFeaturesHelper.isProOrPrivilegedUser(mContext));
    }

    @Test
    public void freeUserMayHaveOneVipSenderOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(ProFeaturesHelper.addVipSendersSuggestUpgradeIfNeeded(activity, activity.getFragmentManager(), 0, 1));
        assertTrue(ProFeaturesHelper.addVipSendersSuggestUpgradeIfNeeded(activity, activity.getFragmentManager(), 1, 1));
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(""));
        assertEquals(SuggestUpgradeToProDialog.class, activity.getFragmentManager().findFragmentByTag("").getClass());
    }
}
