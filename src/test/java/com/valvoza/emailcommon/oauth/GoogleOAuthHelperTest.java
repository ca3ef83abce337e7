package com.valvoza.emailcommon.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gmail tokens through the sign-in stand-in: a token is handed on when sign-in gives one and the
 * failure is reported when it doesn't; refreshing an account's token stores the new one on both
 * its HostAuths.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleOAuthHelperTest {
    private static final String EMAIL = "kim@gmail.com";

    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

    private final GoogleOAuthHelper.Callback mCallback = new GoogleOAuthHelper.Callback() {
        @Override
        public void onRecoverableException(Exception e) {
            mEvents.add("recoverable");
        }

        @Override
        public void onFinished(String email, String token) {
            mEvents.add("finished " + email + " " + token);
        }

        @Override
        public void onFatalException(Exception e) {
            mEvents.add("fatal");
        }
    };

    @After
    public void tearDown() {
        GoogleAuthUtil.setTokenForTest(EMAIL, null);
    }

    private void waitForEvent() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (mEvents.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(mEvents.toString(), 1, mEvents.size());
    }

    @Test
    public void signInHandsOnTheTokenOrTheFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleOAuthHelper.getTokenAsync(EMAIL, activity, mCallback);
        waitForEvent();
        assertEquals("fatal", mEvents.remove(0));

        GoogleAuthUtil.setTokenForTest(EMAIL, "token-1");
        GoogleOAuthHelper.getTokenAsync(EMAIL, activity, mCallback);
        waitForEvent();
        assertEquals("finished " + EMAIL + " token-1", mEvents.get(0));
    }

    @Test
    public void refreshStoresTheNewTokenOnTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.mEmailAddress = EMAIL;
        account.mFlags = Account.FLAGS_OAUTH;
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        recv.mProtocol = "imap";
        recv.setLogin(EMAIL, "old-token");
        HostAuth send = account.getOrCreateHostAuthSend(context);
        send.mProtocol = "smtp";
        send.setLogin(EMAIL, "old-token");
        account.save(context);

        GoogleAuthUtil.setTokenForTest(EMAIL, "new-token");
        GoogleOAuthHelper.refreshTokenAsync(context, account.mId, EMAIL, mCallback);
        waitForEvent();
        assertEquals("finished " + EMAIL + " new-token", mEvents.get(0));
        Account refreshed = Account.restoreAccountWithId(context, account.mId);
        assertEquals("new-token", refreshed.getOrCreateHostAuthRecv(context).mPassword);
        assertEquals("new-token", refreshed.getOrCreateHostAuthSend(context).mPassword);
        assertTrue(refreshed.isUsingOAuth());
    }
}
