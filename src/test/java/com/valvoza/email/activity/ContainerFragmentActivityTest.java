package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.valvoza.email.R;
import com.valvoza.email.activity.view.PurchaseUpgradeDialog;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upsell for a free user: ContainerFragmentActivity shows the purchase dialog, and buying
 * through the billing stand-in ends unpaid, so Pro stays refused and the free limits hold.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerFragmentActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void freeUserSeesThePurchaseDialogAndBuyingEndsUnpaid() {
        Intent intent = new Intent(mContext, ContainerFragmentActivity.class)
                .putExtra(ContainerFragmentActivity.TUTORIAL_TYPE_KEY_STRING, ContainerFragmentActivity.PURCHASE_UPGRADE);
        ContainerFragmentActivity activity = Robolectric.buildActivity(ContainerFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("purchase_upgrade");
        assertTrue(dialog instanceof PurchaseUpgradeDialog);
        assertFalse(ProFeaturesHelper.isProOrPrivilegedUser(mContext));

        dialog.getView().findViewById(R.id.purchase_upgrade_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        // No thank-you screen, the purchase screen stays open and the user is still free.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started == null
                || started.getIntExtra(ContainerFragmentActivity.TUTORIAL_TYPE_KEY_STRING, 0) != ContainerFragmentActivity.UPGRADE_THANK_YOU);
        assertFalse(activity.isFinishing());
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
