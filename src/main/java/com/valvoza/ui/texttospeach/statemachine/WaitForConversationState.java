package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;

/**
 * The parent super state that handles the two sub states:
 * {@link WaitForConversationCurrentSubState} that handles waiting for the next conversation data to load
 * {@link WaitForConversationExitSubState} that passes the action on to this state
 *
 */
public class WaitForConversationState extends BaseTTSState {

    public WaitForConversationState(int stateId, StateMachineManager stateMachineManager) {
        super(stateId, stateMachineManager, new WaitForConversationSubStateFactory());
    }

    @Override
    public void handleSubstateAction(int action) {
        switch (action) {

        // Actions 2 and 16 restart the reading flow from its init state.
        case Actions.PLAY_AM_ACTION:
        case Actions.NEXT_ACTION:
            //Move back to the init state of the reading flow
            mManager.moveToState(TTSReadingModeStateFactory.INIT_STATE_ID, action);
            break;

        case Actions.CONV_LOADED_ACTION:
            //The next conversation is ready, play it
            mManager.moveToState(TTSReadingModeStateFactory.PLAY_CONV_STATE_ID, mEnterAction);
            break;

        default:
            super.handleSubstateAction(action);
            break;
    }
    }
}
