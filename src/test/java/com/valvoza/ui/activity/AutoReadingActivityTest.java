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
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.parseimpl.LocalParseServer;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeechController;
import com.valvoza.ui.texttospeach.service.TTSService;

import java.time.Duration;
import java.util.List;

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

    private void openScreen() {
        Intent intent = AutoReadingActivity.createAutoReadingModeIntent(mApp, mAccount.mId, mInbox.mId, false, -1L);
        mActivityController = Robolectric.buildActivity(AutoReadingActivity.class, intent).setup();
        mActivity = mActivityController.get();
        for (int i = 0; i < 3000 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) {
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
                if (++mQuietRounds >= 10) {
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

        // a tap pauses the reading, the next one goes on
        tap();
        pump(20);
        int count = spoken().size();
        assertTrue(mActivity.getModeIsPaused(0));
        pump(20);
        assertEquals(count, spoken().size());
        tap();
        pumpUntilSpoken("Oldest news");

        // a swipe left skips to the next conversation: there is none left
        TTSService.leftAction(mActivity);
        pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.text_to_speech_connection_no_old_emails));

        // coming back to the screen does not ask again
        mActivityController.pause().stop();
        pump(5);
        mActivityController.start().resume();
        pump(5);
        assertNull(eulaDialog());
    }

    @Test
    public void swipeDownOffersTheActionsAndSwipeRightStarsTheConversationBeingRead() {
        Preferences.getPreferences(mApp).setTTSEulaAccepted();
        openScreen();
        assertNull(eulaDialog());
        tap();
        pumpUntilSpoken("First body");

        TTSService.downAction(mActivity);
        pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.tts_action_star) + " "
                + mApp.getString(com.valvoza.ui.R.string.tts_action_swipe_right));
        pump(10);
        assertTrue(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ActionsModeFragment);

        TTSService.rightAction(mActivity);
        pumpUntilSpoken(mApp.getString(com.valvoza.ui.R.string.tts_action_confirm_star));
        // back in reading mode; leaving the screen stops the service and the engine
        pump(30);
        assertTrue(mActivity.getFragmentManager().findFragmentByTag("ReadingMode") instanceof ReadingModeFragment);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        mActivity.onBackPressed();
        pump(10);
        assertTrue(mActivity.isFinishing());
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(shadowOf(tts).isShutdown());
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
