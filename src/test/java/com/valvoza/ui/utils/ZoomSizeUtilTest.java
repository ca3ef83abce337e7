package com.valvoza.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.billingmanager.AuditAndStateTracker;
import com.valvoza.emailcommon.billingmanager.BillingGracePeriodManager;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.billingmanager.IabHelper;
import com.valvoza.emailcommon.billingmanager.Purchase;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.parseimpl.ParseTestoptionsMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The message text size follows the user's zoom setting only for pro users; everyone else reads
 * at the normal size. Pro comes from the Play account (set by this test) through the product map
 * of the local Parse backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomSizeUtilTest {

    /** The billing singletons outlive a test: each test starts and leaves a fresh install. */
    @Before
    @After
    public void freshInstall() {
        ReflectionHelpers.setStaticField(BillingManager.class, "s_BillingManager", null);
        ReflectionHelpers.setStaticField(BillingGracePeriodManager.class, "s_BillingGracePeriodManager", null);
        // it holds the saved purchase state, which answers until the Play Store does
        ReflectionHelpers.setStaticField(AuditAndStateTracker.class, "s_auditAndStateTracker", null);
        IabHelper.setOwnedPurchasesForTest();
    }

    @Test
    public void onlyProUsersGetTheirZoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalParseServer.start(app.getString(R.string.parse_app_id), app.getString(R.string.parse_client_key));
        LocalParseServer.create(ParseTestoptionsMap.CLASS_NAME, new JSONObject().put("testoption", "zoom_pro_option")
                .put("productID", "zoom_pro_product").put("feature", "IS_PRO_USER").put("itemType", "inapp"));
        Preferences preferences = Preferences.getPreferences(app);
        BillingManager bm = BillingManager.getInstance(app);
        bm.initIfNeeded(app, null, null);

        preferences.setTextZoom(Preferences.TEXT_ZOOM_HUGE);
        assertEquals(1.0f, ZoomSizeUtil.getZoomSize(app), 0f);
        preferences.setTextZoom(Preferences.TEXT_ZOOM_TINY);
        assertEquals(1.0f, ZoomSizeUtil.getZoomSize(app), 0f);

        long deadline = System.currentTimeMillis() + 20000;
        while (ParseTestoptionsMap.getInst(app).getTestoptionObjByTestoptionID("zoom_pro_option") == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        IabHelper.setOwnedPurchasesForTest(
                new Purchase("inapp", "{\"productId\":\"zoom_pro_product\",\"purchaseState\":0}", ""));
        bm.refreshPlaystorOwnedItems();
        assertEquals(0.8f, ZoomSizeUtil.getZoomSize(app), 0f);
        preferences.setTextZoom(Preferences.TEXT_ZOOM_HUGE);
        assertEquals(1.5f, ZoomSizeUtil.getZoomSize(app), 0f);
    }
}
