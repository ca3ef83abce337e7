/*
 * Top-level state for reading ams. It maps sub-machine actions to the next top-level state.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;

public class PlayAmState extends BaseTTSState {

	public PlayAmState(int stateId, StateMachineManager manager) {
		super(stateId, manager, new PlayAmSubStateFactory());
	}
	
	
	@Override
	public void handleSubstateAction(int event) {
		switch (event) {
		case Actions.PLAY_AM_ACTION:
			// Stays in the am state while ams remain, and otherwise moves to waiting for a
			// conversation.
			int nextSate = getNextAmState();
			mManager.moveToState(nextSate, event); 
			break ;
		case Actions.RESET_CONVERSATION_ACTION:
			// A reset goes back to the conversation state, which reads from the subject again.
			mManager.moveToState(TTSReadingModeStateFactory.PLAY_CONV_STATE_ID, event); 
			break ;
		case Actions.PREV_ACTION:
		case Actions.NEXT_ACTION:
			mManager.moveToState(TTSReadingModeStateFactory.WAIT_FOR_CONV_STATE_ID, event); 
			break ;
		default:
			super.handleSubstateAction(event);
		}
	}


	/**
	 * When isAfterLastAm is false, the am state is entered again; when it is true, the machine
	 * waits for a conversation.
	 */
	private int getNextAmState() {
		boolean isAfterLastAm = mDataManager.isAfterLastAm();
		int nextSate = 
				!isAfterLastAm ? 
						TTSReadingModeStateFactory.PLAY_AM_STATE_ID : 
							TTSReadingModeStateFactory.WAIT_FOR_CONV_STATE_ID;
		return nextSate;
	}
}
