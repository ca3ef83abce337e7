package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;
import com.valvoza.ui.texttospeach.service.TTSSessionAnalytics;

/**
 * Handles the wait for next conversation flow<br>
 * It will initiate a request to load the next conversation data in the background and wait for the response<br>
 * If there are no more conversations it will start the exit flow of the state otherwise it will wait for the next response
 */
public class WaitForConversationCurrentSubState extends BaseTTSSubState {

    public WaitForConversationCurrentSubState(int id, SubStateMachineManager manager) {
        super(id, manager);
    }

    @Override
    public void onEnterState(int sourceStateId, int enterAction) {
        // Entering this state always closes the current conversation's analytics session before
        // any action is checked.
        super.onEnterState(sourceStateId, enterAction);
        //Report that the user finished to read the mail
        mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.FinishReadingConversation);
        mDataManager.getAnalyticsManager().stopConversationSession();
        boolean triggerLoadingConv = false;
        // Only enter actions 1, 2, 15 and 16 lead to a load or an exit. Any other enter action
        // leaves the state waiting with nothing started.
        switch (enterAction) {

            case Actions.PLAY_CONVERSATION_ACTION:
            case Actions.PLAY_AM_ACTION:
            case Actions.PREV_ACTION:
            case Actions.NEXT_ACTION:
                // Past the last conversation, no load is started and the enter action goes
                // straight on to the exit sub-state.
                if (mDataManager.isAfterLastConversation()) {
                    //There are no more conversations to load so go directly to the exit state
                    mDataManager.getAnalyticsManager().reportSessionEvent(TTSSessionAnalytics.SessionReportId.FinishReadingConversationList);
                    mDataManager.setActionButtonStatus(TTSModeFactory.READING_MODE, true);
                    //Move to the exit state
                    moveToNextState(enterAction);
                } else {
                    triggerLoadingConv = true;
                }
                break;
        }
        if(triggerLoadingConv) {
            //Load the next conversation data in the background
            mDataManager.startLoadConversationData();
        }
    }

    @Override
    public void handleAction(int action) {
        switch (action) {

            // Action 4 signals that the next conversation is ready, and the exit sub-state then
            // opens its analytics session.
            case Actions.CONV_LOADED_ACTION:
                moveToNextState(action);
                break;

            //These actions have no effect while waiting
            case Actions.PLAY_AM_ACTION:
            case Actions.PAUSE_ACTION:
            case Actions.DOWN_ACTION:
            case Actions.PREV_ACTION:
            case Actions.NEXT_ACTION:
                break;

            default:
                super.handleAction(action);
                break;
        }
    }


}
