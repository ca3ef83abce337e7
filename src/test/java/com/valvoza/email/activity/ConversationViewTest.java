package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.email.AppStarted;
import com.valvoza.email.MainLooper;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.AtomicMessageButtonOnClickListner;
import com.valvoza.email.engine.database.connection.SqlLiteConnectionSourceFactory;
import com.valvoza.email.activity.compose.ComposeActivity;
import com.valvoza.email.activity.compose.ComposeActivityCostants;
import com.valvoza.email.activity.rate.RateMeDialog;
import com.valvoza.email.activity.uniquenotifications.UniqueNotificationsSettingsActivity;
import com.valvoza.email.activity.view.DonationDialog;
import com.valvoza.email.activity.vip.VipContactPopup;
import com.valvoza.email.activity.vip.VipContactsSettingsActivity;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.email.provider.EmailProvider;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommerceType;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.pool.PooledFactory;
import com.valvoza.engine.EngineDigestTaskAdder;
import com.valvoza.engine.EngineFeeder;
import com.valvoza.engine.EngineTaskQueue;
import com.valvoza.engine.common.EngineStateCallback;
import com.valvoza.engine.service.MarkEngineFeedTypeOnEmailService;
import com.valvoza.engine.service.SearchNewEmailsForFeedEngineService;
import com.valvoza.engine.tasks.LoadEngineTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The conversation view (ValvozaMessageViewFragment) on a conversation the engine digested: one
 * row per atomic message with its sender and text, collapse and open, and the two mended slips;
 * leaving it for the list may bring the rate-me dialog or the donation reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

    /** What the host heard from the view. */
    static class RecordingCallback extends MessageViewFragment.EmptyCallback {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onContactSettings(String emailAddress, String displayName) {
            calls.add("contact " + emailAddress + " / " + displayName);
        }

        @Override
        public void onChangeView(long conversationId, long messageId, byte reason) {
            calls.add("changeView " + reason);
        }
    }

    private final Application mContext = RuntimeEnvironment.getApplication();
    private EmailActivity mActivity;
    private EmailContent.Message mFirst;
    private EmailContent.Message mSecond;
    private EmailContent.Message mThird;
    private Account mAccount;
    private Mailbox mInbox;
    private EngineFeeder mFeeder;

    @Before
    public void setUp() throws Exception {
        // Each test has a new app, but JVM statics stay: threads the test before left running may have
        // bound the mail provider to that test's app and database, and the background digestion keeps
        // the account states it read there.
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        ReflectionHelpers.setStaticField(Class.forName("com.valvoza.engine.service.BackgroundDigestionManager"),
                "s_instance", null);
        AppStarted.settle(mContext);
        // the preferences of this test's app (the commerce type is kept in a static)
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
    }

    @After
    public void stopEngine() {
        if (mFeeder != null) {
            mFeeder.stop();
        }
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
    }

    @Test
    public void showsTheAtomicMessagesOfTheDigestedConversation() throws Exception {
        loadEngine();
        Account account = new Account();
        account.mEmailAddress = "dana@example.com";
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mServerId = "INBOX";
        inbox.save(mContext);
        EmailContent.Message reply = message(account, inbox, "Bob <bob@example.com>", "Re: Lunch",
                "Sure, noon works.\n\nOn Mon, Dana <dana@example.com> wrote:\n> Lunch tomorrow?\n");
        digestAll(reply);
        reply = EmailContent.Message.restoreMessageWithId(mContext, reply.mId);
        assertEquals("fed by the engine", 1, reply.mEngineFeedType);

        RecordingCallback callback = new RecordingCallback();
        ValvozaMessageViewFragment fragment = ValvozaMessageViewFragment.newInstance(reply.mId,
                reply.mConversationId, (byte) 0, inbox.mId);
        // The host hands the callback before the view exists (this used to fail) and the row factory.
        fragment.setCallback(callback);
        fragment.setAtomicMessageViewFactory(new PooledFactory<LinearLayout, SynMessagesListAdapter.AtomicMessageViewCreationParameters>(
                SynMessagesListAdapter.atomicMessageViewFactoryMethod, 10));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        final ValvozaMessageViewFragment shown = fragment;
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shown.getAmsCount() > 0; }
        });
        assertTrue("no change of view: " + callback.calls, callback.calls.isEmpty());
        assertEquals(2, fragment.getAmsCount());

        ListView list = (ListView) fragment.getView().findViewById(R.id.valvoza_atomic_messages_list);
        List<View> rows = layoutRows(list);
        assertEquals(2, rows.size());
        String all = rowText(rows.get(0)) + " | " + rowText(rows.get(1));
        assertTrue(all, all.contains("Bob") && all.contains("Sure, noon works."));
        assertTrue(all, all.contains("Dana") && all.contains("Lunch tomorrow?"));

        // Collapse and open an atomic message by tapping its row.
        View row = rows.get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.valvoza_message_body).getVisibility());
        row.performClick();
        row = layoutRows(list).get(0);
        assertEquals(View.GONE, row.findViewById(R.id.valvoza_message_body).getVisibility());
        row.performClick();
        row = layoutRows(list).get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.valvoza_message_body).getVisibility());
    }

    @Test
    public void contactSettingsGetsTheAddressFirst() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EmailContent.Message message = new EmailContent.Message();
        message.mFrom = "Bob Stone <bob@example.com>";
        AtomicMessageViewModel model = new AtomicMessageViewModel();
        model.setFromContact(message);
        RecordingCallback callback = new RecordingCallback();
        View button = new View(host);

        new AtomicMessageButtonOnClickListner(host, model, callback, null, false).onClick(button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.valvoza_contact_settings));

        assertEquals("[contact bob@example.com / Bob Stone]", callback.calls.toString());
    }

    @Test
    public void severalQuotingEmailsOpenedFromTheInboxShowEachAtomicMessageOnce() throws Exception {
        ValvozaMessageViewFragment fragment = openLunchConversation();
        List<View> rows = layoutRows((ListView) fragment.getView().findViewById(R.id.valvoza_atomic_messages_list));
        String all = "";
        for (View row : rows) {
            all += rowText(row) + " | ";
            // each atomic message row shows when it was written
            assertTrue(all, ((TextView) row.findViewById(R.id.email_message_date)).getText().length() > 0);
        }
        assertEquals(all, 3, rows.size());
        for (String text : new String[] { "Lunch tomorrow?", "Sure, noon works.", "See you at the corner place." }) {
            // the quoted copies are folded into the atomic message they quote
            assertEquals(all, all.indexOf(text), all.lastIndexOf(text));
        }
        assertTrue(all, rowText(rows.get(0)).startsWith("Carol: See you at the corner place."));
        assertTrue(all, rowText(rows.get(1)).startsWith("Bob: Sure, noon works."));
        assertTrue(all, rowText(rows.get(2)).startsWith("Carol: Lunch tomorrow?"));
    }

    @Test
    public void atomicMessageActionsOpenComposeChangeTheListAndOpenTheSendersSettings() throws Exception {
        ValvozaMessageViewFragment fragment = openLunchConversation();
        ListView list = (ListView) fragment.getView().findViewById(R.id.valvoza_atomic_messages_list);
        Application app = mContext;

        // reply and forward answer the e-mail the atomic message came from
        amAction(list, 1, R.id.valvoza_reply_action);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(ComposeActivityCostants.ACTION_REPLY, reply.getAction());
        assertEquals(mSecond.mId, reply.getLongExtra("message_id", -1));
        amAction(list, 2, R.id.valvoza_forward_action);
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeActivityCostants.ACTION_FORWARD, forward.getAction());
        assertEquals(mFirst.mId, forward.getLongExtra("message_id", -1));
        amAction(list, 1, R.id.valvoza_reply_all_action);
        Intent replyAll = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeActivityCostants.ACTION_REPLY_ALL, replyAll.getAction());
        final ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, replyAll).setup().get();
        waitFor(() -> "Re: Lunch".equals(((TextView) compose.findViewById(R.id.subject)).getText().toString()));
        String to = ((TextView) compose.findViewById(R.id.to)).getText().toString();
        String cc = ((TextView) compose.findViewById(R.id.cc)).getText().toString();
        assertTrue(to + " / " + cc, to.contains("bob@example.com") && !to.contains("dana@example.com"));
        assertTrue(to + " / " + cc, (to + cc).contains("carol@example.com"));
        EmailContent.Message draft = compose.getViewModel().getModel().getMessageForPersist(mContext);
        assertTrue(draft.mTextReply, draft.mTextReply.contains("Sure, noon works."));

        // read and favourite of an atomic message change its e-mail and the conversation in the list
        amAction(list, 1, R.id.valvoza_mark_favorite);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, mSecond.mId).mFlagFavorite);
        waitFor(() -> Conversation.restoreConversationWithId(mContext, mSecond.mConversationId).mHasFavorite);
        amAction(list, 1, R.id.valvoza_mark_as_read_action);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, mSecond.mId).mFlagRead);
        amAction(list, 1, R.id.valvoza_mark_as_unread_action);
        waitFor(() -> !EmailContent.Message.restoreMessageWithId(mContext, mSecond.mId).mFlagRead);

        // the sender's contact settings: VIP and notification settings
        amAction(list, 1, R.id.valvoza_contact_settings);
        Fragment popup = null;
        for (Fragment f : mActivity.getFragmentManager().getFragments()) {
            popup = f instanceof VipContactPopup ? f : popup;
        }
        assertNotNull(popup);
        assertEquals("Bob", ((TextView) popup.getView().findViewById(R.id.contact_name)).getText().toString());
        popup.getView().findViewById(R.id.vip_settings_button).performClick();
        assertEquals(VipContactsSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        popup.getView().findViewById(R.id.notification_settings).performClick();
        assertEquals(UniqueNotificationsSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conversationOptionsMarkUnreadChangeViewMoveDeleteAndArchive() throws Exception {
        setUpLunchConversation();
        Mailbox trash = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_TRASH, "Trash");
        Mailbox allMail = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_MAIL, "[Gmail]/All Mail");
        Mailbox projects = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_MAIL, "Projects");
        final EmailContent.Message budget = message(mAccount, mInbox, "Eve <eve@example.com>", "Budget",
                "<b1@example.com>", null, System.currentTimeMillis() - 5000, "The budget is approved.\n");
        final EmailContent.Message trip = message(mAccount, mInbox, "Finn <finn@example.com>", "Trip",
                "<t1@example.com>", null, System.currentTimeMillis() - 6000, "The train leaves at nine.\n");
        digestAll(budget);
        digestAll(trip);
        final long[] lunch = { mFirst.mId, mSecond.mId, mThird.mId };
        ContentValues read = new ContentValues();
        read.put("flagRead", true);
        for (long id : lunch) {
            mContext.getContentResolver().update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id),
                    read, null, null);
        }

        // mark unread: the whole conversation is unread in the list, also after the view is left
        openFromInbox(mAccount, "Carol,Bob");
        shadowOf(mActivity).clickMenuItem(R.id.mark_as_unread);
        waitFor(() -> !Conversation.restoreConversationWithId(mContext, mThird.mConversationId).mIsRead);
        assertTrue(shownFragment() instanceof MessageListFragment);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (long id : lunch) {
            assertFalse(EmailContent.Message.restoreMessageWithId(mContext, id).mFlagRead);
        }

        // change view: the original e-mail of the conversation takes its place
        ValvozaMessageViewFragment shown = tapConversation("Carol,Bob");
        shadowOf(mActivity).clickMenuItem(R.id.chnage_view);
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof SimpleEmailViewFragment);
        assertEquals(shown.getMessageId(), ((SimpleEmailViewFragment) shownFragment()).getMessageId());
        // back: the list, not the conversation view the original took the place of
        mActivity.getFragmentManager().popBackStackImmediate();
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);

        // move: the mailbox picked in the dialog gets the conversation's e-mails
        tapConversation("Carol,Bob");
        shadowOf(mActivity).clickMenuItem(R.id.move);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter mailboxes = dialog.getListView().getAdapter();
        int projectsIndex = -1;
        for (int i = 0; i < mailboxes.getCount(); i++) {
            projectsIndex = "Projects".equals(mailboxes.getItem(i)) ? i : projectsIndex;
        }
        shadowOf(dialog).clickOnItem(projectsIndex);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, mFirst.mId).mMailboxKey == projects.mId
                && EmailContent.Message.restoreMessageWithId(mContext, mThird.mId).mMailboxKey == projects.mId);
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);

        // delete moves the conversation to the trash, archive to the account's archive
        tapConversation("Budget");
        shadowOf(mActivity).clickMenuItem(R.id.delete);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, budget.mId).mMailboxKey == trash.mId);
        tapConversation("Trip");
        shadowOf(mActivity).clickMenuItem(R.id.archive);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, trip.mId).mMailboxKey == allMail.mId);
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);
    }

    @Test
    public void leavingAConversationOfSeveralMessagesShowsTheRateMeDialog() throws Exception {
        setUpLunchConversation();
        EmailContent.Message budget = message(mAccount, mInbox, "Eve <eve@example.com>", "Budget",
                "<b1@example.com>", null, System.currentTimeMillis() - 5000, "The budget is approved.\n");
        digestAll(budget);
        usedForSixDays(10);

        // one atomic message: neither the rate-me dialog nor the donation reminder
        openFromInbox(mAccount, "Budget");
        // the back key (Robolectric's activity only finishes)
        assertTrue(mActivity.getFragmentManager().popBackStackImmediate());
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);
        assertNull(mActivity.getFragmentManager().findFragmentByTag("RateMe"));
        assertNull(startedDonationReminder());

        tapConversation("Carol,Bob");
        assertTrue(mActivity.getFragmentManager().popBackStackImmediate());
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);
        assertTrue(mActivity.getFragmentManager().findFragmentByTag("RateMe") instanceof RateMeDialog);
        assertNull(startedDonationReminder());
    }

    @Test
    public void leavingAConversationShowsTheDonationReminderWhenRateMeIsNotDue() throws Exception {
        // five starts: the donation reminder is due, the rate-me dialog (ten starts) is not
        usedForSixDays(5);
        openLunchConversation();
        assertTrue(mActivity.getFragmentManager().popBackStackImmediate());
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);
        assertNull(mActivity.getFragmentManager().findFragmentByTag("RateMe"));
        Intent reminder = startedDonationReminder();
        assertNotNull(reminder);
        ContainerFragmentActivity popup = Robolectric.buildActivity(ContainerFragmentActivity.class, reminder).setup().get();
        assertTrue(popup.getSupportFragmentManager().findFragmentByTag("donation") instanceof DonationDialog);
    }

    /**
     * Installed six days ago and started the given times; the backend knew of no rate-me popup and
     * made the user privileged; the last donation reminder was shown four days ago.
     */
    private void usedForSixDays(int starts) {
        Preferences prefs = Preferences.getPreferences(mContext);
        Preferences.getSharedPreferences(mContext).edit()
                .putLong("IsFirstRun", System.currentTimeMillis() - 6 * 86400000L).apply();
        for (int i = 0; i < starts; i++) {
            prefs.increaseStartedFromLauncherCounter();
        }
        prefs.setRateMeLastTimeShown(0);
        prefs.setUserCommerceType(CommerceType.Privileged);
        prefs.setPrivilegedPopupDisplayed(true);
        prefs.setNextTimeToDisplayDonation(System.currentTimeMillis() - 86400000L);
    }

    /** The donation reminder the inbox started, if any. */
    private Intent startedDonationReminder() {
        Intent started;
        while ((started = shadowOf(mActivity).getNextStartedActivity()) != null) {
            if (started.getIntExtra(ContainerFragmentActivity.TUTORIAL_TYPE_KEY_STRING, -1)
                    == ContainerFragmentActivity.DONATION_REMINDER_POPUP) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void aMessageTheEngineCouldNotDigestOpensAsTheOriginal() throws Exception {
        loadEngine();
        mAccount = EmailProviderTest.saveAccount(mContext, "dana@example.com");
        mInbox = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_INBOX, "INBOX");
        EmailContent.Message big = new EmailContent.Message();
        big.mAccountKey = mAccount.mId;
        big.mMailboxKey = mInbox.mId;
        big.mFrom = "News <news@example.com>";
        big.mDisplayName = "News";
        big.mTo = mAccount.mEmailAddress;
        big.mSubject = "Yearly digest";
        big.mTimeStamp = System.currentTimeMillis();
        big.mFlagLoaded = 1;
        big.mMessageId = "<big@example.com>";
        StringBuilder html = new StringBuilder("<p>Yearly digest</p>");
        while (html.length() < 160000) {
            html.append("<p>Another long paragraph of the yearly digest, item ").append(html.length()).append("</p>");
        }
        big.mHtml = html.toString();
        big.save(mContext);
        digestAll(big);
        assertEquals(ExternalResultsStatus.EMAIL_TOO_BIG.toInt(),
                EmailContent.Message.restoreMessageWithId(mContext, big.mId).mEngineDigestResultStatus);

        // a one-message e-mail with a table, which the engine digests but is best shown as the original
        EmailContent.Message receipt = new EmailContent.Message();
        receipt.mAccountKey = mAccount.mId;
        receipt.mMailboxKey = mInbox.mId;
        receipt.mFrom = "Shop <shop@example.com>";
        receipt.mTo = mAccount.mEmailAddress;
        receipt.mSubject = "Receipt";
        receipt.mTimeStamp = big.mTimeStamp - 60000;
        receipt.mFlagLoaded = 1;
        receipt.mMessageId = "<receipt@example.com>";
        receipt.mHtml = "<p>Thanks for your order.</p><table><tr><td>Tea</td><td>4.00</td></tr></table>";
        receipt.save(mContext);
        digestAll(receipt);

        Intent intent = new Intent(mContext, EmailActivity.class).putExtra(Welcome.EXTRA_ACCOUNT_ID, mAccount.mId);
        mActivity = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        tapRow("Yearly digest");
        waitFor(() -> shownFragment() instanceof SimpleEmailViewFragment);
        assertEquals(big.mId, ((SimpleEmailViewFragment) shownFragment()).getMessageId());
        // back from the original goes to the list
        mActivity.getFragmentManager().popBackStackImmediate();
        assertTrue(String.valueOf(shownFragment()), shownFragment() instanceof MessageListFragment);

        // the receipt's original opens at once, without a conversation view first
        final int[] backStackChanges = { 0 };
        mActivity.getFragmentManager().addOnBackStackChangedListener(() -> backStackChanges[0]++);
        tapRow("Receipt");
        waitFor(() -> shownFragment() instanceof SimpleEmailViewFragment);
        assertEquals(receipt.mId, ((SimpleEmailViewFragment) shownFragment()).getMessageId());
        assertEquals(1, backStackChanges[0]);
    }

    Fragment shownFragment() {
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks the item of the actions popup of the atomic message row. */
    public static void amAction(ListView list, int row, int itemId) throws Exception {
        layoutRows(list).get(row).findViewById(R.id.email_message_actions_action).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        assertNotNull("no item " + itemId, item);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Carol asks, Bob answers quoting her, Carol answers quoting both: digested by the engine and
     * opened from the inbox.
     */
    ValvozaMessageViewFragment openLunchConversation() throws Exception {
        setUpLunchConversation();
        return openFromInbox(mAccount, "Carol,Bob");
    }

    void setUpLunchConversation() throws Exception {
        loadEngine();
        Account account = mAccount = EmailProviderTest.saveAccount(mContext, "dana@example.com");
        Mailbox inbox = mInbox = EmailProviderTest.saveMailbox(mContext, account.mId, Mailbox.TYPE_INBOX, "INBOX");
        long now = System.currentTimeMillis();
        mFirst = message(account, inbox, "Carol <carol@example.com>", "Lunch", "<l1@example.com>",
                null, now - 3000, "Lunch tomorrow?\n");
        mSecond = message(account, inbox, "Bob <bob@example.com>", "Re: Lunch", "<l2@example.com>",
                "<l1@example.com>", now - 2000,
                "Sure, noon works.\n\nOn Mon, Carol <carol@example.com> wrote:\n> Lunch tomorrow?\n");
        mThird = message(account, inbox, "Carol <carol@example.com>", "Re: Lunch", "<l3@example.com>",
                "<l2@example.com>", now - 1000, "See you at the corner place.\n\nOn Mon, Bob <bob@example.com> wrote:\n"
                + "> Sure, noon works.\n>\n> On Mon, Carol <carol@example.com> wrote:\n>> Lunch tomorrow?\n");
        // the engine takes the newest e-mail of the thread first
        digestAll(mThird);
        digestAll(mSecond);
        digestAll(mFirst);
        mFirst = EmailContent.Message.restoreMessageWithId(mContext, mFirst.mId);
        mSecond = EmailContent.Message.restoreMessageWithId(mContext, mSecond.mId);
        mThird = EmailContent.Message.restoreMessageWithId(mContext, mThird.mId);
    }

    /** Starts the inbox of the account and taps the conversation whose row shows the text. */
    ValvozaMessageViewFragment openFromInbox(Account account, String rowText) throws Exception {
        Intent intent = new Intent(mContext, EmailActivity.class).putExtra(Welcome.EXTRA_ACCOUNT_ID, account.mId);
        mActivity = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        return tapConversation(rowText);
    }

    /** Taps the conversation of the shown list whose row shows the text and waits for its view. */
    ValvozaMessageViewFragment tapConversation(String rowText) throws Exception {
        tapRow(rowText);
        waitFor(() -> shownFragment() instanceof ValvozaMessageViewFragment);
        final Fragment shown = shownFragment();
        waitFor(() -> ((ValvozaMessageViewFragment) shown).getAmsCount() > 0);
        return (ValvozaMessageViewFragment) shown;
    }

    /** Taps the conversation of the shown list whose row shows the text. */
    void tapRow(String rowText) throws Exception {
        final ListView list = mActivity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View tapped = null;
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount() && tapped == null; i++) {
            collectTexts(list.getChildAt(i), texts);
            if (texts.toString().contains(rowText)) {
                tapped = list.getChildAt(i);
            }
        }
        assertNotNull("no row with " + rowText + ": " + texts, tapped);
        int position = list.getPositionForView(tapped);
        list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
    }

    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    EmailContent.Message message(Account account, Mailbox mailbox, String from, String subject, String messageId,
            String inReplyTo, long time, String text) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = mailbox.mId;
        m.mFrom = from;
        m.mDisplayName = from.substring(0, from.indexOf(' '));
        m.mTo = account.mEmailAddress + ", Carol <carol@example.com>";
        m.mSubject = subject;
        m.mTimeStamp = time;
        m.mFlagLoaded = 1;
        m.mMessageId = messageId;
        m.mInReplyTo = inReplyTo;
        m.mServerId = "uid-" + time;
        m.mText = text;
        m.save(mContext);
        return m;
    }

    EmailContent.Message message(Account account, Mailbox mailbox, String from, String subject, String text) {
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = mailbox.mId;
        m.mFrom = from;
        m.mTo = account.mEmailAddress;
        m.mSubject = subject;
        m.mTimeStamp = System.currentTimeMillis();
        m.mFlagLoaded = 1;
        m.mMessageId = "<" + subject.hashCode() + "@example.com>";
        m.mText = text;
        m.save(mContext);
        return m;
    }

    /** Loads the engine the way EngineService does, with its feeder. */
    public void loadEngine() throws Exception {
        final boolean[] state = { false, false };
        LoadEngineTask task = new LoadEngineTask(mContext, new EngineStateCallback() {
            public void onStopped() { }
            public void onLoadingFailed() { state[1] = true; }
            public void onLoaded() { state[0] = true; }
            public void onInitializing() { }
        }, null);
        task.setConnectionSourceFactory(new SqlLiteConnectionSourceFactory(mContext));
        EngineTaskQueue queue = new EngineTaskQueue();
        task.start();
        mFeeder = EngineFeeder.getInstance();
        mFeeder.setEngineQueue(queue);
        mFeeder.start();
        EngineDigestTaskAdder.getInstance().setEngineTaskQueue(queue);
        for (int i = 0; i < 600 && !state[0] && !state[1]; i++) {
            Thread.sleep(100);
        }
        assertTrue("engine loaded", state[0]);
    }

    /** Runs the background digestion over the mailbox until the message is marked. */
    public void digestAll(EmailContent.Message message) throws Exception {
        SearchNewEmailsForFeedEngineService.triggerBackgroudDigestionIfNeeded(mContext);
        Intent search = shadowOf(mContext).getNextStartedService();
        Robolectric.buildIntentService(SearchNewEmailsForFeedEngineService.class, search).create().handleIntent();
        for (int i = 0; i < 600; i++) {
            if (EmailContent.Message.restoreMessageWithId(mContext, message.mId).mEngineFeedType != 0) {
                return;
            }
            Intent mark = shadowOf(mContext).getNextStartedService();
            if (mark != null && MarkEngineFeedTypeOnEmailService.class.getName().equals(mark.getComponent().getClassName())) {
                Robolectric.buildIntentService(MarkEngineFeedTypeOnEmailService.class, mark).create().handleIntent();
                if (EmailContent.Message.restoreMessageWithId(mContext, message.mId).mEngineFeedType != 0) {
                    return;
                }
            }
            Thread.sleep(100);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor("the condition", 20000, condition);
    }

    /** Lays the list out and gives its atomic message rows, top first. */
    public static List<View> layoutRows(ListView list) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.valvoza_message_body) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    public static String rowText(View row) {
        TextView read = (TextView) row.findViewById(R.id.email_message_from_name_read);
        TextView unread = (TextView) row.findViewById(R.id.email_message_from_name_unread);
        TextView body = (TextView) row.findViewById(R.id.valvoza_message_body);
        return (read.getVisibility() == View.VISIBLE ? read : unread).getText() + ": " + body.getText();
    }
}
