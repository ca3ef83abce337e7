package com.valvoza.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valvoza.email.engine.database.connection.SqlLiteConnectionSourceFactory;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.engine.common.EngineStateCallback;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.service.MarkEngineFeedTypeOnEmailService;
import com.valvoza.engine.service.SearchNewEmailsForFeedEngineService;
import com.valvoza.engine.tasks.LoadEngineTask;
import com.valvoza.commons.externalDataModel.IEmailEx;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchEngineLoadTest {
    @Test
    public void load() throws Exception {
        BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
        Application ctx = RuntimeEnvironment.getApplication();
        final boolean[] loaded = {false, false};
        LoadEngineTask t = new LoadEngineTask(ctx, new EngineStateCallback() {
            public void onStopped() {}
            public void onLoadingFailed() { loaded[1] = true; }
            public void onLoaded() { loaded[0] = true; }
            public void onInitializing() {}
        }, null);
        t.setConnectionSourceFactory(new SqlLiteConnectionSourceFactory(ctx));
        EngineTaskQueue q = new EngineTaskQueue();
        t.start();
        EngineFeeder.getInstance().setEngineQueue(q);
        EngineFeeder.getInstance().start();
        EngineDigestTaskAdder.getInstance().setEngineTaskQueue(q);
        for (int i = 0; i < 600 && !loaded[0] && !loaded[1]; i++) Thread.sleep(100);
        assertTrue("loaded", loaded[0]);

        Account account = new Account();
        account.mEmailAddress = "dana@example.com";
        account.save(ctx);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId; inbox.mType = 0; inbox.mServerId = "INBOX"; inbox.save(ctx);
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId; m.mMailboxKey = inbox.mId;
        m.mFrom = "Bob <bob@example.com>"; m.mTo = "dana@example.com"; m.mSubject = "Re: Lunch";
        m.mTimeStamp = System.currentTimeMillis(); m.mFlagLoaded = 1; m.mMessageId = "<2@example.com>";
        m.mText = "Sure, noon works.\n\nOn Mon, Dana <dana@example.com> wrote:\n> Lunch tomorrow?\n";
        m.save(ctx);
        SearchNewEmailsForFeedEngineService.triggerBackgroudDigestionIfNeeded(ctx);
        Intent i = shadowOf(ctx).getNextStartedService();
        Robolectric.buildIntentService(SearchNewEmailsForFeedEngineService.class, i).create().handleIntent();
        Intent mark = null;
        for (int k = 0; k < 600 && mark == null; k++) { Thread.sleep(100); mark = shadowOf(ctx).getNextStartedService(); }
        assertNotNull(mark);
        Robolectric.buildIntentService(MarkEngineFeedTypeOnEmailService.class, mark).create().handleIntent();
        EmailContent.Message r = EmailContent.Message.restoreMessageWithId(ctx, m.mId);
        System.out.println("FEED " + r.mEngineFeedType + " status " + r.mEngineDigestResultStatus + " conv " + r.mConversationId);
        IEmailEx e = DBManager.getInstance().getEmail(account.mId, EmailKeyGenerator.createUserKey(r));
        for (int k = 0; k < e.getMessageCount(); k++) System.out.println("AM " + k + " from " + java.util.Arrays.toString(e.getMessageAtIndex(k).getFrom().getEmailAddresses()) + " names " + java.util.Arrays.toString(e.getMessageAtIndex(k).getFrom().getNames()) + " text [" + e.getMessageAtIndex(k).getEpt().getContent() + "] subj " + e.getMessageAtIndex(k).getSubject());
        System.out.println("CONVEX " + e.getConversation().getId() + " count " + e.getConversation().getMessageCount() + " subj " + e.getConversation().getSubject() + " emails " + e.getConversation().getNumberOfEmails());
        com.valvoza.emailcommon.provider.Conversation nc = com.valvoza.emailcommon.provider.Conversation.restoreConversationWithId(ctx, r.mConversationId);
        System.out.println("NATIVE type " + nc.mConversationType + " eng " + nc.mEngineConversationId + " count " + nc.mMessageCount + " name " + nc.mDisplayedName + " from " + nc.mFromList + " subj " + nc.mSubject + " snippet " + nc.mSnippet + " status " + nc.mConversationDisplayStatus);
        System.out.println("EMAIL " + e + " ams " + (e == null ? -1 : e.getMessageCount()) + " conv " + (e == null ? null : e.getConversation()));
    }
}
