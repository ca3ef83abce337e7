package com.valvoza.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valvoza.email.activity.ShortcutPicker;
import com.valvoza.email.activity.compose.ComposeActivity;
import com.valvoza.email.service.AttachmentDownloadService;
import com.valvoza.email.service.MailService;
import com.valvoza.email.widget.WidgetConfiguration;
import com.valvoza.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the components that need an account are enabled while one exists and disabled
 * when none is left.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailStartTest {

    private static int state(Context context, Class<?> component) {
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, component));
    }

    @Test
    public void componentsFollowWhetherAnAccountExists() {
        final Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof Email);

        assertFalse(Email.setServicesEnabledSync(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(context, MailService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(context, ComposeActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(context, AttachmentDownloadService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(context, WidgetConfiguration.class));

        final Account account = new Account();
        account.mEmailAddress = "dana@example.com";
        account.save(context);
        assertTrue(Email.setServicesEnabledSync(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(context, MailService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(context, ComposeActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(context, AttachmentDownloadService.class));
        // The plain shortcut picker stays off even with an account.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(context, ShortcutPicker.class));

        Account.delete(context, Account.CONTENT_URI, account.mId);
        assertFalse(Email.setServicesEnabledSync(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(context, MailService.class));
    }
}
