package com.valvoza.emailcommon.billingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.parseimpl.ParseTestoptionsMap;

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
 * Pro, privileged, Exchange and book features follow the Play account: a fresh install owns
 * nothing, a purchase flow ends unpaid, and only a purchase the account holds turns a feature on.
 * The product-to-feature map comes from the local Parse backend (TestoptionsMap).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /** The billing singletons outlive a test: each test starts and leaves a fresh install. */
    @Before
    @After
    public void emptyPlayAccount() {
        ReflectionHelpers.setStaticField(BillingManager.class, "s_BillingManager", null);
        ReflectionHelpers.setStaticField(BillingGracePeriodManager.class, "s_BillingGracePeriodManager", null);
        ReflectionHelpers.setStaticField(AuditAndStateTracker.class, "s_auditAndStateTracker", null);
        IabHelper.setOwnedPurchasesForTest();
    }

    @Test
    public void unpaidUntilThePlayAccountOwnsTheProduct() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalParseServer.start(app.getString(R.string.parse_app_id), app.getString(R.string.parse_client_key));
        LocalParseServer.create(ParseTestoptionsMap.CLASS_NAME, new JSONObject().put("testoption", "pro_test_option")
                .put("productID", "pro_product").put("feature", "IS_PRO_USER").put("itemType", "inapp"));

        // fresh install
        BillingManager bm = BillingManager.getInstance(app);
        final boolean[] setUp = new boolean[1];
        bm.initIfNeeded(app, null, new BillingManager.OnBmSetupFinishedListener() {
            @Override
            public void onStartSetupSuccess() {
                setUp[0] = true;
            }

            @Override
            public void onStartSetupFailed(IabResult result) {
            }
        });
        assertTrue(setUp[0]);
        assertFalse(BillingManager.isProOrPrivileged(app, bm));
        assertFalse(BillingManager.isExchangeUpgradedUser(app, bm));
        assertFalse(bm.isBookBlocked());
        assertFalse(bm.isFeatureEnabled("TTS"));

        // buying ends unpaid
        long deadline = System.currentTimeMillis() + 20000;
        while (ParseTestoptionsMap.getInst(app).getTestoptionObjByTestoptionID("pro_test_option") == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        final IabResult[] bought = new IabResult[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bm.buyTestOption(activity, "pro_test_option", 1001, new BillingManager.OnBmPurchaseFinishedListener() {
            @Override
            public void onBmPurchaseFinished(IabResult result, Purchase info) {
                bought[0] = result;
            }

            @Override
            public void onBmAllreadyOwned() {
            }
        });
        assertNotNull(bought[0]);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, bought[0].getResponse());
        assertFalse(BillingManager.isProOrPrivileged(app, bm));

        // the account owns the product (set by this test)
        IabHelper.setOwnedPurchasesForTest(new Purchase("inapp", "{\"productId\":\"pro_product\",\"purchaseState\":0}", ""));
        bm.refreshPlaystorOwnedItems();
        assertTrue(BillingManager.isProOrPrivileged(app, bm));
        assertTrue(BillingManager.isExchangeUpgradedUser(app, bm));
        assertFalse(BillingManager.isPrivalgedUser(app, bm));
        assertFalse(bm.isBookBlocked());
    }
}
