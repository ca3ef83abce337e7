package com.valvoza.booklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.booklib.clients.BookExternalInterfaceIntentService;
import com.valvoza.booklib.data.SyncCatalog.EmailDownloadPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailFilteringPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailReportingPhase;
import com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands;
import com.valvoza.booklib.engines.reports.ReportAgent;
import com.valvoza.booklib.init.ObjectGraphManager;
import com.valvoza.booklib.provider.BookContent.BookEmailHeader;
import com.valvoza.booklib.pubsub.BookAlarmManagerIntentFactory;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.pubsub.BookIntentService;
import com.valvoza.booklib.standin.ReportStandInServer;
import com.valvoza.booklib.utils.AccountDataUtil;
import com.valvoza.email.AppStarted;
import com.valvoza.email.Controller;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.email.MainLooper;
import com.valvoza.email.MessagingController;
import com.valvoza.email.R;
import com.valvoza.email.RefreshManager;
import com.valvoza.email.service.BookMailService;
import com.valvoza.emailcommon.BookSyncStatusValues;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.billingmanager.AuditAndStateTracker;
import com.valvoza.emailcommon.billingmanager.BillingGracePeriodManager;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.exchange.ExchangeService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Book's workflow as the app runs it: the daily workflow alarm set at init runs one cycle over an
 * IMAP account on GreenMail (the local scan of the provider's messages and their headers, the
 * subject and sender-domain filter with the configuration the report stand-in serves, the body
 * download of the interesting ones through BookMailService, the report to the stand-in) until the
 * sync status is FullyComplete; the charger broadcast then sets the next cycle's alarm. Where Book
 * is remotely blocked, the init sets no alarm and a workflow alarm runs no cycle. An Exchange
 * account's mail command goes on to the Exchange service. A body the server no longer has is asked
 * for again in the next cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class BookWorkflowTest {
    private static final String ADDRESS = "dana@example.test";
    private static final String PASSWORD = "secret";

    private Application mApp;
    private GreenMail mGreenMail;
    private GreenMailUser mUser;
    private ReportStandInServer mReportServer;
    private final BookServices mBook = new BookServices(20000, BookIntentService.class,
            BookExternalInterfaceIntentService.class, BookMailService.class);

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Android grants an app of targetSdk 22 its manifest's permissions at install
        shadowOf(mApp).grantPermissions(mApp.getPackageManager()
                .getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the statistics go to the Parse backend on loopback
        LocalParseServer.start(mApp.getString(R.string.parse_app_id), mApp.getString(R.string.parse_client_key));
        AppStarted.settle(mApp);
        // the process-wide singletons still hold the app of this class's other test
        ReflectionHelpers.setStaticField(BookManager.class, "sInstace", null);
        ReflectionHelpers.setStaticField(ObjectGraphManager.class, "sInstace", null);
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        ReflectionHelpers.setStaticField(AuditAndStateTracker.class, "s_auditAndStateTracker", null);
        ReflectionHelpers.setStaticField(BillingManager.class, "s_BillingManager", null);
        ReflectionHelpers.setStaticField(BillingGracePeriodManager.class, "s_BillingGracePeriodManager", null);
        ReflectionHelpers.setStaticField(Controller.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MessagingController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RefreshManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BookMailService.class, "sBookListener", null);

        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mUser = mGreenMail.setUser(ADDRESS, ADDRESS, PASSWORD);
        mReportServer = new ReportStandInServer(0);
        mReportServer.setFilter("(?i)\\border\\b");
        mReportServer.setSenders(Arrays.asList("bookshop.test"));
        mReportServer.start();
        System.setProperty(ReportAgent.REPORT_SERVER_SETTING, mReportServer.getAddress());

        // the device: on the AC charger, battery full, on Wi-Fi; the user lets Book run here
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Preferences.getPreferences(mApp).setEnableBookCapability(true);
    }

    @After
    public void tearDown() {
        System.clearProperty(ReportAgent.REPORT_SERVER_SETTING);
        mReportServer.stop();
        mGreenMail.stop();
    }

    @Test
    public void theWorkflowAlarmRunsOneFullCycleAndTheChargerSchedulesTheNext() throws Exception {
        deliver("orders@mail.bookshop.test", "Your order has shipped", "Tracking number 1Z999.");
        deliver("news@elsewhere.test", "Your order is ready", "Pick it up today.");
        deliver("news@bookshop.test", "Weekly newsletter", "New titles this week.");
        Account account = imapAccountWithItsInboxSynced();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        BookIntentService.actionInit(mApp);
        mBook.runUntil(() -> true);
        ShadowAlarmManager.ScheduledAlarm workflowAlarm = alarmOf(alarms,
                BookAlarmManagerIntentFactory.getPendingIntentForIntervalAlarm(mApp, BookAlarmType.WorkFlowManager));
        assertNotNull("the daily workflow alarm", workflowAlarm);

        alarms.fireAlarm(workflowAlarm);
        mBook.runUntil(
                () -> Preferences.getPreferences(mApp).getBookSyncStatus() == BookSyncStatusValues.FullyComplete);
        mBook.runUntil(() -> true);

        // the three messages were scanned from the provider with their headers and filtered
        Map<String, BookEmailHeader> rows = BookServices.bookRows(mApp, account.mId);
        assertEquals(rows.keySet().toString(), 3, rows.size());
        BookEmailHeader shipped = rows.get("Your order has shipped");
        assertEquals("orders@mail.bookshop.test", shipped.senderAddress);
        assertEquals(EmailFilteringPhase.Interesting, shipped.filterPhase);
        assertEquals(EmailFilteringPhase.Filtered, rows.get("Your order is ready").filterPhase);
        assertEquals(EmailFilteringPhase.Filtered, rows.get("Weekly newsletter").filterPhase);
        // only the interesting one's body came from the IMAP server, and the report server has it
        assertEquals(EmailDownloadPhase.BodyDownloaded, shipped.downloadPhase);
        assertEquals(EmailDownloadPhase.HeaderDownloaded, rows.get("Weekly newsletter").downloadPhase);
        List<String> mailCommands = mBook.actionsRunBy(BookMailService.class);
        assertTrue(mailCommands.toString(),
                mailCommands.contains(MailServiceExplicitCommands.ACTION_FULL_BODY_DOWNLOAD));
        List<ReportStandInServer.ReportedEmail> reported = mReportServer.getReportedEmails();
        assertEquals(1, reported.size());
        assertTrue(reported.get(0).body, reported.get(0).body.contains("Tracking number 1Z999."));
        assertEquals(new AccountDataUtil(mApp).getMailWiseId(), reported.get(0).mailwiseId);
        assertEquals(EmailReportingPhase.Reported, shipped.reportPhase);
        assertEquals(BookSyncStatusValues.FullyComplete, Preferences.getPreferences(mApp).getBookSyncStatus());

        // plugged in: the next cycle's workflow alarm is set, a few seconds ahead
        long pluggedIn = System.currentTimeMillis();
        mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        mBook.runUntil(() -> true);
        ShadowAlarmManager.ScheduledAlarm next = alarmOf(alarms,
                BookAlarmManagerIntentFactory.getPendingIntentForAlarm(mApp, BookAlarmType.WorkFlowManager));
        assertNotNull("the next cycle's alarm", next);
        assertTrue(next.triggerAtTime >= pluggedIn && next.triggerAtTime <= System.currentTimeMillis() + 5000);
    }

    @Test
    public void aBodyTheServerNoLongerHasIsAskedForAgainInTheNextCycle() throws Exception {
        deliver("orders@mail.bookshop.test", "Your order has shipped", "Tracking number 1Z999.");
        Account account = imapAccountWithItsInboxSynced();
        // deleted on the server after the app synced it
        Store store = mGreenMail.getImap().createStore();
        store.connect(ADDRESS, PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        store.close();

        BookIntentService.onAlarm(mApp, BookAlarmType.WorkFlowManager);
        mBook.runUntil(
                () -> Preferences.getPreferences(mApp).getBookSyncStatus() == BookSyncStatusValues.FullyComplete);
        mBook.runUntil(() -> true);

        assertTrue(mBook.actionsRunBy(BookMailService.class)
                .contains(MailServiceExplicitCommands.ACTION_FULL_BODY_DOWNLOAD));
        assertTrue(mReportServer.getReportedEmails().isEmpty());
        BookEmailHeader shipped = BookServices.bookRows(mApp, account.mId).get("Your order has shipped");
        assertEquals(EmailFilteringPhase.Interesting, shipped.filterPhase);
        // waiting for its body again, as before it was asked for
        assertEquals(EmailDownloadPhase.HeaderDownloaded, shipped.downloadPhase);
    }

    @Test
    public void whereBookIsRemotelyBlockedTheInitSetsNoAlarmAndTheWorkflowRunsNoCycle() throws Exception {
        deliver("orders@mail.bookshop.test", "Your order has shipped", "Tracking number 1Z999.");
        Account account = imapAccountWithItsInboxSynced();
        // the block Book reads (feature MAILWISE_1), here as the coupon state the app keeps
        AuditAndStateTracker.getInstance(mApp).reportCouponState(new AccountDataUtil(mApp).getMailWiseId(),
                "MAILWISE_1", ParseCouponHelper.COUPON_ENABLED, null, "", false);
        assertTrue(BillingManager.getInstance(mApp).isBookBlocked());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        BookIntentService.actionInit(mApp);
        mBook.runUntil(() -> true);
        assertNull(alarmOf(alarms,
                BookAlarmManagerIntentFactory.getPendingIntentForIntervalAlarm(mApp, BookAlarmType.WorkFlowManager)));

        // an alarm left from before the block
        BookIntentService.onAlarm(mApp, BookAlarmType.WorkFlowManager);
        mBook.runUntil(() -> true);
        mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        mBook.runUntil(() -> true);

        assertEquals(0, BookServices.bookRows(mApp, account.mId).size());
        assertTrue(mBook.actionsRunBy(BookMailService.class).isEmpty());
        assertTrue(mReportServer.getReportedEmails().isEmpty());
        assertEquals(BookSyncStatusValues.None, Preferences.getPreferences(mApp).getBookSyncStatus());
        assertNull(alarmOf(alarms,
                BookAlarmManagerIntentFactory.getPendingIntentForAlarm(mApp, BookAlarmType.WorkFlowManager)));
    }

    @Test
    public void anExchangeAccountsMailCommandGoesToTheExchangeService() throws Exception {
        Account account = new Account();
        account.mEmailAddress = ADDRESS;
        HostAuth recv = account.getOrCreateHostAuthRecv(mApp);
        recv.mProtocol = "eas";
        recv.mAddress = "127.0.0.1";
        recv.setLogin(ADDRESS, PASSWORD);
        account.save(mApp);
        Bundle bundle = new Bundle();
        bundle.putString("command", "the sync command");

        new MailServiceExplicitCommands(mApp).fullyDownloadPendingEmails(account.mId, 7, Arrays.asList("s1", "s2"),
                bundle);
        mBook.runUntil(() -> true);

        assertEquals(1, mBook.mOthers.size());
        Intent exchange = mBook.mOthers.get(0);
        assertEquals(ExchangeService.class.getName(), exchange.getComponent().getClassName());
        assertEquals(MailServiceExplicitCommands.ACTION_FULL_BODY_DOWNLOAD, exchange.getAction());
        assertEquals(account.mId, exchange.getLongExtra("com.valvoza.email.intent.extra.ACCOUNT", -1));
        assertEquals(7, exchange.getLongExtra("com.valvoza.email.intent.extra.MAILBOX_ID", -1));
        assertEquals(Arrays.asList("s1", "s2"),
                exchange.getStringArrayListExtra("com.valvoza.email.intent.extra.EMAIL_IDS"));
        assertEquals("the sync command",
                exchange.getBundleExtra("com.valvoza.email.intent.extra.BUNDLE").getString("command"));
    }

    private void deliver(String from, String subject, String text) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(javax.mail.Message.RecipientType.TO, ADDRESS);
        message.setSubject(subject);
        message.setText(text, "UTF-8");
        message.saveChanges();
        mUser.deliver(message);
    }

    /** An IMAP account on GreenMail whose folder list and inbox the app has synced, as account setup does. */
    private Account imapAccountWithItsInboxSynced() throws Exception {
        Account account = LoopbackAccount.imap(mApp, ADDRESS, PASSWORD, mGreenMail.getImap().getPort(),
                mGreenMail.getSmtp().getPort());
        account.mDisplayName = "Work";
        account.save(mApp);
        final long accountId = account.mId;
        Controller.getInstance(mApp).updateMailboxList(accountId);
        waitFor(() -> Mailbox.findMailboxOfType(mApp, accountId, Mailbox.TYPE_INBOX) != Mailbox.NO_MAILBOX);
        final long inboxId = Mailbox.findMailboxOfType(mApp, accountId, Mailbox.TYPE_INBOX);
        final int delivered = mGreenMail.getReceivedMessages().length;
        assertTrue(RefreshManager.getInstance(mApp).refreshMessageListUiDriven(accountId, inboxId, true));
        waitFor(() -> EmailContent.count(mApp, EmailContent.Message.CONTENT_URI, "mailboxKey=?",
                new String[] { Long.toString(inboxId) }) == delivered);
        shadowOf(mApp).clearStartedServices();
        return account;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor("the condition", 10000, condition);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmOf(ShadowAlarmManager alarms, android.app.PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (operation.equals(alarm.operation)) {
                return alarm;
            }
        }
        return null;
    }
}
