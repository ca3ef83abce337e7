package com.valvoza.ui.activity;

import static com.valvoza.email.provider.EmailProviderTest.saveAccount;
import static com.valvoza.email.provider.EmailProviderTest.saveMailbox;
import static com.valvoza.email.provider.EmailProviderTest.saveMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.CheckBox;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valvoza.email.MainLooper;
import com.valvoza.email.activity.ShortcutPickerTTS;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.EmailContent;
import com.valvoza.emailcommon.provider.HostAuth;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeechController;
import com.valvoza.ui.texttospeach.service.ITTSServiceCallback;
import com.valvoza.ui.texttospeach.service.MailCommandsService;
import com.valvoza.ui.texttospeach.service.TTSService;
import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Read aloud as the user meets it: the screen binds the service, asks for the EULA, and the
 * taps and swipes become service commands; the service reads the inbox's conversations through
 * its state machine. Robolectric stands in for the system: the test hands the started command
 * intents to the service, and its TextToSpeech shadow is the engine (the test reports the end of
 * the silences and earcons, which the shadow does not play).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReadingActivityTest {
    private Application mApp;
    private Account mAccount;
    private Mailbox mInbox;
    private ServiceController<TTSService> mServiceController;
    private TTSService mService;
    private ActivityController<AutoReadingActivity> mActivityController;
    private AutoReadingActivity mActivity;
    private int mStartId;
    private int mLastSpokenCount;

    private int mQuietRounds;
    /** The conversation commands the actions mode started, for the mail commands service. */
    private final List<Intent> mMailCommands = new java.util.ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // the session statistics go to the Parse backend on this machine
        LocalParseServer.start(RuntimeEnvironment.getApplication().getString(com.valvoza.emailcommon.R.string.parse_app_id),
                RuntimeEnvironment.getApplication().getString(com.valvoza.emailcommon.R.string.parse_client_key));
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        ReflectionHelpers.setStaticField(TextToSpeechController.class, "sInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        mAccount = saveAccount(mApp, "dana@example.com");
        mInbox = saveMailbox(mApp, mAccount.mId, 0, "INBOX");
        long now = System.currentTimeMillis();
        saveMessage(mApp, mAccount, mInbox, "Oldest news", "Third body", now - 3 * 60000L);
        saveMessage(mApp, mAccount, mInbox, "Lunch plans", "Second body", now - 2 * 60000L);
        saveMessage(mApp, mAccount, mInbox, "Quarterly report", "First body", now - 60000L);
        // the phone's speech engine speaks US English
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        mServiceController = Robolectric.buildService(TTSService.class).create();
        mService = mServiceController.get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, TTSService.class),
                mService.onBind(null));
    }

    @After
    public void tearDown() {
        TextToSpeechController.getInstance(mApp).shutdown();
    }

    /** The user opens read aloud from the launcher shortcut made for the account. */
    private void openScreen() {
        ShortcutPickerTTS picker = Robolectric
                .buildActivity(ShortcutPickerTTS.class).setup().get();
        shadowOf(picker.getListView()).performItemClick(0);
        Intent intent = shadowOf(picker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        mActivityController = Robolectric.buildActivity(AutoReadingActivity.class, intent).setup();
        mActivity = mActivityController.get();
        // the service's thread makes the engine; as on a phone, it comes up once made
        for (int i = 0; i < 3000 && ReflectionHelpers.getField(TextToSpeechController.getInstance(mApp), "mTTS") == null; i++) {
            pump(1);
        }
        // the engine comes up
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        pump(100);
    }

    private void acceptEula() {
        AlertDialog dialog = (AlertDialog) eulaDialog().getDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((CheckBox) dialog.findViewById(com.valvoza.ui.R.id.tts_eula_agree)).setChecked(true);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment eulaDialog() {
        return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("Dialog");
    }

    /** A tap on the screen, confirmed as single once the double-tap time has passed. */
    private void tap() {
        long t = android.os.SystemClock.uptimeMillis();
        mActivity.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 600, 0));
        mActivity.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 400, 600, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private List<String> spoken() {
        if (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) {
            return java.util.Collections.emptyList();
        }
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /**
     * Runs the system for a while: started command intents go to the service, the main looper
     * runs, and a silence or earcon still pending after a few rounds is reported done.
     */
    private void pump(int rounds) {
        TextToSpeechController controller = TextToSpeechController.getInstance(mApp);
        for (int i = 0; i < rounds; i++) {
            Intent next;
            while ((next = shadowOf(mApp).getNextStartedService()) != null
                    || (next = shadowOf(mService).getNextStartedService()) != null) {
                if (next.getComponent() != null
                        && MailCommandsService.class.getName().equals(next.getComponent().getClassName())) {
                    mMailCommands.add(next);
                    continue;
                }
                if (next.getComponent() == null
                        || !TTSService.class.getName().equals(next.getComponent().getClassName())) {
                    continue;
                }
                // Robolectric lists the bind intent with the started ones; binding starts nothing
                if (next.getExtras() == null && next.filterEquals(TTSService.getProxyIntent(mApp))) {
                    continue;
                }
                mService.onStartCommand(next, 0, ++mStartId);
            }
            // the main looper runs one task at a time, each after the state machine has done its
            // work: a phone's engine never ends an utterance while its state is still being entered
            for (int k = 0; k < 50; k++) {
                drainStateMachine();
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    break;
                }
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // nothing left to run and nothing new said: the engine ends the silence or earcon of
            // the latest speech
            int said = spoken().size();
            if (said == mLastSpokenCount) {
                // a shut down engine ends nothing
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if (++mQuietRounds >= 10 && (engine == null || !shadowOf(engine).isShutdown())) {
                    long latest = (Long) ReflectionHelpers.getStaticField(TextToSpeachManager.class, "sCounter") - 1;
                    controller.onDone(String.valueOf(latest));
                    mQuietRounds = 0;
                }
            } else {
                mLastSpokenCount = said;
                mQuietRounds = 0;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void drainStateMachine() {
        Object controller = ReflectionHelpers.getField(mService, "mReadingController");
        if (controller == null) {
            return;
        }
        Object flow = ReflectionHelpers.getField(controller, "mTextToSpeachFlowController");
        Object machine = flow == null ? null : ReflectionHelpers.getField(flow, "mStateMachine");
        if (machine == null) {
            return;
        }
        java.util.concurrent.ExecutorService executor = ((com.valvoza.emailcommon.statemachine.StateMachineManager) machine).getExecutor();
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            // shut down
        }
    }

    private void pumpUntilSpoken(String text) {
        for (int i = 0; i < 1500 && !spoken().contains(text); i++) {
            pump(1);
        }
        assertTrue("not spoken: " + text + " in " + spoken(), spoken().contains(text));
    }

    @Test
    public void eulaIsAskedOnceThenTheInboxIsReadAloudInOrder() {
        openScreen();
        assertNotNull(eulaDialog());
        acceptEula();
        assertTrue(Preferences.getPreferences(mApp).isTTSEulaAccepted());
        assertTrue(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ReadingModeFragment);

        tap();
        pumpUntilSpoken("Quarterly report");
        pumpUntilSpoken("First body");
        pumpUntilSpoken("Lunch plans");
        List<String> said = spoken();
        int subject = said.indexOf("Quarterly report");
        assertEquals(mApp.getString(com.valvoza.ui.R.string.text_to_speech_connection_subject), said.get(subject - 1));
        assertTrue(said.get(subject + 1), said.get(subject + 1).startsWith("From Bob. Received "));
        assertEquals("First body", said.get(subject + 2));
        pumpUntilSpoken("Second body");

        // a swipe left goes on to the next conversation
        TTSService.leftAction(mActivity);
        pumpUntilSpoken("Oldest news");
        assertEquals(1, timesSpoken("Lunch plans"));

        // a tap pauses the reading, the next one goes on: the list is at its end
        tap();
        pump(20);
        int count = spoken().size();
        assertTrue(mActivity.getModeIsPaused(0));
        pump(20);
        assertEquals(count, spoken().size());
        tap();
        pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.text_to_speech_connection_no_old_emails));

        // coming back to the screen does not ask again
        mActivityController.pause().stop();
        pump(5);
        mActivityController.start().resume();
        pump(5);
        assertNull(eulaDialog());
    }

    private int timesSpoken(String text) {
        return java.util.Collections.frequency(spoken(), text);
    }

    private void pumpUntilSpokenTimes(String text, int times) {
        for (int i = 0; i < 1500 && timesSpoken(text) < times; i++) {
            pump(1);
        }
        assertEquals(text + " in " + spoken(), times, timesSpoken(text));
    }

    /** The system runs the mail commands service for the commands the actions mode started. */
    private void runMailCommands() {
        pump(1);
        assertFalse(mMailCommands.isEmpty());
        for (Intent command : mMailCommands) {
            Robolectric.buildIntentService(MailCommandsService.class, command).create().startCommand(0, ++mStartId);
        }
        mMailCommands.clear();
    }

    /** The mail work runs on real threads: waits for the server's state. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor(what, 15000, condition);
    }

    private static StoredMessage onServer(GreenMail server, GreenMailUser user, String folder, String subject)
            throws Exception {
        MailFolder mailFolder = server.getManagers().getImapHostManager().getFolder(user, folder);
        if (mailFolder == null) {
            return null;
        }
        for (StoredMessage message : mailFolder.getMessages()) {
            if (subject.equals(message.getMimeMessage().getSubject())
                    && !message.isSet(Flags.Flag.DELETED)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void swipeDownOffersTheActionsWhichStarAndDeleteTheConversationReadOnTheServer() throws Exception {
        GreenMail server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        server.start();
        try {
            GreenMailUser user = server.setUser("dana@example.com", "dana@example.com", "secret");
            // the inbox was synced from the server: each local message carries its server uid
            for (String subject : new String[] { "Oldest news", "Lunch plans", "Quarterly report" }) {
                MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
                mime.setFrom(new InternetAddress("bob@example.com", "Bob"));
                mime.setRecipients(javax.mail.Message.RecipientType.TO, "dana@example.com");
                mime.setSubject(subject);
                mime.setText(subject);
                mime.saveChanges();
                user.deliver(mime);
                ContentValues cv = new ContentValues();
                cv.put("syncServerId", String.valueOf(onServer(server, user, "INBOX", subject).getUid()));
                mApp.getContentResolver().update(EmailContent.Message.SYNCED_CONTENT_URI,
                        cv, "subject=?", new String[] { subject });
            }
            ContentValues port = new ContentValues();
            port.put("port", server.getImap().getPort());
            mApp.getContentResolver().update(ContentUris.withAppendedId(
                    HostAuth.CONTENT_URI, mAccount.mHostAuthKeyRecv), port, null, null);
            // as account setup leaves an IMAP account: a delete removes the message from the server
            ContentValues flags = new ContentValues();
            flags.put("flags", 2 << Account.FLAGS_DELETE_POLICY_SHIFT);
            mApp.getContentResolver().update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId),
                    flags, null, null);

            Preferences.getPreferences(mApp).setTTSEulaAccepted();
            openScreen();
            tap();
            pumpUntilSpoken("First body");

            // swipe down, then right: the conversation being read is starred on the server
            TTSService.downAction(mActivity);
            pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.tts_action_star) + " "
                    + mApp.getString(com.valvoza.ui.R.string.tts_action_swipe_right));
            pump(10);
            assertTrue(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ActionsModeFragment);
            TTSService.rightAction(mActivity);
            pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.tts_action_confirm_star));
            runMailCommands();
            waitFor("the star on the server", () -> onServer(server, user, "INBOX", "Quarterly report")
                    .isSet(Flags.Flag.FLAGGED));
            assertFalse(onServer(server, user, "INBOX", "Lunch plans").isSet(Flags.Flag.FLAGGED));

            // the reading goes on with the next conversation; at its end, swipe down, then left:
            // a non-Gmail account deletes it, to the server's trash
            String end = mApp.getString(com.valvoza.ui.R.string.text_to_speech_connection);
            pumpUntilSpokenTimes(end, 2);
            assertTrue(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ReadingModeFragment);
            List<String> said = spoken();
            assertEquals("Lunch plans", said.get(said.indexOf(mApp.getString(com.valvoza.ui.R.string.tts_action_confirm_star)) + 2));
            String delete = mApp.getString(com.valvoza.ui.R.string.tts_action_delete) + " "
                    + mApp.getString(com.valvoza.ui.R.string.tts_action_swipe_left);
            int offered = timesSpoken(delete);
            TTSService.downAction(mActivity);
            pumpUntilSpokenTimes(delete, offered + 1);
            TTSService.leftAction(mActivity);
            pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.tts_action_confirm_delete));
            runMailCommands();
            waitFor("the move to the trash", () -> onServer(server, user, "Trash", "Lunch plans") != null
                    && onServer(server, user, "INBOX", "Lunch plans") == null);
            assertNotNull(onServer(server, user, "INBOX", "Quarterly report"));

            // leaving the screen stops the service and the engine
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            mActivity.onBackPressed();
            pump(10);
            assertTrue(mActivity.isFinishing());
            assertTrue(shadowOf(mService).isStoppedBySelf());
            assertTrue(shadowOf(tts).isShutdown());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedConfirmationOrLowMemoryLeavesTheReadingGoingOn() {
        Preferences.getPreferences(mApp).setTTSEulaAccepted();
        // the system runs low on memory before anything is read
        mService.onLowMemory();
        openScreen();
        tap();
        pumpUntilSpoken("First body");
        TTSService.downAction(mActivity);
        pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.tts_action_star) + " "
                + mApp.getString(com.valvoza.ui.R.string.tts_action_swipe_right));
        // the engine fails to say the confirmation of the star
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        final UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        final String confirm = mApp.getString(com.valvoza.ui.R.string.tts_action_confirm_star);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                engine.onStart(id);
            }

            @Override
            public void onDone(String id) {
                if (confirm.equals(shadowOf(tts).getLastSpokenText())) {
                    engine.onError(id);
                } else {
                    engine.onDone(id);
                }
            }

            @Override
            public void onError(String id) {
                engine.onError(id);
            }
        });
        TTSService.rightAction(mActivity);
        pumpUntilSpoken(confirm);
        pumpUntilSpoken("Second body");
        // low memory while reading: the user swiped nothing, so no actions are offered
        mService.onLowMemory();
        pump(20);
        assertFalse(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ActionsModeFragment);
    }

    @Test
    public void aRingingPhonePausesTheReading() {
        Preferences.getPreferences(mApp).setTTSEulaAccepted();
        openScreen();
        tap();
        pumpUntilSpoken("First body");
        mApp.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE,
                        android.telephony.TelephonyManager.EXTRA_STATE_RINGING));
        pump(20);
        assertTrue(mActivity.getModeIsPaused(0));
        int count = spoken().size();
        pump(20);
        assertEquals(count, spoken().size());
        assertFalse(spoken().contains("Lunch plans"));
    }

    @Test
    public void playOnAnEmptyInboxSaysSoWithoutACrash() {
        mApp.getContentResolver().delete(EmailContent.Message.CONTENT_URI, null, null);
        Preferences.getPreferences(mApp).setTTSEulaAccepted();
        openScreen();
        tap();
        // the engine starts and ends the utterance on the main looper
        pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.text_to_speech_empty_folfer));
        pump(20);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void serviceCallbacksFromItsThreadChangeTheScreenOnTheMainThread() throws Exception {
        Preferences.getPreferences(mApp).setTTSEulaAccepted();
        openScreen();
        // the service calls the screen back on its own thread: the engine failed, then the
        // actions mode was entered
        final ITTSServiceCallback callback = ReflectionHelpers.getField(mActivity, "SERVICE_CALLBACK");
        final Throwable[] failure = new Throwable[1];
        Thread service = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onInitialized(false);
                    callback.onModeChanged(TTSModeFactory.ACTIONS_MODE);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        service.start();
        service.join();
        assertNull(failure[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ActionsModeFragment);
    }

    @Test
    public void readAloudStartedAgainForAnotherAccountReadsThatAccount() {
        Preferences.getPreferences(mApp).setTTSEulaAccepted();
        Account other = saveAccount(mApp, "lee@example.com");
        Mailbox otherInbox = saveMailbox(mApp, other.mId, 0, "INBOX");
        saveMessage(mApp, other, otherInbox, "Garden party", "Other body", System.currentTimeMillis());
        openScreen();
        // the screen goes to the background and read aloud is shut down from its notification
        mActivityController.pause().stop();
        mService.onStartCommand(new Intent(mApp, TTSService.class).setAction("TTSService.SHUTDOWN_NOTIFICATION"), 0, ++mStartId);
        pump(5);
        // the other account's read aloud shortcut brings the screen back
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        mActivityController.newIntent(AutoReadingActivity.createAutoReadingModeIntent(mApp, other.mId,
                otherInbox.mId, Preferences.isEmailGroupingEnabled(), -1L)).start().resume();
        for (int i = 0; i < 3000 && ShadowTextToSpeech.getLastTextToSpeechInstance() == first; i++) {
            pump(1);
        }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        pump(100);
        tap();
        pumpUntilSpoken("Other body");
    }

    @Test
    public void aSecondStartWhileTheEngineComesUpWaitsForItAndBothHearOfIt() {
        final List<String> heard = new java.util.ArrayList<String>();
        TextToSpeechController controller = TextToSpeechController.getInstance(mApp);
        controller.initIfNeeded(new TextToSpeechController.InitializedCallback() {
            @Override
            public void onInitialized(boolean successful) {
                heard.add("first " + successful);
            }
        });
        controller.initIfNeeded(new TextToSpeechController.InitializedCallback() {
            @Override
            public void onInitialized(boolean successful) {
                heard.add("second " + successful);
            }
        });
        assertTrue(heard.isEmpty());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(java.util.Arrays.asList("first true", "second true"), heard);
    }

    @Test
    public void turningTheEulaDownClosesTheScreenAndShutsTheServiceDown() {
        openScreen();
        AlertDialog dialog = (AlertDialog) eulaDialog().getDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        pump(10);
        assertTrue(mActivity.isFinishing());
        assertFalse(Preferences.getPreferences(mApp).isTTSEulaAccepted());
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(spoken().isEmpty());
    }
}
