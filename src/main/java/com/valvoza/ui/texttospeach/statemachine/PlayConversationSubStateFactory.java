/*
 * Creates the subject-reading and conversation exit sub-states with the given state id.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;

public class PlayConversationSubStateFactory extends BaseTTSSubStateFactory {

	@Override
	public IState getCurrentState(int stateId) {
		return new PlayConversationCurrentSubState(stateId, mManager);
	}

	@Override
	public IState getExitState(int stateId) {
		return new PlayConversationExitSubState(stateId, mManager);
	}
}
