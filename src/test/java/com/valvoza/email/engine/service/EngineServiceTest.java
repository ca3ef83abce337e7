package com.valvoza.email.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.valvoza.commons.externalDataModel.IConversationEx;
import com.valvoza.commons.externalDataModel.IEmailEx;
import com.valvoza.commons.interfaces.results.ExternalResultsStatus;
import com.valvoza.email.AppStarted;
import com.valvoza.email.engine.model.AtomicMessageViewModel;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Conversation;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.engine.data.EmailKeyGenerator;
import com.valvoza.engine.db.DBManager;
import com.valvoza.engine.observers.EmailNotificationManager;
import com.valvoza.engine.service.GroupStatisticsUpgradeService;
import com.valvoza.engine.service.MarkEngineFeedTypeOnEmailService;
import com.valvoza.engine.service.SearchNewEmailsForFeedEngineService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The engine as the app runs it: EngineService loads the engine from spring_loading.xml, the
 * observers it starts see a new message in the provider, the background digestion queues it, the
 * feeder digests it and MarkEngineFeedTypeOnEmailService files it under the engine's conversation;
 * then the UI process loads the engine db through EngineDbLoadService and reads the conversation
 * back through DBManager, the way the message view does.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AppStarted.settle(mContext);
        freshProcess();
    }

    /** Each process has its own DBManager; the test runs both in one JVM. */
    private static void freshProcess() throws Exception {
        Field instance = DBManager.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting: " + what);
    }

    /**
     * Lets time pass on the clock the engine's threads pace themselves by (the feeder's pause
     * between tasks), while the main thread blocks in the service.
     */
    private static Thread letTimePass() {
        Thread ticker = new Thread(() -> {
            try {
                while (true) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(500));
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // done
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        return ticker;
    }

    /**
     * Runs the services the app started, as the system would, until the message is marked by the
     * engine feed service.
     */
    private void runStartedServicesUntilMarked(long messageId) throws Exception {
        for (int i = 0; i < 600; i++) {
            Intent intent = shadowOf(mContext).getNextStartedService();
            if (intent == null) {
                Thread.sleep(100);
                continue;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(SearchNewEmailsForFeedEngineService.class.getName())) {
                Robolectric.buildIntentService(SearchNewEmailsForFeedEngineService.class, intent).create().handleIntent();
            } else if (service.equals(GroupStatisticsUpgradeService.class.getName())) {
                Robolectric.buildIntentService(GroupStatisticsUpgradeService.class, intent).create().handleIntent();
            } else if (service.equals(MarkEngineFeedTypeOnEmailService.class.getName())) {
                Robolectric.buildIntentService(MarkEngineFeedTypeOnEmailService.class, intent).create().handleIntent();
                if (EmailContent.Message.restoreMessageWithId(mContext, messageId).mEngineFeedType != 0) {
                    return;
                }
            }
        }
        throw new AssertionError("the message was never marked by the engine");
    }

    @Test
    public void newMailIsDigestedByTheEngineServiceAndTheUiReadsItsConversation() throws Exception {
        Account account = new Account();
        account.mEmailAddress = "dana@example.com";
        account.mDisplayName = "Work";
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = 0;
        inbox.mServerId = "INBOX";
        inbox.mDisplayName = "INBOX";
        inbox.save(mContext);

        // The app wakes the engine when it enables its services (again, now with the account).
        EngineService.scheduleWakeup(mContext, true);
        Intent wakeup = shadowOf(mContext).getNextStartedService();
        assertEquals(EngineService.class.getName(), wakeup.getComponent().getClassName());
        final ServiceController<EngineService> engine = Robolectric.buildService(EngineService.class, wakeup)
                .create().startCommand(0, 1);
        waitFor("the engine to load", () -> engine.get().isEngineLoaded());
        assertTrue(DBManager.getInstance().isInitialize());
        waitFor("the message observer", () -> EmailNotificationManager.getInstance(mContext).hasEmailChangesInLastMinute());

        // A reply arrives in the inbox, quoting the mail it answers.
        EmailContent.Message reply = new EmailContent.Message();
        reply.mAccountKey = account.mId;
        reply.mMailboxKey = inbox.mId;
        reply.mFrom = "Bob <bob@example.com>";
        reply.mTo = account.mEmailAddress;
        reply.mSubject = "Re: Lunch";
        reply.mMessageId = "<2@example.com>";
        reply.mInReplyTo = "<1@example.com>";
        reply.mTimeStamp = System.currentTimeMillis();
        reply.mFlagLoaded = 1;
        reply.mSnippet = "Sure, noon works.";
        reply.mText = "Sure, noon works.\n\nOn Mon, Dana <dana@example.com> wrote:\n> Lunch tomorrow?\n";
        reply.save(mContext);

        runStartedServicesUntilMarked(reply.mId);
        EmailContent.Message marked = EmailContent.Message.restoreMessageWithId(mContext, reply.mId);
        assertEquals(1, marked.mEngineFeedType);
        assertEquals(ExternalResultsStatus.OK.toInt(), marked.mEngineDigestResultStatus);
        Conversation conversation = Conversation.restoreConversationWithId(mContext, marked.mConversationId);
        assertEquals(Conversation.CONVERSATION_TYPE_ENGINE_FED, conversation.mConversationType);
        assertEquals("the reply and the mail it quotes", 2, conversation.mMessageCount);
        assertEquals("Sure, noon works.", conversation.mSnippet);
        assertTrue(conversation.mEngineConversationId >= 0);

        Thread ticker = letTimePass();
        engine.destroy();
        ticker.interrupt();

        // The UI process loads the engine db read-only, as the message view does before reading.
        freshProcess();
        assertTrue(!DBManager.getInstance().isInitialize());
        ServiceController<EngineDbLoadService> loader = Robolectric.buildService(EngineDbLoadService.class,
                EngineDbLoadService.getIntent(mContext)).create().startCommand(0, 1);
        waitFor("the engine db to load", () -> DBManager.getInstance().isInitialize());
        loader.destroy();

        String userKey = EmailKeyGenerator.createUserKey(marked);
        assertTrue(DBManager.getInstance().isEmailExist(account.mId, userKey));
        IEmailEx email = DBManager.getInstance().getEmail(account.mId, userKey);
        assertEquals("the quoted mail is split off", 2, email.getMessageCount());
        // the message list's view models of the two atomic messages
        AtomicMessageViewModel answer = new AtomicMessageViewModel(email.getMessageAtIndex(0), mContext, 0, 0);
        assertEquals("bob@example.com", answer.getFromAddress());
        assertEquals("Bob", answer.getFromName());
        assertEquals("Sure, noon works.", answer.getPlainTextBody().trim());
        assertTrue(answer.isPrimary());
        AtomicMessageViewModel quoted = new AtomicMessageViewModel(email.getMessageAtIndex(1), mContext, 1, 1);
        assertEquals("dana@example.com", quoted.getFromAddress());
        assertEquals("Lunch tomorrow?", quoted.getPlainTextBody().trim());

        IConversationEx read = DBManager.getInstance().getConversation(account.mId, (int) conversation.mEngineConversationId);
        assertNotNull(read);
        assertEquals(2, read.getMessageCount());
        assertEquals(email.getConversation().getId(), read.getId());
    }

    @Test
    public void aClientBindingAgainCancelsTheStopCheckArmedWhenTheLastOneLeft() {
        Intent intent = EngineService.getIntent(mContext);
        EngineService engine = Robolectric.buildService(EngineService.class, intent).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.getSystemService(Context.ALARM_SERVICE));
        int before = alarms.getScheduledAlarms().size();

        engine.onBind(intent);
        boolean bindGoesThroughRebind = engine.onUnbind(intent);
        assertEquals("the stop check is armed", before + 1, alarms.getScheduledAlarms().size());

        // the client binds again; the system calls onRebind or onBind as onUnbind asked
        if (bindGoesThroughRebind) {
            engine.onRebind(intent);
        } else {
            engine.onBind(intent);
        }
        assertEquals("a bound client keeps the service alive", before, alarms.getScheduledAlarms().size());
    }
}
