/*
 * Top-level state for a conversation's subject. PLAY_AM_ACTION goes to the am state; prev and next
 * go to waiting for a conversation, and the event is passed along.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;

public class PlayConversationState extends BaseTTSState {

	public PlayConversationState(int stateId, StateMachineManager manager) {
		super(stateId, manager, new PlayConversationSubStateFactory());
	}
	
	
	@Override
	public void handleSubstateAction(int event) {
		switch (event) {
		case Actions.PLAY_AM_ACTION:
			mManager.moveToState(TTSReadingModeStateFactory.PLAY_AM_STATE_ID, 
					event); 
			break ;
		case Actions.PREV_ACTION:
		case Actions.NEXT_ACTION:
			mManager.moveToState(TTSReadingModeStateFactory.WAIT_FOR_CONV_STATE_ID, 
					event); 
			break ;
		default:
			super.handleSubstateAction(event);
		}
	}
}
