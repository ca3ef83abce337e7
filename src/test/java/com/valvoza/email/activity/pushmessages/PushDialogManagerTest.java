package com.valvoza.email.activity.pushmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valvoza.email.PushNotificationIntentService;
import com.valvoza.email.R;
import com.valvoza.email.activity.EmailActivity;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.pushnotifications.PushNotificationsManager;
import com.valvoza.emailcommon.parseimpl.ParseIntentService;
import com.valvoza.emailcommon.parseimpl.ParseSharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push popups: a generic popup's JSON, stored by the backend or carried by a notification,
 * shows its dialog; content of an unknown version is kept and not shown. A pushed notification,
 * once opened, brings the inbox up with its popup.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDialogManagerTest {
    private static final String GENERIC_JSON =
            "{\"contentId\":12,\"version\":%d,\"title\":\"Hello\",\"body1\":\"News for you\",\"positiveText\":\"Yes\",\"negativeText\":\"No\"}";

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private GenericPushDialog shownDialog() {
        mActivity.getFragmentManager().executePendingTransactions();
        return (GenericPushDialog) mActivity.getFragmentManager().findFragmentByTag("");
    }

    @Test
    public void storedGenericPopupIsShownOnceAndReported() {
        Preferences prefs = Preferences.getPreferences(mActivity);
        ParseSharedPreferences parsePrefs = ParseSharedPreferences.getParseSharedPreferences(mActivity);

        prefs.setPushPopupsToDisplay(Arrays.asList(3));
        parsePrefs.setGenericPushMessageContentValue(String.format(GENERIC_JSON, 3));
        PushDialogManager.displayPushPopupIfNeeded(mActivity, mActivity.getFragmentManager());
        assertNull("version 3 is unknown", shownDialog());
        assertEquals(Arrays.asList(3), prefs.getPushPopupsToDisplay());

        parsePrefs.setGenericPushMessageContentValue(String.format(GENERIC_JSON, 2));
        PushDialogManager.displayPushPopupIfNeeded(mActivity, mActivity.getFragmentManager());
        DialogFragment dialog = shownDialog();
        assertEquals("Hello", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Yes", ((TextView) dialog.getView().findViewById(R.id.positive_button)).getText().toString());
        assertFalse(PushDialogManager.shouldDisplayAnyPushPopup(mActivity));
        assertNull(parsePrefs.getGenericPushMessageContentValue());

        Intent report = lastStartedService();
        assertEquals(Arrays.asList(3), report.getIntegerArrayListExtra("ParseIntentService.PushArray"));
    }

    @Test
    public void notificationIntentShowsItsPopup() {
        Intent intent = new Intent()
                .putExtra("PUSH_NOTICATION_ID_EXTRA", 7)
                .putExtra("EXTRA_PUSH_POPUP_ID", 3)
                .putExtra("PUSH_POPUP_CONTENT_JSON_EXTRA", String.format(GENERIC_JSON, 1));

        assertTrue(PushDialogManager.displayPushDialogFromNotificationIntentIfExist(intent, mActivity));
        assertEquals("News for you", ((TextView) shownDialog().getView().findViewById(R.id.body1)).getText().toString());
        assertEquals(7, lastStartedService().getIntExtra(mActivity.getString(R.string.extra_push_notification_id_suffix), 0));

        assertFalse("no notification id", PushDialogManager.displayPushDialogFromNotificationIntentIfExist(new Intent(), mActivity));
    }

    @Test
    public void anOpenedPushNotificationShowsItsPopupInTheInbox() throws Exception {
        Preferences.getPreferences(mActivity).setTutorialAsDone();
        Account account = EmailProviderTest.saveAccount(mActivity, "dana@example.com");
        EmailProviderTest.saveMailbox(mActivity, account.mId, Mailbox.TYPE_INBOX, "INBOX");

        // the relay of the backend's notification, keyed as PushNotificationsManager sends it
        Intent push = new Intent(PushNotificationsManager.DISPLAY_PUSH_NOTIFICATION).setPackage(mActivity.getPackageName())
                .putExtra(mActivity.getString(R.string.extra_push_notification_id_suffix), 9)
                .putExtra(mActivity.getString(R.string.extra_push_popup_id), 3)
                .putExtra(mActivity.getString(R.string.extra_notification_push_popup_content_json), String.format(GENERIC_JSON, 1));
        Robolectric.buildIntentService(PushNotificationIntentService.class, push).create().handleIntent();
        NotificationManager notifications = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", shadowOf(notification).getContentTitle().toString());

        // opening it: the launcher routes to the inbox, which shows the popup
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, opened).setup().get();
        Intent inbox = shadowOf(welcome).getNextStartedActivity();
        assertEquals(EmailActivity.class.getName(), inbox.getComponent().getClassName());
        EmailActivity emailActivity = Robolectric.buildActivity(EmailActivity.class, inbox).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        emailActivity.getFragmentManager().executePendingTransactions();
        GenericPushDialog dialog = (GenericPushDialog) emailActivity.getFragmentManager().findFragmentByTag("");
        assertEquals("News for you", ((TextView) dialog.getView().findViewById(R.id.body1)).getText().toString());
    }

    private Intent lastStartedService() {
        Intent last = null;
        Intent next;
        while ((next = shadowOf(mActivity).getNextStartedService()) != null) {
            last = next;
        }
        assertEquals(ParseIntentService.class.getName(), last.getComponent().getClassName());
        return last;
    }
}
