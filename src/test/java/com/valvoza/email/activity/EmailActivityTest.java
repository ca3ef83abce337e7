package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.Window;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.LoopbackAccount;
import com.valvoza.email.MainLooper;
import com.valvoza.email.MessagingController;
import com.valvoza.email.MessagingListener;
import com.valvoza.email.activity.compose.ComposeActivity;
import com.valvoza.email.activity.setup.AccountSettings;
import com.valvoza.email.activity.view.MailwiseAboutDialog;
import com.valvoza.email.AppStarted;
import com.valvoza.email.Controller;
import com.valvoza.email.R;
import com.valvoza.email.RefreshManager;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.share.ShareUtility;
import com.valvoza.emailcommon.share.SocialNetworks;
import com.valvoza.emailcommon.vip.VipContactStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The inbox host: the list of an account synced from GreenMail with its marks, the drawer and
 * the views it switches to, a group, the offline search, the conversation actions from swipe and
 * selection with their confirmation and undo, the outbox resend popup, and the conversation view
 * of a tapped conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {
    private Context mContext;
    private Account mAccount;
    private Mailbox mInbox;
    private Mailbox mTrash;
    private GreenMail mGreenMail;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AppStarted.settle(RuntimeEnvironment.getApplication());
        mAccount = EmailProviderTest.saveAccount(mContext, "dana@example.com");
        mInbox = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_INBOX, "INBOX");
        mTrash = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_TRASH, "Trash");
    }

    @After
    public void tearDown() {
        if (mGreenMail != null) {
            mGreenMail.stop();
        }
    }

    private static void collectTexts(View view, ArrayList<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor("the condition", 10000, condition);
    }

    private EmailActivity open(long accountId) {
        Intent intent = new Intent(mContext, EmailActivity.class).putExtra(Welcome.EXTRA_ACCOUNT_ID, accountId);
        return Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
    }

    private static MessageListFragment shownList(EmailActivity activity) {
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof MessageListFragment);
        return (MessageListFragment) shown;
    }

    /** The rows of the shown list once it is loaded and laid out. */
    private static List<MessageListItem> rows(EmailActivity activity) throws Exception {
        final MessageListFragment fragment = shownList(activity);
        waitFor(() -> fragment.mListAdapter.getCursor() != null);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ArrayList<MessageListItem> rows = new ArrayList<MessageListItem>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MessageListItem) {
                rows.add((MessageListItem) list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the back key does on a device (Robolectric's activity only finishes). */
    private static void back(EmailActivity activity) {
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
    }

    private static boolean isBold(TextView view) {
        Typeface typeface = view.getTypeface();
        return (typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0) || view.getPaint().isFakeBoldText();
    }

    /** Waits for the list's reload to show the subjects. */
    private static void expectSubjects(EmailActivity activity, String expected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(subjects(activity).toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, subjects(activity).toString());
    }

    private static List<String> subjects(EmailActivity activity) throws Exception {
        ArrayList<String> subjects = new ArrayList<String>();
        for (MessageListItem row : rows(activity)) {
            subjects.add(text(row, R.id.subject));
        }
        return subjects;
    }

    /** Runs the drawer's slide frame by frame, as the screen's drawing would. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static void openFromDrawer(EmailActivity activity, String name) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (name.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " not in the drawer");
    }

    private EmailContent.Message message(Account account, Mailbox mailbox, String from, String subject, long time,
            boolean read, boolean favorite) {
        EmailContent.Message message = new EmailContent.Message();
        message.mAccountKey = account.mId;
        message.mMailboxKey = mailbox.mId;
        message.mSubject = subject;
        message.mDisplayName = from.substring(0, from.indexOf(' '));
        message.mFrom = from;
        message.mTo = account.mEmailAddress;
        message.mTimeStamp = time;
        message.mFlagRead = read;
        message.mFlagFavorite = favorite;
        message.mFlagLoaded = 1;
        // shown at once, as the engine shows mail it does not digest
        message.mEngineFeedType = 2;
        message.mServerId = "uid-" + time;
        message.mText = subject + " text";
        message.save(mContext);
        return message;
    }

    private Account greenMailAccount(String address) {
        mGreenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mGreenMail.start();
        mGreenMail.setUser(address, address, "secret");
        Account account = LoopbackAccount.imap(mContext, address, "secret", mGreenMail.getImap().getPort(),
                mGreenMail.getSmtp().getPort());
        account.mDisplayName = "Home";
        account.mSenderName = "Dana Ray";
        account.mSyncInterval = 15;
        account.save(mContext);
        // as the account setup leaves it: synced automatically
        android.content.ContentResolver.setMasterSyncAutomatically(true);
        android.content.ContentResolver.setSyncAutomatically(new android.accounts.Account(address, "com.valvoza.email"),
                EmailContent.AUTHORITY, true);
        return Account.restoreAccountWithId(mContext, account.mId);
    }

    private static MimeMessage mime(String from, String name, String to, String subject, String text, long date)
            throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from, name));
        message.setRecipients(javax.mail.Message.RecipientType.TO, to);
        message.setSubject(subject);
        message.setSentDate(new Date(date));
        message.setText(text, "UTF-8");
        message.saveChanges();
        return message;
    }

    @Test
    public void anAccountSyncedFromGreenMailListsItsConversationsNewestFirstAndATapOpensOne() throws Exception {
        final Account account = greenMailAccount("dana@example.test");
        GreenMailUser user = mGreenMail.getManagers().getUserManager().getUser("dana@example.test");
        long now = System.currentTimeMillis();
        user.deliver(mime("ann@example.test", "Ann Lee", account.mEmailAddress, "Party", "Bring cake.", now - 60000));
        user.deliver(mime("lee@example.test", "Lee Park", account.mEmailAddress, "Quarterly report",
                "The numbers are in.", now - 3600000));
        // Ann's mail is read and starred on the server
        final javax.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mGreenMail.getImap().getPort(), account.mEmailAddress, "secret");
        final javax.mail.Folder folder = store.getFolder("INBOX");
        folder.open(javax.mail.Folder.READ_WRITE);
        for (javax.mail.Message m : folder.getMessages()) {
            if ("Party".equals(m.getSubject())) {
                m.setFlags(new Flags(Flags.Flag.SEEN), true);
                m.setFlags(new Flags(Flags.Flag.FLAGGED), true);
            }
        }
        folder.close(false);
        store.close();
        Controller.getInstance(mContext).updateMailboxList(account.mId);
        waitFor(() -> Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX) != Mailbox.NO_MAILBOX);
        final long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
        RefreshManager.getInstance(mContext).refreshMessageListUiDriven(account.mId, inboxId, true);
        waitFor(() -> EmailContent.count(mContext, EmailContent.Message.CONTENT_URI, "mailboxKey=" + inboxId, null) == 2);
        // the engine digests the synced mail, which shows its conversations
        ConversationViewTest engine = new ConversationViewTest();
        engine.loadEngine();
        for (long id : messageIds(inboxId)) {
            if (EmailContent.Message.restoreMessageWithId(mContext, id).mEngineFeedType == 0) {
                engine.digestAll(EmailContent.Message.restoreMessageWithId(mContext, id));
            }
        }

        final EmailActivity activity = open(account.mId);
        waitFor(() -> rows(activity).size() == 2);
        List<MessageListItem> rows = rows(activity);
        MessageListItem party = rows.get(0);
        MessageListItem report = rows.get(1);
        assertEquals("Party", text(party, R.id.subject));
        assertEquals("Ann Lee", text(party, R.id.senders));
        assertEquals("Quarterly report", text(report, R.id.subject));
        assertEquals("Lee Park", text(report, R.id.senders));
        assertEquals("The numbers are in.", text(report, R.id.snippet));
        // unread in bold, the star of the starred one
        assertTrue(isBold((TextView) report.findViewById(R.id.subject)));
        assertFalse(isBold((TextView) party.findViewById(R.id.subject)));
        assertEquals(R.drawable.ic_favorite_on,
                shadowOf(((ImageView) party.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_favorite_off,
                shadowOf(((ImageView) report.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId());

        ListView list = shownList(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(report, list.getPositionForView(report), report.mConversationId);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ValvozaMessageViewFragment);
        final Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        ConversationViewTest.waitFor(() -> ((ValvozaMessageViewFragment) shown).getAmsCount() > 0);
        List<View> messages = ConversationViewTest.layoutRows(
                (ListView) shown.getView().findViewById(R.id.valvoza_atomic_messages_list));
        assertEquals(1, messages.size());
        assertTrue(ConversationViewTest.rowText(messages.get(0)).contains("The numbers are in."));

        // starred in the conversation view, it is starred on the server without a refresh
        ConversationViewTest.amAction((ListView) shown.getView().findViewById(R.id.valvoza_atomic_messages_list), 0,
                R.id.valvoza_mark_favorite);
        waitFor(() -> {
            store.connect("127.0.0.1", mGreenMail.getImap().getPort(), account.mEmailAddress, "secret");
            try {
                folder.open(javax.mail.Folder.READ_ONLY);
                return folder.search(new javax.mail.search.FlagTerm(new Flags(Flags.Flag.FLAGGED), true)).length == 2;
            } finally {
                store.close();
            }
        });

        // a single-part HTML mail over 25 KB is listed after Refresh and opens with its whole body
        StringBuilder minutes = new StringBuilder();
        for (int i = 1; i <= 700; i++) {
            minutes.append("<p>Point ").append(i).append(" of the minutes: the team agreed.</p>");
        }
        MimeMessage big = mime("kim@example.test", "Kim Bell", account.mEmailAddress, "Minutes", "", now);
        big.setText(minutes + "<p>The end of the minutes.</p>", "UTF-8", "html");
        big.saveChanges();
        user.deliver(big);
        back(activity);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> EmailContent.count(mContext, EmailContent.Message.CONTENT_URI,
                "mailboxKey=" + inboxId + " AND flagLoaded=1", null) == 3);
        for (long id : messageIds(inboxId)) {
            engine.digestAll(EmailContent.Message.restoreMessageWithId(mContext, id));
        }
        expectSubjects(activity, "[Minutes, Party, Quarterly report]");
        MessageListItem minutesRow = rows(activity).get(0);
        list = shownList(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(minutesRow, list.getPositionForView(minutesRow), minutesRow.mConversationId);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ValvozaMessageViewFragment);
        final Fragment opened = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        ConversationViewTest.waitFor(() -> ((ValvozaMessageViewFragment) opened).getAmsCount() > 0);
        String shownText = ConversationViewTest.rowText(ConversationViewTest.layoutRows(
                (ListView) opened.getView().findViewById(R.id.valvoza_atomic_messages_list)).get(0));
        assertTrue(shownText, shownText.contains("Point 1 of") && shownText.contains("The end of the minutes."));
    }

    private long[] messageIds(long mailboxId) {
        android.database.Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=" + mailboxId, null, null);
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    @Test
    public void theDrawerOpensFromTheActionBarAndTheListFollowsTheViewItGives() throws Exception {
        Mailbox sent = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_SENT, "Sent");
        message(mAccount, mInbox, "Bob <bob@example.com>", "Old read", 1000L, true, false);
        message(mAccount, mInbox, "Vera <vera@example.com>", "From Vera", 2000L, false, false);
        message(mAccount, mInbox, "Bob <bob@example.com>", "Starred", 3000L, true, true);
        message(mAccount, sent, "Dana <dana@example.com>", "Sent mail", 4000L, true, false);
        Account other = EmailProviderTest.saveAccount(mContext, "dana@other.example");
        Mailbox otherInbox = EmailProviderTest.saveMailbox(mContext, other.mId, Mailbox.TYPE_INBOX, "INBOX");
        message(other, otherInbox, "Sam <sam@example.com>", "Other account", 5000L, false, false);
        VipContactStore.getInstance(mContext).addContact("vera@example.com", "Vera");
        mContext.getContentResolver().update(Conversation.CONTENT_URI_UPDATE_HIGHLIGHTS, null, null, null);

        EmailActivity activity = open(mAccount.mId);
        expectSubjects(activity, "[Starred, From Vera, Old read]");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        openFromDrawer(activity, "Unread");
        expectSubjects(activity, "[From Vera]");
        openFromDrawer(activity, "VIP");
        expectSubjects(activity, "[From Vera]");
        openFromDrawer(activity, "Starred");
        expectSubjects(activity, "[Starred]");
        openFromDrawer(activity, "All inboxes");
        expectSubjects(activity, "[Other account, Starred, From Vera, Old read]");
        openFromDrawer(activity, "Sent");
        expectSubjects(activity, "[Sent mail]");
        assertEquals("Sent", activity.getActionBar().getTitle());

        // the overflow menu opens the account's settings and the about dialog
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSettings.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.about);
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentByTag("MailwiseAboutDialog") instanceof MailwiseAboutDialog);
    }

    /** Taps the item of the options menu the activity's window builds, as a user would. */
    private static void tapMenuItem(EmailActivity activity, int id) {
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    @Test
    public void composeFromTheInboxSendsAMailToTheServer() throws Exception {
        Account account = greenMailAccount("dana@example.test");
        EmailProviderTest.saveMailbox(mContext, account.mId, Mailbox.TYPE_INBOX, "INBOX");
        EmailActivity inbox = open(account.mId);

        tapMenuItem(inbox, R.id.compose);
        Intent intent = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), intent.getComponent().getClassName());
        final ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        waitFor(() -> compose.getViewModel().getModel().getCurrentSlectedAccount() != null);
        assertEquals(account.mId, compose.getViewModel().getModel().getCurrentSlectedAccount().mId);
        ((TextView) compose.findViewById(R.id.to)).setText("ann@example.test");
        ((TextView) compose.findViewById(R.id.subject)).setText("Lunch");
        ((TextView) compose.findViewById(R.id.body_text)).setText("At noon.");
        shadowOf(compose).clickMenuItem(R.id.send);
        waitFor(() -> mGreenMail.getReceivedMessages().length == 1);
        assertEquals("Lunch", mGreenMail.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void helpShowsTheHelpCentersMessage() throws Exception {
        EmailActivity activity = open(mAccount.mId);
        tapMenuItem(activity, R.id.help);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mContext.getString(com.uservoice.uservoicesdk.R.string.uv_general_error_popup_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void eachShareChoiceHandsAnIntentToTheSystem() throws Exception {
        EmailActivity activity = open(mAccount.mId);
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        Menu choices = menu.findItem(R.id.share_us).getSubMenu();
        assertEquals(SocialNetworks.values().length, choices.size());
        tapMenuItem(activity, R.id.share_us);
        // one intent for each network: its share page, or the system's send
        HashSet<String> shared = new HashSet<String>();
        for (int i = 0; i < choices.size(); i++) {
            tapMenuItem(activity, choices.getItem(i).getItemId());
            shared.add(shadowOf(activity).getNextStartedActivity().toUri(0));
        }
        assertEquals(shared.toString(), choices.size(), shared.size());
    }

    @Test
    public void aShareNoAppTakesIsReportedAsFailedOnly() throws Exception {
        EmailActivity activity = open(mAccount.mId);
        // no app on the device opens the share page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final List<String> reported = new ArrayList<String>();
        ShareUtility.shareVia(activity, SocialNetworks.Facebook, new ShareUtility.ShareCallback() {
            public void onShareCompleted(SocialNetworks socialNetwork) { reported.add("completed"); }
            public void onShareFailed(SocialNetworks socialNetwork) { reported.add("failed"); }
        });
        assertEquals("[failed]", reported.toString());
    }

    @Test
    public void aGroupRowOpensTheGroup() throws Exception {
        EmailContent.Message m1 = message(mAccount, mInbox, "News <news@example.com>", "News 1", 1000L, false, false);
        EmailContent.Message m2 = message(mAccount, mInbox, "News <news@example.com>", "News 2", 2000L, false, false);
        message(mAccount, mInbox, "Bob <bob@example.com>", "Personal", 1500L, false, false);
        newsletterGroup(m1, m2);

        EmailActivity activity = open(mAccount.mId);
        MessageListItem group = null;
        for (MessageListItem row : rows(activity)) {
            if (row.mConversationType == Conversation.CONVERSATION_TYPE_GROUP) {
                group = row;
            }
        }
        assertEquals("Weekly news", text(group, R.id.subject));
        int mainRows = rows(activity).size();
        ListView list = shownList(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(group, list.getPositionForView(group), group.mConversationId);

        assertTrue(shownList(activity) instanceof ConversationGroupViewFragment);
        expectSubjects(activity, "[News 2, News 1]");
        assertEquals("2", text(shownList(activity).getView(), R.id.conversation_count_holder));
        back(activity);
        assertEquals(mainRows, rows(activity).size());
    }

    @Test
    public void aGroupDeletedFromTheInboxLeavesItsMessagesInOtherMailboxes() throws Exception {
        Mailbox sent = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_SENT, "Sent");
        EmailContent.Message m1 = message(mAccount, mInbox, "News <news@example.com>", "News 1", 1000L, false, false);
        EmailContent.Message m2 = message(mAccount, mInbox, "News <news@example.com>", "News 2", 2000L, false, false);
        EmailContent.Message reply = message(mAccount, sent, "Dana <dana@example.com>", "Re: News 1", 1500L, false,
                false);
        newsletterGroup(m1, m2, reply);

        EmailActivity activity = open(mAccount.mId);
        swipe(activity, "Weekly news", false);
        confirm("Delete");
        commit();
        waitFor(() -> mailboxOf(m1) == mTrash.mId && mailboxOf(m2) == mTrash.mId);
        Thread.sleep(500);
        assertEquals(sent.mId, mailboxOf(reply));
    }

    @Test
    public void theOfflineSearchFindsAMessage() throws Exception {
        message(mAccount, mInbox, "Bob <bob@example.com>", "Quarterly report", 1000L, false, false);
        message(mAccount, mInbox, "Bob <bob@example.com>", "Party", 2000L, false, false);
        EmailActivity activity = open(mAccount.mId);
        assertEquals(2, rows(activity).size());

        // the action bar's menu
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.search).isVisible());
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        search.setQuery("report", true);
        assertTrue(shownList(activity).getListContext().isSearch());
        expectSubjects(activity, "[Quarterly report]");
        back(activity);
        assertEquals(2, rows(activity).size());
    }

    /** A finger drawn across the row, as the swipe list follows it. */
    private static void swipe(EmailActivity activity, String subject, boolean toRight) throws Exception {
        View row = row(activity, subject);
        ListView list = shownList(activity).getView().findViewById(android.R.id.list);
        float y = row.getTop() + row.getHeight() / 2f;
        float from = toRight ? 40 : 440;
        float to = toRight ? 440 : 40;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, y, 0));
    }

    private static MessageListItem row(EmailActivity activity, String subject) throws Exception {
        for (MessageListItem row : rows(activity)) {
            if (subject.equals(text(row, R.id.subject))) {
                return row;
            }
        }
        throw new AssertionError("no row " + subject + " in " + subjects(activity));
    }

    /** Answers yes to the confirmation, whose text names the action. */
    private static void confirm(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(action));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View undoPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The undo popup's time runs out and the action runs. */
    private void commit() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
    }

    /** The "Weekly news" group, as the engine makes it for the first message, holding all of them */
    private void newsletterGroup(EmailContent.Message... messages) {
        long groupId = Conversation.createGroupConversationForEmail(mContext, messages[0], "hash-1", "Newsletters",
                "Weekly news", "News <news@example.com>");
        for (EmailContent.Message m : messages) {
            Conversation.addToGroupAndHandleDisplayFetures(mContext, m, groupId, true, "Newsletters", "Weekly news");
            ContentValues cv = new ContentValues();
            cv.put("groupConversationId", groupId);
            mContext.getContentResolver().update(
                    ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, m.mId), cv, null, null);
        }
    }

    private long mailboxOf(EmailContent.Message message) {
        EmailContent.Message now = EmailContent.Message.restoreMessageWithId(mContext, message.mId);
        return now == null ? -1 : now.mMailboxKey;
    }

    @Test
    public void aSwipeDeletesOrOpensTheRowsActionsWithConfirmationAndUndo() throws Exception {
        Mailbox projects = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_MAIL, "Projects");
        message(mAccount, mInbox, "Bob <bob@example.com>", "Keep", 1000L, false, false);
        final EmailContent.Message deleted = message(mAccount, mInbox, "Bob <bob@example.com>", "Delete me", 2000L,
                false, false);
        final EmailContent.Message moved = message(mAccount, mInbox, "Bob <bob@example.com>", "Move me", 3000L,
                false, false);
        EmailActivity activity = open(mAccount.mId);
        expectSubjects(activity, "[Move me, Delete me, Keep]");

        // a swipe to the left deletes (the default), after the confirmation; undo brings it back
        swipe(activity, "Delete me", false);
        confirm("Delete");
        expectSubjects(activity, "[Move me, Keep]");
        assertEquals("1 deleted", text(undoPopup(), com.valvoza.ui.R.id.text));
        undoPopup().findViewById(com.valvoza.ui.R.id.undo).performClick();
        expectSubjects(activity, "[Move me, Delete me, Keep]");
        commit();
        assertEquals(mInbox.mId, mailboxOf(deleted));

        swipe(activity, "Delete me", false);
        confirm("Delete");
        commit();
        waitFor(() -> mailboxOf(deleted) == mTrash.mId);
        expectSubjects(activity, "[Move me, Keep]");

        // a swipe to the right opens the row over its actions (the default); move asks where to
        swipe(activity, "Move me", true);
        assertEquals(View.GONE, row(activity, "Move me").findViewById(R.id.archive).getVisibility());
        row(activity, "Move me").findViewById(R.id.move).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm("Move");
        expectSubjects(activity, "[Keep]");
        // the move goes on to the server with the account's pending actions, on the thread of the app's
        // MessagingController, which outlives the test: waited for, or the provider that thread asks for after
        // the test is made on this test's database and the next test is handed it
        MessagingController controller = MessagingController.getInstance(mContext, Controller.getInstance(mContext));
        final AtomicBoolean upsynced = new AtomicBoolean();
        MessagingListener upsync = new MessagingListener() {
            @Override
            public void controllerCommandCompleted(boolean moreCommandsToRun) {
                if (!moreCommandsToRun && mailboxOf(moved) == projects.mId) {
                    upsynced.set(true);
                }
            }
        };
        controller.addListener(upsync);
        commit();
        waitFor(() -> mailboxOf(moved) == projects.mId);
        // (a thread that a leftover command of an earlier test ended runs nothing any more)
        Thread thread = ReflectionHelpers.getField(controller, "mThread");
        waitFor(() -> upsynced.get() || !thread.isAlive());
        controller.removeListener(upsync);

        // set to delete at once, a swipe asks nothing
        com.valvoza.emailcommon.Preferences.getPreferences(mContext)
                .setSwipeRightAction(com.valvoza.emailcommon.Preferences.SWIPE_ACTION_FORCE_DELETE);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        swipe(activity, "Keep", true);
        assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());
        expectSubjects(activity, "[]");
    }

    @Test
    public void selectedConversationsAreDeletedArchivedAndMovedFromTheActionMode() throws Exception {
        // a Gmail account archives into its All Mail
        Account gmail = EmailProviderTest.saveAccount(mContext, "dana@gmail.com");
        HostAuth recv = gmail.getOrCreateHostAuthRecv(mContext);
        recv.mAddress = "imap.gmail.com";
        recv.update(mContext, recv.toContentValues());
        Mailbox gmailInbox = EmailProviderTest.saveMailbox(mContext, gmail.mId, Mailbox.TYPE_INBOX, "INBOX");
        Mailbox allMail = EmailProviderTest.saveMailbox(mContext, gmail.mId, Mailbox.TYPE_MAIL, "[Gmail]/All Mail");
        Mailbox junk = EmailProviderTest.saveMailbox(mContext, gmail.mId, Mailbox.TYPE_JUNK, "Spam");
        final EmailContent.Message one = message(gmail, gmailInbox, "Bob <bob@example.com>", "One", 1000L, false, false);
        final EmailContent.Message two = message(gmail, gmailInbox, "Bob <bob@example.com>", "Two", 2000L, false, false);
        final EmailContent.Message three = message(gmail, gmailInbox, "Bob <bob@example.com>", "Three", 3000L, false,
                false);
        com.valvoza.emailcommon.Preferences.getPreferences(mContext).setConfirmBeforeArchive(false);
        EmailActivity activity = open(gmail.mId);
        expectSubjects(activity, "[Three, Two, One]");

        ActionMode mode = select(activity, "Three", "One");
        assertEquals("2", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.archive).isVisible());
        // the archive runs against this machine, not Gmail's server
        recv.mAddress = "127.0.0.1";
        recv.update(mContext, recv.toContentValues());
        mode.getMenu().performIdentifierAction(R.id.archive, 0);
        expectSubjects(activity, "[Two]");
        assertEquals("2 archived", text(undoPopup(), com.valvoza.ui.R.id.text));
        commit();
        waitFor(() -> mailboxOf(one) == allMail.mId && mailboxOf(three) == allMail.mId);

        mode = select(activity, "Two");
        mode.getMenu().performIdentifierAction(R.id.move, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm("Move");
        commit();
        waitFor(() -> mailboxOf(two) == junk.mId);

        openFromDrawer(activity, "Spam");
        mode = select(activity, "Two");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm("Delete");
        expectSubjects(activity, "[]");
        undoPopup().findViewById(com.valvoza.ui.R.id.undo).performClick();
        expectSubjects(activity, "[Two]");
    }

    /** Long presses the rows, as the list's selection mode has them checked. */
    private static ActionMode select(EmailActivity activity, String... subjects) throws Exception {
        ListView list = shownList(activity).getView().findViewById(android.R.id.list);
        for (String subject : subjects) {
            list.setItemChecked(list.getPositionForView(row(activity, subject)), true);
        }
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    @Test
    public void rightAfterItsSetupTheInboxWaitsForItsFoldersAndThePopupResendsTheOutbox() throws Exception {
        final Account account = greenMailAccount("dana@example.test");
        EmailContent.Message outgoing = new EmailContent.Message();
        outgoing.mAccountKey = account.mId;
        outgoing.mFrom = account.mEmailAddress;
        outgoing.mTo = "ann@example.test";
        outgoing.mSubject = "Agenda";
        outgoing.mText = "See you at noon.";
        outgoing.mTimeStamp = System.currentTimeMillis();
        outgoing.mFlagLoaded = 1;
        Controller.getInstance(mContext).saveToMailbox(outgoing, Mailbox.TYPE_OUTBOX);

        // no folder list yet: the inbox shows once it arrives
        final EmailActivity activity = open(account.mId);
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragment_container) != null);
        assertEquals(Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX),
                shownList(activity).getListContext().getMailboxId());

        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(mContext.getString(R.string.resend_messages_toast), text(popup, R.id.popup_message_text));
        assertEquals(0, mGreenMail.getReceivedMessages().length);
        popup.findViewById(R.id.popup_accept_button).performClick();
        waitFor(() -> mGreenMail.getReceivedMessages().length == 1);
        assertEquals("Agenda", mGreenMail.getReceivedMessages()[0].getSubject());
    }

}
