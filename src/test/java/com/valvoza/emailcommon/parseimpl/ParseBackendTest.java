package com.valvoza.emailcommon.parseimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.valvoza.email.AppStarted;
import com.valvoza.email.activity.pushmessages.GenericPushDialog;
import com.valvoza.email.activity.pushmessages.PushDialogManager;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.keepalive.KeepAliveAlarmReceiver;
import com.valvoza.emailcommon.pushnotifications.PushNotificationsManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Parse init, login and the keep-alive alarm against the local backend (stubs/parse-server): the
 * device signs up under its id, and the alarm's service actions store their objects there, bring
 * back the push popups stored for the device and relay its push notification. A popup brought back
 * is shown by PushDialogManager and marked shown on the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {
    private Application mApp;

    @Before
    public void startBackend() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Android grants an app of targetSdk 22 its manifest's permissions at install (Parse's
        // saveEventually checks ACCESS_NETWORK_STATE); Robolectric grants none by itself.
        Shadows.shadowOf(mApp).grantPermissions(mApp.getPackageManager()
                .getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocalParseServer.start(mApp.getString(R.string.parse_app_id), mApp.getString(R.string.parse_client_key));
        AppStarted.settle(mApp);
    }

    @Test
    public void loginSignsUpAndTheKeepAliveAlarmStoresItsObjects() throws Exception {
        String deviceId = Device.getDeviceId(mApp);
        LocalParseServer.create("PushMessages", new JSONObject().put("mailwiseID", deviceId)
                .put("popupId", ParsePushPopupHelper.GENERIC_DIALOG_ID).put("contentId", 77).put("isShown", false));
        LocalParseServer.create("PushMessageContent", new JSONObject().put("contentId", 77).put("content_en", new JSONObject()
                .put("contentId", 77).put("version", 1).put("title", "Stored popup").put("body1", "From the backend")));
        LocalParseServer.create("PushNotifications", new JSONObject().put("mailwiseID", deviceId)
                .put("notificationId", 42).put("popupContentId", -1).put("pushPopupId", 1).put("opened", false));

        assertTrue(ParseHelper.initParseAndLoginIfNeeded(mApp));
        assertEquals(1, LocalParseServer.find("_User", new JSONObject().put("username", deviceId))
                .getJSONArray("results").length());

        new KeepAliveAlarmReceiver().onReceive(mApp, new Intent());
        ShadowApplication shadowApp = Shadows.shadowOf(mApp);
        Intent started;
        Intent pushNotification = null;
        int actions = 0;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (PushNotificationsManager.DISPLAY_PUSH_NOTIFICATION.equals(started.getAction())) {
                pushNotification = started;
                continue;
            }
            Robolectric.buildIntentService(ParseIntentService.class, started).create().handleIntent();
            actions++;
        }
        assertEquals(4, actions);
        // the push notification, keyed as the push dialogs read it
        assertNotNull(pushNotification);
        assertEquals(42, pushNotification.getIntExtra("PUSH_NOTICATION_ID_EXTRA", 0));
        assertEquals(1, pushNotification.getIntExtra("EXTRA_PUSH_POPUP_ID", 3));

        assertTrue(LocalParseServer.find(ParseUserData.CLASS_NAME, new JSONObject()).getJSONArray("results").length() > 0);
        assertTrue(LocalParseServer.find("yearlyUsageBits", new JSONObject()).getJSONArray("results").length() > 0);
        assertEquals(Arrays.asList(ParsePushPopupHelper.GENERIC_DIALOG_ID),
                Preferences.getPreferences(mApp).getPushPopupsToDisplay());

        // the next screen shows the popup, and the backend learns it was shown
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushDialogManager.displayPushPopupIfNeeded(activity, activity.getFragmentManager());
        activity.getFragmentManager().executePendingTransactions();
        GenericPushDialog dialog = (GenericPushDialog) activity.getFragmentManager().findFragmentByTag("");
        assertEquals("Stored popup", ((TextView) dialog.getView().findViewById(com.valvoza.email.R.id.title)).getText().toString());
        Robolectric.buildIntentService(ParseIntentService.class, shadowApp.getNextStartedService()).create().handleIntent();
        waitUntilFound("PushMessages", new JSONObject().put("contentId", 77).put("isShown", true));

        // once its popup is shown, the notification is marked opened on the backend
        ParseIntentService.markNotificationAsShown(mApp, 42);
        Robolectric.buildIntentService(ParseIntentService.class, shadowApp.getNextStartedService()).create().handleIntent();
        assertEquals(1, LocalParseServer.find("PushNotifications", new JSONObject().put("notificationId", 42).put("opened", true))
                .getJSONArray("results").length());
    }

    /** saveEventually stores in the background: waits for the object to reach the backend. */
    private static void waitUntilFound(String className, JSONObject where) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (LocalParseServer.find(className, where).getJSONArray("results").length() == 0) {
            assertTrue(className + " " + where, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }
}
