package com.valvoza.emailcommon.parseimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.keepalive.KeepAliveAlarmReceiver;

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
 * device signs up under its id, and the alarm's service actions store their objects there and
 * bring back the push popups stored for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseBackendTest {
    private Application mApp;

    @Before
    public void startBackend() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        LocalParseServer.start(mApp.getString(R.string.parse_app_id), mApp.getString(R.string.parse_client_key));
    }

    @Test
    public void loginSignsUpAndTheKeepAliveAlarmStoresItsObjects() throws Exception {
        String deviceId = Device.getDeviceId(mApp);
        LocalParseServer.create("PushMessages", new JSONObject().put("mailwiseID", deviceId)
                .put("popupId", ParsePushPopupHelper.FEED_BACK_DIALOG_ID).put("isShown", false));

        assertTrue(ParseHelper.initParseAndLoginIfNeeded(mApp));
        assertEquals(1, LocalParseServer.find("_User", new JSONObject().put("username", deviceId))
                .getJSONArray("results").length());

        new KeepAliveAlarmReceiver().onReceive(mApp, new Intent());
        ShadowApplication shadowApp = Shadows.shadowOf(mApp);
        Intent started;
        int actions = 0;
        while ((started = shadowApp.getNextStartedService()) != null) {
            Robolectric.buildIntentService(ParseIntentService.class, started).create().handleIntent();
            actions++;
        }
        assertEquals(4, actions);

        assertTrue(LocalParseServer.find(ParseUserData.CLASS_NAME, new JSONObject()).getJSONArray("results").length() > 0);
        assertTrue(LocalParseServer.find("yearlyUsageBits", new JSONObject()).getJSONArray("results").length() > 0);
        assertEquals(Arrays.asList(ParsePushPopupHelper.FEED_BACK_DIALOG_ID),
                Preferences.getPreferences(mApp).getPushPopupsToDisplay());
    }
}
