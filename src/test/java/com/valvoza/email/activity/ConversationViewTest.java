package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valvoza.email.AppStarted;
import com.valvoza.email.R;
import com.valvoza.email.activity.Listners.AtomicMessageButtonOnClickListner;
import com.valvoza.email.engine.database.connection.SqlLiteConnectionSourceFactory;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.emailcommon.provider.Account;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The conversation view (ValvozaMessageViewFragment) on a conversation the engine digested: one
 * row per atomic message with its sender and text, collapse and open, and the two mended slips.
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

    @Before
    public void setUp() throws Exception {
        AppStarted.settle(mContext);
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
    void loadEngine() throws Exception {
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
        EngineFeeder.getInstance().setEngineQueue(queue);
        EngineFeeder.getInstance().start();
        EngineDigestTaskAdder.getInstance().setEngineTaskQueue(queue);
        for (int i = 0; i < 600 && !state[0] && !state[1]; i++) {
            Thread.sleep(100);
        }
        assertTrue("engine loaded", state[0]);
    }

    /** Runs the background digestion over the mailbox until the message is marked. */
    void digestAll(EmailContent.Message message) throws Exception {
        SearchNewEmailsForFeedEngineService.triggerBackgroudDigestionIfNeeded(mContext);
        Intent search = shadowOf(mContext).getNextStartedService();
        Robolectric.buildIntentService(SearchNewEmailsForFeedEngineService.class, search).create().handleIntent();
        for (int i = 0; i < 600; i++) {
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
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Lays the list out and gives its atomic message rows, top first. */
    static List<View> layoutRows(ListView list) throws Exception {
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

    static String rowText(View row) {
        TextView read = (TextView) row.findViewById(R.id.email_message_from_name_read);
        TextView unread = (TextView) row.findViewById(R.id.email_message_from_name_unread);
        TextView body = (TextView) row.findViewById(R.id.valvoza_message_body);
        return (read.getVisibility() == View.VISIBLE ? read : unread).getText() + ": " + body.getText();
    }
}
