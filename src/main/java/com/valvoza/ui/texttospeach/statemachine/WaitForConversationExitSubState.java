package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;

/**
 * The exit state in the wait for next conversation state that passes the action to it's parent state<br>
 * But it needs to handle one case when it needs to start a new conversation session for the new conversation
 */
public class WaitForConversationExitSubState extends BaseTTSSubState {

    public WaitForConversationExitSubState(int id, SubStateMachineManager manager) {
        super(id, manager);
    }

    @Override
    public void onEnterState(int sourceStateId, int enterAction) {
        super.onEnterState(sourceStateId, enterAction);
        switch (enterAction) {

        // The new session is started only on action 4, once the next conversation has loaded, so
        // the id and AM count read here are for that conversation.
        case Actions.CONV_LOADED_ACTION:
            //Start a new session on the tracking for the new conversation
            long nextConId = mDataManager.getConversationId();
            int nextConAms = mDataManager.getConverastionsAmsCount();
            mDataManager.getAnalyticsManager().startConversationSession(nextConId, nextConAms);
            mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.StartReadingConversation);
            moveToNextState(enterAction);
            break;

        // Every enter action, including 4, is passed on unchanged.
        default:
            //pass the action to the parent state so it can decide for it
            moveToNextState(enterAction);
            break;
    }
    }
}
