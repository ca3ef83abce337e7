package com.valvoza.emailcommon.parseimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.valvoza.email.AppStarted;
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
 * back the push popups stored for the device and relay its push notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {
    private Application mApp;

    @Before
    public void startBackend() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        LocalParseServer.start(mApp.getString(R.string.parse_app_id), mApp.getString(R.string.parse_client_key));
        AppStarted.settle(mApp);
    }

    @Test
    public void loginSignsUpAndTheKeepAliveAlarmStoresItsObjects() throws Exception {
        String deviceId = Device.getDeviceId(mApp);
        LocalParseServer.create("PushMessages", new JSONObject().put("mailwiseID", deviceId)
                .put("popupId", ParsePushPopupHelper.FEED_BACK_DIALOG_ID).put("isShown", false));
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
        assertEquals(Arrays.asList(ParsePushPopupHelper.FEED_BACK_DIALOG_ID),
                Preferences.getPreferences(mApp).getPushPopupsToDisplay());

        // once its popup is shown, the notification is marked opened on the backend
        ParseIntentService.markNotificationAsShown(mApp, 42);
        Robolectric.buildIntentService(ParseIntentService.class, shadowApp.getNextStartedService()).create().handleIntent();
        assertEquals(1, LocalParseServer.find("PushNotifications", new JSONObject().put("notificationId", 42).put("opened", true))
                .getJSONArray("results").length());
    }
}
