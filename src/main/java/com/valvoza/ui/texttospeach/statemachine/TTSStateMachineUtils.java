package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;

/**
 * Util class that holds the common code of the state logic for moving between conversations
 */
public class TTSStateMachineUtils {

    /**
     * Handles moving to the next conversation, or announces that there are no older emails
     * @param baseFactory
     * @param ttsListener
     */
    public static void handleNextEnterAction(BaseTTSSubStateFactory baseFactory, TextToSpeachManager.OnSpeakFinishedCallback ttsListener) {
        final IConversationDataManager mDataManager = baseFactory.mDataManager;
        final TextToSpeachManager mTTS = baseFactory.mTextToSpeachManager;
        // The swipe is reported before the move, whether or not a next conversation exists.
        mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.UserSwipeForNextConversation);
        // A false result from getNextConversation is treated as being on the last conversation.
        boolean isLast = !mDataManager.getNextConversation();
        if (isLast) {
            mTTS.speak(new String[]{mDataManager.getContext().getString(R.string.text_to_speech_connection_no_old_emails)}, TTSStateMachineUtils.NO_OLDER_UTTERANCE, ttsListener);
            // This is the same call WaitForConversationCurrentSubState makes when the conversation
            // list is exhausted.
            mDataManager.setActionButtonStatus(TTSModeFactory.READING_MODE, true);
        } else {
            // NEXT_CONVERSATION_UTTERANCE lets ttsListener tell this utterance apart from the "no
            // older emails" one.
            mTTS.speak("[beep-valvoza]", TTSStateMachineUtils.NEXT_CONVERSATION_UTTERANCE, ttsListener);
        }
    }

    /**
     * Handles the enter action that moves the conversation events to the start since the user wants to reread the current mail
     * @param baseFactory
     * @param ttsListener
     */
    public static void handleResetConversationEnterAction(BaseTTSSubStateFactory baseFactory, TextToSpeachManager.OnSpeakFinishedCallback ttsListener) {
        final IConversationDataManager mDataManager = baseFactory.mDataManager;
        final TextToSpeachManager mTTS = baseFactory.mTextToSpeachManager;
        // The announcement is queued first and the conversation reset follows, so both happen on
        // every call.
        mTTS.speak(mDataManager.getContext().getString(R.string.text_to_speech_connection_reread_email), TTSStateMachineUtils.REREADING_UTTERANCE, ttsListener);
        mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.UserSwipeForRereadingConversation);
        mDataManager.resetConversation();
    }

    /**
     * Handles moving to the previous conversation, or announces that there are no newer emails
     * @param baseFactory
     * @param ttsListener
     */
    public static void handleMoveToPrevConversation(BaseTTSSubStateFactory baseFactory, TextToSpeachManager.OnSpeakFinishedCallback ttsListener) {
        final IConversationDataManager mDataManager = baseFactory.mDataManager;
        final TextToSpeachManager mTTS = baseFactory.mTextToSpeachManager;
        mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.UserSwipeForPreviouseConversation);
        // With no previous conversation, the "no newer emails" line is spoken and the list is
        // reloaded instead of moving.
        boolean hasPrevConversation = mDataManager.getPrevConversation();
        if (hasPrevConversation) {
            mTTS.speak(mDataManager.getContext().getString(R.string.text_to_speech_connection_prev_email), TTSStateMachineUtils.PREV_CONVERSATION_UTTERANCE, ttsListener);
        } else {
            mTTS.speak(mDataManager.getContext().getString(R.string.text_to_speech_connection_no_new_emails), TTSStateMachineUtils.NO_NEWER_UTTERANCE, ttsListener);
            //Reload the conversation list since the user has no more newer convs
            mDataManager.resetConversationsList();
        }
    }

    /**
     * Utterance of TTS for rereading the current conversation
     */
    public static final int REREADING_UTTERANCE = 33;
    /**
     * Utterance of TTS for moving to previouse conversation
     */
    public static final int PREV_CONVERSATION_UTTERANCE = 34;
    /**
     * Utterance of TTS when there is no newer email
     */
    public static final int NO_NEWER_UTTERANCE = 35;
    /**
     * Utterance of TTS when there is no older email
     */
    public static final int NO_OLDER_UTTERANCE = 36;
    /**
     * Utterance of TTS for moving to next conversation
     */
    public static final int NEXT_CONVERSATION_UTTERANCE = 37;
}
