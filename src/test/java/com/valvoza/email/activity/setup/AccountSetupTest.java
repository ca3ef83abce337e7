package com.valvoza.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.booklib.BookServices;
import com.valvoza.email.MainLooper;
import com.valvoza.email.R;
import com.valvoza.email.activity.ConversationViewTest;
import com.valvoza.email.activity.EmailActivity;
import com.valvoza.email.activity.MessageListItem;
import com.valvoza.email.activity.ValvozaMessageViewFragment;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.activity.view.AddExchangeAcountBlockedDialog;
import com.valvoza.email.activity.setup.accountselect.AccountSelectionActivity;
import com.valvoza.email.mail.Store;
import com.valvoza.emailcommon.activity.GeneralMessageDialogFragment;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.billingmanager.AuditAndStateTracker;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.exchange.ExchangeService;
import com.valvoza.exchange.standin.ActiveSyncStandInServer;
import com.valvoza.ui.activity.GeneralAccountSetupProgressDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Adding an account by hand against GreenMail's IMAP and SMTP servers on loopback: the server
 * check under its progress dialog, the saved account with its HostAuths and mailboxes and its inbox
 * opened, the check cancelled from the dialog saving nothing (its Cancel kept when the screen
 * turns), a wrong password refused on the screen, a Gmail sign-in ending in a saved OAuth account
 * (also when the screen turns during it), an Exchange account checked on the ActiveSync stand-in
 * whose inbox then shows its mail, synced by the ExchangeService, with Refresh and the user's
 * changes reaching the server (a fresh install, where the Exchange block allows it) and the block's
 * screen in its place while the block is on, and the server settings of known and unknown mail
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
        MainLooper.waitFor(what, 15000, condition);
    }

    private static Intent waitForStarted(final Activity activity, String what) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Next on the options screen (and OK on Exchange's permissions); the inbox of the account opens. */
    private Account finishOptions(Intent optionsIntent, final long accountId, boolean exchange) throws Exception {
        assertEquals(AccountSetupOptions.class.getName(), optionsIntent.getComponent().getClassName());
        AccountSetupOptions options = Robolectric.buildActivity(AccountSetupOptions.class, optionsIntent).setup().get();
        options.findViewById(R.id.next).performClick();
        if (exchange) {
            shadowOf(Looper.getMainLooper()).idle();
            GeneralMessageDialogFragment permissions = (GeneralMessageDialogFragment) options.getFragmentManager()
                    .findFragmentByTag("exchange_permissions");
            ((android.app.AlertDialog) permissions.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                    .performClick();
        }
        Intent inbox = waitForStarted(options, "the inbox");
        assertEquals(Welcome.class.getName(), inbox.getComponent().getClassName());
        assertEquals(accountId, inbox.getLongExtra(Welcome.EXTRA_ACCOUNT_ID, -1));
        assertTrue(options.isFinishing());
        Account complete = Account.restoreAccountWithId(mContext, accountId);
        assertEquals(0, complete.mFlags & Account.FLAGS_INCOMPLETE);
        return complete;
    }

    /** The progress dialog of the server check, shown now */
    private static GeneralAccountSetupProgressDialog showingProgress(AccountSetupBasics basics) {
        basics.getFragmentManager().executePendingTransactions();
        GeneralAccountSetupProgressDialog progress = (GeneralAccountSetupProgressDialog) basics.getFragmentManager()
                .findFragmentByTag(GeneralAccountSetupProgressDialog.TAG);
        assertTrue(progress.getDialog().isShowing());
        return progress;
    }

    /** A row of the provider grid on the account selection screen */
    private static void clickProvider(AccountSelectionActivity selection, String flow) {
        RecyclerView providers = selection.findViewById(R.id.providers);
        providers.measure(1000, 2000);
        providers.layout(0, 0, 1000, 2000);
        int position = Arrays.asList(selection.getResources().getStringArray(R.array.mail_accounts_flow)).indexOf(flow);
        providers.getLayoutManager().findViewByPosition(position).performClick();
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
        showingProgress(basics);

        Intent next = waitForStarted(basics, "the options screen");
        assertEquals(AccountSetupOptions.class.getName(), next.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(basics.getFragmentManager().findFragmentByTag(GeneralAccountSetupProgressDialog.TAG));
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

        Account complete = finishOptions(next, accountId, false);
        waitFor("the account's inbox", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX) != Mailbox.NO_MAILBOX;
            }
        });
        assertEquals(15, complete.mSyncInterval);
        assertEquals("Sent from my test", complete.mSignature);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheCheckAndSavesNothing() throws Exception {
        AccountSetupBasics basics = startManualSetup();
        fillIn(basics, PASSWORD, mGreenMail.getImap().getPort(), mGreenMail.getSmtp().getPort());
        // the check waits for the mail store until the dialog is cancelled, then succeeds
        synchronized (Store.class) {
            basics.findViewById(R.id.next).performClick();
            ((ProgressDialog) showingProgress(basics).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                    .performClick();
        }
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the check to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tasks.getActiveCount() == 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Account.getAllAccountIds(mContext).length);
        assertNull(shadowOf(basics).getNextStartedActivity());
        assertNull(basics.getFragmentManager().findFragmentByTag(GeneralAccountSetupProgressDialog.TAG));
        assertTrue(basics.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void theProgressDialogKeepsItsCancelWhenTheScreenTurns() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSetupBasics.actionNewAccount(host);
        ActivityController<AccountSetupBasics> setup = Robolectric.buildActivity(AccountSetupBasics.class,
                shadowOf(host).getNextStartedActivity()).setup();
        fillIn(setup.get(), PASSWORD, mGreenMail.getImap().getPort(), mGreenMail.getSmtp().getPort());
        synchronized (Store.class) {
            setup.get().findViewById(R.id.next).performClick();
            showingProgress(setup.get());
            setup.recreate();
        }
        AccountSetupBasics basics = setup.get();
        Button cancel = ((ProgressDialog) showingProgress(basics).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the check to end", () -> tasks.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Account.getAllAccountIds(mContext).length);
        assertNull(basics.getFragmentManager().findFragmentByTag(GeneralAccountSetupProgressDialog.TAG));
        assertTrue(basics.findViewById(R.id.next).isEnabled());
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
    public void gmailSignInEndsWithASavedOAuthAccount() throws Exception {
        // Gmail's servers are this machine's GreenMail, which takes the token as the password
        mGreenMail.setUser("kim@gmail.com", "kim@gmail.com", "token-1");
        System.setProperty("mail.provider.gmail.incoming", "imap://127.0.0.1:" + mGreenMail.getImap().getPort());
        System.setProperty("mail.provider.gmail.outgoing", "smtp://127.0.0.1:" + mGreenMail.getSmtp().getPort());
        GoogleAuthUtil.setTokenForTest("kim@gmail.com", "token-1");
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            GoogleAccountSetupActivity.actionNewSpecifiedGoogleAccount(host, "kim@gmail.com");
            GoogleAccountSetupActivity signIn = Robolectric.buildActivity(GoogleAccountSetupActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            Intent next = waitForStarted(signIn, "account setup");
            assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());
            assertTrue(signIn.isFinishing());

            // Signed in: setup checks the server at once, with nothing to type
            AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, next).setup().get();
            Intent options = waitForStarted(basics, "the options screen");
            long[] ids = Account.getAllAccountIds(mContext);
            assertEquals(1, ids.length);
            Account complete = finishOptions(options, ids[0], false);
            assertEquals("kim@gmail.com", complete.mEmailAddress);
            assertTrue(complete.isUsingOAuth());
            HostAuth recv = complete.getOrCreateHostAuthRecv(mContext);
            assertEquals("imap", recv.mProtocol);
            assertEquals(mGreenMail.getImap().getPort(), recv.mPort);
            assertEquals("token-1", recv.mPassword);
            assertEquals("token-1", complete.getOrCreateHostAuthSend(mContext).mPassword);
        } finally {
            GoogleAuthUtil.setTokenForTest("kim@gmail.com", null);
            System.clearProperty("mail.provider.gmail.incoming");
            System.clearProperty("mail.provider.gmail.outgoing");
        }
    }

    @Test
    public void gmailSignInGoesOnWhenTheScreenTurns() throws Exception {
        GoogleAuthUtil.setTokenForTest("kim@gmail.com", "token-1");
        shadowOf(AccountManager.get(mContext)).addAccount(new android.accounts.Account("kim@gmail.com", "com.google"));
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            GoogleAccountSetupActivity.actionNewGoogleAccount(host);
            ActivityController<GoogleAccountSetupActivity> signIn = Robolectric.buildActivity(
                    GoogleAccountSetupActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            // it turns with the account picker open, and again while the token is asked for
            signIn.recreate();
            PickGoogleAccountDialog picker = (PickGoogleAccountDialog) signIn.get().getFragmentManager()
                    .findFragmentByTag("PickGoogleAccount");
            synchronized (GoogleAuthUtil.class) {
                picker.onClick(picker.getDialog(), 0);
                signIn.recreate();
            }
            Intent next = waitForStarted(signIn.get(), "account setup");
            assertEquals(AccountSetupBasics.class.getName(), next.getComponent().getClassName());
            assertEquals("token-1", next.getStringExtra("AccountSetupBasics.token"));
            assertTrue(signIn.get().isFinishing());
        } finally {
            GoogleAuthUtil.setTokenForTest("kim@gmail.com", null);
        }
    }

    @Test
    public void exchangeAccountIsCheckedOnTheStandInAndSaved() throws Exception {
        ActiveSyncStandInServer server = new ActiveSyncStandInServer(ADDRESS, PASSWORD);
        long now = System.currentTimeMillis();
        server.addMessage("\"Ann Lee\" <ann@example.test>", ADDRESS, "Party", now - 3600000, "Bring cake.",
                "<p>Bring cake.</p>");
        server.start(0);
        ConversationViewTest engine = new ConversationViewTest();
        try {
            AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
            clickProvider(selection, "Exchange_setup");
            Intent exchangeSetup = shadowOf(selection).getNextStartedActivity();
            AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, exchangeSetup).setup().get();
            assertEquals(View.VISIBLE, basics.findViewById(R.id.account_domain).getVisibility());
            fillIn(basics, PASSWORD, server.getPort(), 0);
            basics.findViewById(R.id.next).performClick();

            Intent options = waitForStarted(basics, "the options screen");
            final long[] ids = Account.getAllAccountIds(mContext);
            assertEquals(1, ids.length);
            Account complete = finishOptions(options, ids[0], true);
            assertTrue(complete.isEasAccount(mContext));
            assertEquals("14.1", complete.mProtocolVersion);
            assertEquals(server.getPort(), complete.getOrCreateHostAuthRecv(mContext).mPort);
            assertEquals(PASSWORD, complete.getOrCreateHostAuthRecv(mContext).mPassword);
            assertEquals("FolderSync", server.getRequests().get(0).cmd);

            // the inbox the app opens is blank until the ExchangeService has listed the folders
            assertEquals(Mailbox.NO_MAILBOX, Mailbox.findMailboxOfType(mContext, ids[0], Mailbox.TYPE_INBOX));
            Preferences.getPreferences(mContext).setTutorialAsDone();
            Welcome welcome = Robolectric.buildActivity(Welcome.class,
                    Welcome.createOpenAccountInboxIntent(mContext, ids[0])).setup().get();
            final EmailActivity inbox = Robolectric.buildActivity(EmailActivity.class,
                    shadowOf(welcome).getNextStartedActivity()).setup().get();
            assertNull(inbox.getFragmentManager().findFragmentById(R.id.fragment_container));
            engine.loadEngine();
            BookServices exchange = new BookServices(15000, ExchangeService.class);
            exchange.runUntil(() -> inbox.getFragmentManager().findFragmentById(R.id.fragment_container) != null
                    && messageCount(ids[0]) == 1);
            digest(engine, ids[0]);
            row(inbox, "Party");

            // a mail that arrives on the server shows after the list's Refresh
            server.addMessage("\"Lee Park\" <lee@example.test>", ADDRESS, "Quarterly report", now - 60000,
                    "The numbers are in.", "<p>The numbers are in.</p>");
            shadowOf(inbox).clickMenuItem(R.id.refresh);
            exchange.runUntil(() -> messageCount(ids[0]) == 2);
            digest(engine, ids[0]);
            MessageListItem report = row(inbox, "Quarterly report");

            // opened, it shows its body; read and favourite, then Party deleted, all reach the server
            tap(inbox, report);
            ListView ams = waitForConversation(inbox).getView().findViewById(R.id.valvoza_atomic_messages_list);
            assertTrue(ConversationViewTest.rowText(ConversationViewTest.layoutRows(ams).get(0))
                    .contains("The numbers are in."));
            ConversationViewTest.amAction(ams, 0, R.id.valvoza_mark_as_read_action);
            ConversationViewTest.amAction(ams, 0, R.id.valvoza_mark_favorite);
            assertTrue(inbox.getFragmentManager().popBackStackImmediate());
            tap(inbox, row(inbox, "Party"));
            waitForConversation(inbox);
            shadowOf(inbox).clickMenuItem(R.id.delete);
            final ActiveSyncStandInServer stored = server;
            exchange.runUntil(() -> {
                List<ActiveSyncStandInServer.StoredMessage> held = stored.getMessages(ActiveSyncStandInServer.INBOX_ID);
                return held.size() == 1 && held.get(0).read && held.get(0).flagged;
            });
            assertEquals("Quarterly report", server.getMessages(ActiveSyncStandInServer.INBOX_ID).get(0).subject);
        } finally {
            engine.stopEngine();
            server.stop();
            // the inbox's list loads run on the AsyncTask pool: one still running after this test would
            // bring the next test's EmailProvider up on this test's app, with this account in it
            final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            waitFor("the inbox's loads to end", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        }
    }

    private int messageCount(long accountId) {
        return EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                new String[] { Long.toString(Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX)) });
    }

    /** Runs the engine's digestion over the account's mail, as it runs over IMAP's. */
    private void digest(ConversationViewTest engine, long accountId) throws Exception {
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                "accountKey=? AND engineFeed=0", new String[] { Long.toString(accountId) }, null);
        try {
            while (c.moveToNext()) {
                engine.digestAll(EmailContent.Message.restoreMessageWithId(mContext, c.getLong(0)));
            }
        } finally {
            c.close();
        }
    }

    /** The conversation row of the inbox's list with the subject, once it shows. */
    private static MessageListItem row(final EmailActivity inbox, final String subject) throws Exception {
        final MessageListItem[] row = new MessageListItem[1];
        waitFor("the row " + subject, () -> {
            ListView list = inbox.findViewById(android.R.id.list);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof MessageListItem
                        && subject.equals(((TextView) child.findViewById(R.id.subject)).getText().toString())) {
                    row[0] = (MessageListItem) child;
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static void tap(EmailActivity inbox, MessageListItem row) {
        ListView list = inbox.findViewById(android.R.id.list);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static Fragment waitForConversation(final EmailActivity inbox) throws Exception {
        waitFor("the conversation", () -> {
            Fragment shown = inbox.getFragmentManager().findFragmentById(R.id.fragment_container);
            return shown instanceof ValvozaMessageViewFragment && ((ValvozaMessageViewFragment) shown).getAmsCount() > 0;
        });
        return inbox.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void whileExchangeIsBlockedItsSetupShowsTheBlockAndSavesNothing() throws Exception {
        // the coupon update's audit goes to the Parse backend on loopback
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocalParseServer.start(mContext.getString(R.string.parse_app_id), mContext.getString(R.string.parse_client_key));
        ReflectionHelpers.setStaticField(AuditAndStateTracker.class, "s_auditAndStateTracker", null);
        ActiveSyncStandInServer server = new ActiveSyncStandInServer(ADDRESS, PASSWORD);
        server.start(0);
        try {
            // the block (feature EXCHANGE_LIMITED) as the coupon update records it
            AuditAndStateTracker.getInstance(mContext).reportCouponState(Device.getDeviceId(mContext),
                    "EXCHANGE_LIMITED", ParseCouponHelper.COUPON_ENABLED, null, "", true);

            AccountSelectionActivity selection = Robolectric.buildActivity(AccountSelectionActivity.class).setup().get();
            clickProvider(selection, "Exchange_setup");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(selection.getFragmentManager().findFragmentByTag("purchase_upgrade") instanceof AddExchangeAcountBlockedDialog);
            assertNull(shadowOf(selection).getNextStartedActivity());

            // an Exchange setup screen opened before the block came on: its Next shows the block too
            AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class,
                    AccountSetupBasics.actionSetupExchangeNormalModeIntent(selection)).setup().get();
            fillIn(basics, PASSWORD, server.getPort(), 0);
            basics.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(basics.getFragmentManager().findFragmentByTag("purchase_upgrade") instanceof AddExchangeAcountBlockedDialog);
            assertNull(shadowOf(basics).getNextStartedActivity());
            assertEquals(0, Account.getAllAccountIds(mContext).length);
            assertTrue(server.getRequests().isEmpty());
        } finally {
            server.stop();
            // the coupon state stays in the singleton, not in this test's app
            ReflectionHelpers.setStaticField(AuditAndStateTracker.class, "s_auditAndStateTracker", null);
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
