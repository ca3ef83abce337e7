/*
 * Builds the init phase's two sub-states: one waits for resume, and the other speaks the intro.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;

public class InitSubStateFacotry extends BaseTTSSubStateFactory {

	@Override
	public IState getCurrentState(int stateId) {
		return new InitCurrentSubState(stateId, mManager);
	}

	@Override
	public IState getExitState(int stateId) {
		return new InitExitSubState(stateId, mManager);
	}
}
