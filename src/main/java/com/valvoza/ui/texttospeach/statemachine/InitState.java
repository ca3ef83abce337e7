/*
 * Top-level init state, built with the init sub-state factory.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;

public class InitState extends BaseTTSState {

	public InitState(int stateId, StateMachineManager manager) {
		super(stateId, manager, new InitSubStateFacotry());
	}
	
	@Override
	public void handleSubstateAction(int event) {
		switch (event) {
		case Actions.RESUME_ACTION:
			// The conversations list is reset before moving to the wait-for-conversation state
			// with PLAY_CONVERSATION_ACTION.
			mDataManager.resetConversationsList();
			mManager.moveToState(TTSReadingModeStateFactory.WAIT_FOR_CONV_STATE_ID, 
					Actions.PLAY_CONVERSATION_ACTION); 
			break ;
		default:
			super.handleSubstateAction(event);
		}
	}
}
