package com.valvoza.exchange.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.valvoza.booklib.BookManager;
import com.valvoza.booklib.BookServices;
import com.valvoza.booklib.clients.BookExternalInterfaceIntentService;
import com.valvoza.booklib.data.SyncCatalog.EmailDownloadPhase;
import com.valvoza.booklib.data.SyncCatalog.EmailFilteringPhase;
import com.valvoza.booklib.engines.emailsync.MailServiceExplicitCommands;
import com.valvoza.booklib.engines.reports.ReportAgent;
import com.valvoza.booklib.init.ObjectGraphManager;
import com.valvoza.booklib.provider.BookContent.BookEmailHeader;
import com.valvoza.booklib.pubsub.BookAlarmManagerIntentFactory;
import com.valvoza.booklib.pubsub.BookAlarmType;
import com.valvoza.booklib.pubsub.BookIntentService;
import com.valvoza.booklib.standin.ReportStandInServer;
import com.valvoza.email.AppStarted;
import com.valvoza.email.service.BookMailService;
import com.valvoza.emailcommon.BookSyncStatusValues;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.parseimpl.ParseHelper;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.service.EmailServiceUtils;
import com.valvoza.exchange.EasSyncService;
import com.valvoza.exchange.ExchangeService;
import com.valvoza.exchange.HtmlBodyFetchRequest;
import com.valvoza.exchange.standin.ActiveSyncStandInServer;
import com.valvoza.exchange.standin.ActiveSyncStandInServer.StoredMessage;
import com.valvoza.exchange.utility.EasPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Exchange jobs against the ActiveSync stand-in on loopback: headers of a date range found by
 * the extended search, full bodies fetched by search id, Book's workflow over an Exchange account
 * (its EAS strategy's commands run by the ExchangeService), an HTML body loaded into the message's
 * body, the account check of setup, the inbox synced both ways; and the rules they rest on (Wi-Fi
 * for fetching, targets halved on store status 12, the device id gate, provisioning).
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveSyncTest {
    private static final String USER = "kim@example.test";
    private static final String PASSWORD = "secret";
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    private ActiveSyncStandInServer mServer;
    private Context mContext;
    private Account mAccount;
    private long mNow;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = new ActiveSyncStandInServer(USER, PASSWORD);
        mServer.start(0);
        mAccount = new Account();
        mAccount.mEmailAddress = USER;
        mAccount.mDisplayName = USER;
        HostAuth recv = mAccount.getOrCreateHostAuthRecv(mContext);
        recv.mProtocol = "eas";
        recv.mAddress = "127.0.0.1";
        recv.mPort = mServer.getPort();
        recv.setLogin(USER, PASSWORD);
        mAccount.mHostAuthSend = recv;
        mAccount.save(mContext);
        // The targets are kept per account across runs of the process
        EasPreferences.getInstance(mContext).setEasExtendedSearchTargetCount(mAccount.mId, 50);
        EasPreferences.getInstance(mContext).setEasExtendedSearchMinTargetCount(mAccount.mId, 10);
        mNow = System.currentTimeMillis() / 1000 * 1000;
        setWifi(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** One message every 6 hours going back from an hour ago, oldest last */
    private List<StoredMessage> addMessages(int count) {
        List<StoredMessage> messages = new ArrayList<StoredMessage>();
        for (int i = 0; i < count; i++) {
            messages.add(mServer.addMessage("\"Sender " + i + "\" <sender" + i + "@example.test>", USER,
                    "Subject " + i, mNow - HOUR - i * 6 * HOUR, "Text " + i, "<p>Html " + i + "</p>"));
        }
        return messages;
    }

    @Test
    public void headersSearchNarrowsTheRangeAndFetchesItsHeaders() throws Exception {
        List<StoredMessage> stored = addMessages(80);
        long start = mNow - 30 * DAY;
        List<EmailContent.Message> found = new ArrayList<EmailContent.Message>();

        // 80 messages since the start: over 50, so the end is pulled back to mid-range (15 days
        // ago), which holds the 20 oldest
        assertTrue(ExtendedSearch.searchForHeadersInRange(mContext, mAccount.mId, start, 0, found));

        assertEquals(20, found.size());
        for (EmailContent.Message msg : found) {
            StoredMessage expected = null;
            for (StoredMessage s : stored) {
                if (s.longId.equals(msg.mProtocolSearchInfo)) {
                    expected = s;
                }
            }
            assertTrue(stored.indexOf(expected) >= 60);
            assertEquals(expected.subject, msg.mSubject);
            assertEquals(expected.received, msg.mTimeStamp);
            assertTrue(msg.mFrom.contains(expected.from.substring(expected.from.indexOf('<') + 1, expected.from.indexOf('>'))));
            assertEquals(mAccount.mId, msg.mAccountKey);
            assertEquals(-1L, msg.mMailboxKey);
        }
        assertEquals(20, found.stream().map(m -> m.mProtocolSearchInfo).distinct().count());
    }

    @Test
    public void headersOfALargeRangeArePagedOnWifiOnly() throws Exception {
        addMessages(40);
        List<EmailContent.Message> found = new ArrayList<EmailContent.Message>();
        // 40 within the targets: the whole range up to now, fetched in pages of 25
        assertFalse(ExtendedSearch.searchForHeadersInRange(mContext, mAccount.mId, mNow - 30 * DAY, 0, found));
        assertEquals(40, found.size());

        setWifi(false);
        try {
            ExtendedSearch.searchForHeadersInRange(mContext, mAccount.mId, mNow - 30 * DAY, 0, found);
            fail("fetched without Wi-Fi");
        } catch (MessagingException e) {
            assertEquals(40, found.size());
        }
    }

    @Test
    public void storeStatus12HalvesTheStoredTargetsAndFails() throws Exception {
        addMessages(5);
        mServer.setSearchStoreStatus(12);
        try {
            ExtendedSearch.searchForHeadersInRange(mContext, mAccount.mId, mNow - 30 * DAY, 0,
                    new ArrayList<EmailContent.Message>());
            fail("store status 12 taken as success");
        } catch (MessagingException e) {
            assertEquals(25, EasPreferences.getInstance(mContext).getEasExtendedSearchTargetCount(mAccount.mId, 0));
            assertEquals(5, EasPreferences.getInstance(mContext).getEasExtendedSearchMinTargetCount(mAccount.mId, 0));
        }
    }

    @Test
    public void fullBodiesAreFetchedAsMimeBySearchId() throws Exception {
        List<StoredMessage> stored = addMessages(3);
        List<EmailContent.Message> bodies = new ArrayList<EmailContent.Message>();

        int count = ExtendedSearch.fetchFullBodies(mContext, mAccount.mId, -1L,
                Arrays.asList(stored.get(2).longId, "RgAAAAunknown", stored.get(0).longId), bodies);

        assertEquals(2, count);
        assertEquals(stored.get(2).longId, bodies.get(0).mProtocolSearchInfo);
        assertEquals(stored.get(0).longId, bodies.get(1).mProtocolSearchInfo);
        assertEquals(stored.get(2).mime(), bodies.get(0).mText);
        assertEquals("Subject 0", bodies.get(1).mSubject);
    }

    @Test
    public void booksExchangeStrategyFindsHeadersAndDownloadsBodiesThroughTheExchangeService() throws Exception {
        Context app = mContext;
        AppStarted.settle(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(BookManager.class, "sInstace", null);
        ReflectionHelpers.setStaticField(ObjectGraphManager.class, "sInstace", null);
        // No Parse backend runs here: as if the app had just tried to log in to it, so Book's
        // statistics step doesn't wait on the login's retries
        ReflectionHelpers.setStaticField(ParseHelper.class, "mLastLoginAttemptAttempt", System.currentTimeMillis());
        mServer.addMessage("<orders@mail.bookshop.test>", USER, "Your order has shipped", mNow - 2 * DAY,
                "Tracking number 1Z999.", "<p>Tracking number 1Z999.</p>");
        mServer.addMessage("<news@bookshop.test>", USER, "Weekly newsletter", mNow - 3 * DAY, "New titles.", "<p>New titles.</p>");
        ReportStandInServer reports = new ReportStandInServer(0);
        reports.setFilter("(?i)\\border\\b");
        reports.setSenders(Arrays.asList("bookshop.test"));
        reports.start();
        System.setProperty(ReportAgent.REPORT_SERVER_SETTING, reports.getAddress());
        try {
            // the device: charging on Wi-Fi; the user lets Book run here
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
            Preferences.getPreferences(app).setEnableBookCapability(true);

            BookIntentService.actionInit(app);
            BookServices services = new BookServices(30000, BookIntentService.class,
                    BookExternalInterfaceIntentService.class, BookMailService.class, ExchangeService.class);
            services.runUntil(() -> true);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            PendingIntent workflow = BookAlarmManagerIntentFactory.getPendingIntentForIntervalAlarm(app,
                    BookAlarmType.WorkFlowManager);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (workflow.equals(alarm.operation)) {
                    alarms.fireAlarm(alarm);
                }
            }
            services.runUntil(
                    () -> Preferences.getPreferences(app).getBookSyncStatus() == BookSyncStatusValues.FullyComplete);

            // the headers of the range came from the stand-in's search, the interesting one's body
            // through ItemOperations, both run by the Exchange service
            List<String> commands = services.actionsRunBy(ExchangeService.class);
            assertTrue(commands.toString(), commands.contains(MailServiceExplicitCommands.ACTION_DISCOVER_EMAILS));
            assertTrue(commands.toString(), commands.contains(MailServiceExplicitCommands.ACTION_FULL_BODY_DOWNLOAD));
            Map<String, BookEmailHeader> rows = BookServices.bookRows(mContext, mAccount.mId);
            BookEmailHeader shipped = rows.get("Your order has shipped");
            assertEquals("orders@mail.bookshop.test", shipped.senderAddress);
            assertEquals(EmailFilteringPhase.Interesting, shipped.filterPhase);
            assertEquals(EmailDownloadPhase.BodyDownloaded, shipped.downloadPhase);
            assertEquals(EmailDownloadPhase.HeaderDownloaded, rows.get("Weekly newsletter").downloadPhase);
            List<String> cmds = new ArrayList<String>();
            for (ActiveSyncStandInServer.Request request : mServer.getRequests()) {
                cmds.add(request.cmd);
            }
            assertTrue(cmds.toString(), cmds.contains("Search") && cmds.contains("ItemOperations"));
            assertEquals(1, reports.getReportedEmails().size());
            assertTrue(reports.getReportedEmails().get(0).body.contains("Tracking number 1Z999."));
        } finally {
            System.clearProperty(ReportAgent.REPORT_SERVER_SETTING);
            reports.stop();
        }
    }

    @Test
    public void htmlBodyIsLoadedIntoTheMessageBody() throws Exception {
        StoredMessage stored = addMessages(2).get(1);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = mAccount.mId;
        inbox.mServerId = ActiveSyncStandInServer.INBOX_ID;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.save(mContext);
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = mAccount.mId;
        message.mMailboxKey = inbox.mId;
        message.mServerId = stored.serverId;
        message.save(mContext);

        EasSyncService svc = EasSyncService.setupServiceForAccount(mContext, mAccount);
        new HtmlBodyLoader(svc, new HtmlBodyFetchRequest(message.mId, stored.serverId)).loadHtmlBody(mContext, inbox);

        assertEquals(stored.html, EmailContent.Body.restoreBodyWithMessageId(mContext, message.mId).mHtmlContent);
    }

    @Test
    public void commandsGoUnderTheSafeDeviceIdUntilTheBypassCodeIsEntered() throws Exception {
        addMessages(1);
        ExtendedSearch.searchForHeadersInRange(mContext, mAccount.mId, mNow - DAY, 0, new ArrayList<EmailContent.Message>());
        List<ActiveSyncStandInServer.Request> requests = mServer.getRequests();
        // Asked for provisioning, the client provisions (two steps) and sends the search again
        assertEquals(Arrays.asList("Search", "Provision", "Provision", "Search"),
                requests.stream().map(r -> r.cmd).collect(java.util.stream.Collectors.toList()).subList(0, 4));
        for (ActiveSyncStandInServer.Request request : requests) {
            assertTrue(request.deviceId, request.deviceId.startsWith("MailWiseSafe"));
            assertEquals("14.1", request.protocolVersion);
            assertEquals(USER, request.user);
        }

        Preferences.getPreferences(mContext).setExchangeBypassCodeEntered();
        ExtendedSearch.searchForHeadersInRange(mContext, mAccount.mId, mNow - DAY, 0, new ArrayList<EmailContent.Message>());
        requests = mServer.getRequests();
        String deviceId = requests.get(requests.size() - 1).deviceId;
        assertTrue(deviceId, deviceId.startsWith("Mailwise") && !deviceId.startsWith("MailWiseSafe"));
    }

    private void runExchangeService(Intent intent) {
        Robolectric.buildIntentService(ExchangeService.class, intent).create().handleIntent();
    }

    private Map<String, EmailContent.Message> messagesOf(long mailboxId) {
        Map<String, EmailContent.Message> messages = new HashMap<String, EmailContent.Message>();
        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.CONTENT_PROJECTION, "mailboxKey=?", new String[] { Long.toString(mailboxId) }, null);
        while (c.moveToNext()) {
            EmailContent.Message message = EmailContent.getContent(c, EmailContent.Message.class);
            messages.put(message.mServerId, message);
        }
        c.close();
        return messages;
    }

    @Test
    public void inboxSyncTakesTheServersMailAndGivesItTheUsersChanges() throws Exception {
        List<StoredMessage> stored = addMessages(4);
        // A new account: its folders, then at once its inbox
        runExchangeService(new Intent().putExtra(EmailServiceUtils.EXTRA_ACCOUNT_ID, mAccount.mId));

        Mailbox inbox = Mailbox.restoreMailboxWithId(mContext,
                Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_INBOX));
        assertEquals(8 | 16, inbox.mFlags);
        assertTrue(inbox.mSyncKey, inbox.mSyncKey != null && !"0".equals(inbox.mSyncKey));
        Map<String, EmailContent.Message> messages = messagesOf(inbox.mId);
        assertEquals(4, messages.size());
        EmailContent.Message first = messages.get(stored.get(0).serverId);
        assertEquals("Subject 0", first.mSubject);
        assertEquals(stored.get(0).received, first.mTimeStamp);
        assertEquals(1, first.mFlagLoaded);
        assertEquals(stored.get(0).html, EmailContent.Body.restoreBodyWithMessageId(mContext, first.mId).mHtmlContent);

        // The user reads one, flags one and deletes one; the server no longer holds the fourth
        ContentValues cv = new ContentValues();
        cv.put("flagRead", true);
        EmailContent.update(mContext, EmailContent.Message.CONTENT_URI, first.mId, cv);
        cv = new ContentValues();
        cv.put("flagFavorite", true);
        EmailContent.update(mContext, EmailContent.Message.CONTENT_URI, messages.get(stored.get(1).serverId).mId, cv);
        cv = new ContentValues();
        cv.put("mailboxKey", Mailbox.findMailboxOfType(mContext, mAccount.mId, Mailbox.TYPE_TRASH));
        EmailContent.update(mContext, EmailContent.Message.CONTENT_URI, messages.get(stored.get(2).serverId).mId, cv);
        stored.get(3).collectionId = "3";
        runExchangeService(new Intent(EmailServiceUtils.ACTION_EXCHANGE_SYNC)
                .putExtra(EmailServiceUtils.EXTRA_ACCOUNT_ID, mAccount.mId));

        assertTrue(stored.get(0).read && !stored.get(1).read);
        assertTrue(stored.get(1).flagged && !stored.get(0).flagged);
        assertEquals(Arrays.asList(stored.get(2), stored.get(3)), mServer.getMessages("3"));
        assertEquals(new HashSet<String>(Arrays.asList(stored.get(0).serverId, stored.get(1).serverId)),
                messagesOf(inbox.mId).keySet());
        assertEquals(0, EmailContent.count(mContext, EmailContent.Message.UPDATED_CONTENT_URI, null, null));
    }

    @Test
    public void accountCheckKeepsTheServerVersionAndRefusesAWrongPassword() throws Exception {
        EasSyncService.validateAccount(mContext, mAccount);
        assertEquals("14.1", mAccount.mProtocolVersion);
        assertEquals(Arrays.asList("FolderSync", "Provision", "Provision", "FolderSync"),
                mServer.getRequests().stream().map(r -> r.cmd).collect(java.util.stream.Collectors.toList()));

        mAccount.getOrCreateHostAuthRecv(mContext).setLogin(USER, "wrong");
        try {
            EasSyncService.validateAccount(mContext, mAccount);
            fail("wrong password taken");
        } catch (MessagingException e) {
            assertEquals(MessagingException.AUTHENTICATION_FAILED, e.getExceptionType());
        }
    }
}
