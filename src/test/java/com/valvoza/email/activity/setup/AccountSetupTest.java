package com.valvoza.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Adding an account by hand against GreenMail's IMAP and SMTP servers on loopback: the server
 * check, the saved account with its HostAuths and mailboxes, a wrong password refused on the
 * screen, a Gmail sign-in handed on to setup, and the server settings of known and unknown mail
 * domains.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
    private static final String ADDRESS = "kim@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail mGreenMail;
    private Context mContext;

    @Before
    public void setUp() {
        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        mContext = RuntimeEnvironment.getApplication();
        // A signature chosen before, so none is fetched from the backend
        Preferences.getPreferences(mContext).setDefaultSignatureString("Sent from my test");
    }

    @After
    public void tearDown() {
        mGreenMail.stop();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The manual setup screen, as the provider grid's "Manual" entry opens it. */
    private AccountSetupBasics startManualSetup() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSetupBasics.actionNewAccount(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AccountSetupBasics.class, intent).setup().get();
    }

    private static void fillIn(AccountSetupBasics activity, String password, int imapPort, int smtpPort) {
        ((EditText) activity.findViewById(R.id.account_email)).setText(ADDRESS);
        ((EditText) activity.findViewById(R.id.account_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.agree_terms_of_service)).performClick();
        ((EditText) activity.findViewById(R.id.account_incoming_server)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.account_incoming_port)).setText(Integer.toString(imapPort));
        ((EditText) activity.findViewById(R.id.account_outgoing_server)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.account_outgoing_port)).setText(Integer.toString(smtpPort));
        ((CheckBox) activity.findViewById(R.id.account_ssl)).setChecked(false);
    }

    @Test
    public void manualImapSetupChecksServerAndSavesAccountWithMailboxes() throws Exception {
        final AccountSetupBasics basics = startManualSetup();
        fillIn(basics, PASSWORD, mGreenMail.getImap().getPort(), mGreenMail.getSmtp().getPort());
        assertTrue(basics.findViewById(R.id.next).isEnabled());
        basics.findViewById(R.id.next).performClick();

        final Intent[] next = new Intent[1];
        waitFor("the options screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(basics).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(AccountSetupOptions.class.getName(), next[0].getComponent().getClassName());
        long[] ids = Account.getAllAccountIds(mContext);
        assertEquals(1, ids.length);
        final long accountId = ids[0];
        Account saved = Account.restoreAccountWithId(mContext, accountId);
        assertEquals(ADDRESS, saved.mEmailAddress);
        assertTrue((saved.mFlags & Account.FLAGS_INCOMPLETE) != 0);
        HostAuth recv = saved.getOrCreateHostAuthRecv(mContext);
        assertEquals("imap", recv.mProtocol);
        assertEquals("127.0.0.1", recv.mAddress);
        assertEquals(mGreenMail.getImap().getPort(), recv.mPort);
        assertEquals(PASSWORD, recv.mPassword);
        HostAuth send = saved.getOrCreateHostAuthSend(mContext);
        assertEquals("smtp", send.mProtocol);
        assertEquals(mGreenMail.getSmtp().getPort(), send.mPort);

        final AccountSetupOptions options = Robolectric.buildActivity(AccountSetupOptions.class, next[0]).setup().get();
        options.findViewById(R.id.next).performClick();
        waitFor("the completed account and its inbox", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                return (account.mFlags & Account.FLAGS_INCOMPLETE) == 0 && options.isFinishing()
                        && Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX) != Mailbox.NO_MAILBOX;
            }
        });
        Account complete = Account.restoreAccountWithId(mContext, accountId);
        assertEquals(15, complete.mSyncInterval);
        assertEquals("Sent from my test", complete.mSignature);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheErrorShown() throws Exception {
        final AccountSetupBasics basics = startManualSetup();
        fillIn(basics, "wrong", mGreenMail.getImap().getPort(), mGreenMail.getSmtp().getPort());
        basics.findViewById(R.id.next).performClick();

        final TextView error = basics.findViewById(R.id.account_setup_error);
        waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(mContext.getString(R.string.account_setup_failed_dlg_auth_message), error.getText().toString());
        assertEquals(0, Account.getAllAccountIds(mContext).length);
        assertNull(shadowOf(basics).getNextStartedActivity());
        assertTrue(basics.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void gmailSignInHandsTheTokenOnToSetup() throws Exception {
        GoogleAuthUtil.setTokenForTest("kim@gmail.com", "token-1");
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            GoogleAccountSetupActivity.actionNewSpecifiedGoogleAccount(host, "kim@gmail.com");
            final GoogleAccountSetupActivity signIn = Robolectric.buildActivity(GoogleAccountSetupActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            final Intent[] next = new Intent[1];
            waitFor("account setup", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    next[0] = shadowOf(signIn).getNextStartedActivity();
                    return next[0] != null;
                }
            });
            assertEquals(AccountSetupBasics.class.getName(), next[0].getComponent().getClassName());
            Bundle extras = next[0].getExtras();
            boolean hasToken = false;
            for (String key : extras.keySet()) {
                hasToken |= "token-1".equals(extras.get(key));
            }
            assertTrue(hasToken);
            assertTrue(signIn.isFinishing());
        } finally {
            GoogleAuthUtil.setTokenForTest("kim@gmail.com", null);
        }
    }

    @Test
    public void knownDomainsHaveTheirServersAndUnknownOnesAskForThem() {
        AccountSettingsUtils.Provider yahoo = AccountSettingsUtils.findProviderForDomain(mContext, "Yahoo.com");
        assertNotNull(yahoo);
        assertEquals("yahoo", yahoo.id);
        yahoo.expandTemplates("kim@yahoo.com");
        assertEquals("imaps://imap.mail.yahoo.com", yahoo.incomingUri);
        assertEquals("kim@yahoo.com", yahoo.incomingUsername);
        assertEquals("smtps://smtp.mail.yahoo.com", yahoo.outgoingUri);

        AccountSettingsUtils.Provider aol = AccountSettingsUtils.findProviderForDomain(mContext, "aol.com");
        aol.expandTemplates("kim@aol.com");
        assertEquals("kim", aol.incomingUsername);

        assertNull(AccountSettingsUtils.findProviderForDomain(mContext, "example.test"));

        // On the plain setup screen an unknown domain opens the server fields instead of a check
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSetupBasics.actionNewSpecifiedAccount(host, ADDRESS, null);
        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, basics.findViewById(R.id.account_server_settings).getVisibility());
        ((EditText) basics.findViewById(R.id.account_password)).setText(PASSWORD);
        ((CheckBox) basics.findViewById(R.id.agree_terms_of_service)).performClick();
        basics.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, basics.findViewById(R.id.account_server_settings).getVisibility());
        assertEquals("imap.example.test",
                ((EditText) basics.findViewById(R.id.account_incoming_server)).getText().toString());
        assertFalse(basics.findViewById(R.id.account_setup_error).getVisibility() == View.VISIBLE);
    }
}
