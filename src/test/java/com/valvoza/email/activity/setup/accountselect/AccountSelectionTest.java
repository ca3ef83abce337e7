package com.valvoza.email.activity.setup.accountselect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.valvoza.email.R;
import com.valvoza.email.activity.setup.AccountSetupBasics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account selection screen shows the provider grid, and its Manual entry opens the manual
 * setup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSelectionTest {

    @Test
    public void manualProviderOpensManualSetup() {
        AccountSelectionActivity activity = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
        RecyclerView providers = activity.findViewById(R.id.providers);
        String[] flows = activity.getResources().getStringArray(R.array.mail_accounts_flow);
        assertEquals(flows.length, providers.getAdapter().getItemCount());
        providers.measure(1000, 2000);
        providers.layout(0, 0, 1000, 2000);

        providers.getLayoutManager().findViewByPosition(flows.length - 1).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());
    }
}
