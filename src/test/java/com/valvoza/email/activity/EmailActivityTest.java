package com.valvoza.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvoza.email.AppStarted;
import com.valvoza.email.R;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The inbox host shows the account's inbox conversations, newest first, opens the conversation
 * view of a tapped conversation, and the conversation actions change the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {
    private Context mContext;
    private Account mAccount;
    private Mailbox mInbox;
    private Mailbox mTrash;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AppStarted.settle(RuntimeEnvironment.getApplication());
        mAccount = EmailProviderTest.saveAccount(mContext, "dana@example.com");
        mInbox = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_INBOX, "INBOX");
        mTrash = EmailProviderTest.saveMailbox(mContext, mAccount.mId, Mailbox.TYPE_TRASH, "Trash");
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

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void inboxListsItsConversationsNewestFirst() throws Exception {
        EmailProviderTest.saveMessage(mContext, mAccount, mInbox, "Older subject", "one", 1000L);
        EmailProviderTest.saveMessage(mContext, mAccount, mInbox, "Newer subject", "two", 2000L);
        Intent intent = new Intent(mContext, EmailActivity.class).putExtra(Welcome.EXTRA_ACCOUNT_ID, mAccount.mId);
        final EmailActivity activity = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        assertNotNull(list);
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        ArrayList<String> first = new ArrayList<String>();
        collectTexts(list.getChildAt(0), first);
        assertTrue(first.toString(), first.contains("Newer subject"));
        assertTrue(first.toString(), first.contains("Bob"));
        ArrayList<String> second = new ArrayList<String>();
        collectTexts(list.getChildAt(1), second);
        assertTrue(second.toString(), second.contains("Older subject"));
    }

    @Test
    public void tappingAConversationShowsItsMessagesInTheConversationView() throws Exception {
        ConversationViewTest engine = new ConversationViewTest();
        engine.loadEngine();
        EmailContent.Message reply = engine.message(mAccount, mInbox, "Bob <bob@example.com>", "Re: Lunch",
                "Sure, noon works.\n\nOn Mon, Dana <dana@example.com> wrote:\n> Lunch tomorrow?\n");
        engine.digestAll(reply);
        Intent intent = new Intent(mContext, EmailActivity.class).putExtra(Welcome.EXTRA_ACCOUNT_ID, mAccount.mId);
        final EmailActivity activity = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(0);
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        final Fragment shown = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof ValvozaMessageViewFragment);
        ConversationViewTest.waitFor(() -> ((ValvozaMessageViewFragment) shown).getAmsCount() > 0);
        List<View> rows = ConversationViewTest.layoutRows(
                (ListView) shown.getView().findViewById(R.id.valvoza_atomic_messages_list));
        assertEquals(2, rows.size());
        assertTrue(ConversationViewTest.rowText(rows.get(0)).contains("Sure, noon works."));
        assertTrue(ConversationViewTest.rowText(rows.get(1)).contains("Lunch tomorrow?"));
    }

    @Test
    public void deleteMovesTheConversationToTheTrash() throws Exception {
        final EmailContent.Message message =
                EmailProviderTest.saveMessage(mContext, mAccount, mInbox, "Delete me", "bye", 1000L);
        ActivityHelper.deleteConversation(mContext, message.mConversationId == -1
                ? EmailContent.Message.restoreMessageWithId(mContext, message.mId).mConversationId
                : message.mConversationId, mAccount.mId, mInbox.mId, false);
        waitFor(() -> EmailContent.Message.restoreMessageWithId(mContext, message.mId).mMailboxKey == mTrash.mId);
        assertEquals(mTrash.mId, EmailContent.Message.restoreMessageWithId(mContext, message.mId).mMailboxKey);
    }
}
