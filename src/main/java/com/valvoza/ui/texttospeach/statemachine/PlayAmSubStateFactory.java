/*
 * Creates the am reading and am exit sub-states, using the CURRENT_STATE and EXIT_STATE ids rather
 * than the stateId argument.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;

public class PlayAmSubStateFactory extends BaseTTSSubStateFactory {

	@Override
	public IState getCurrentState(int stateId) {
		return new PlayAmCurrentSubState(CURRENT_STATE, mManager);
	}

	@Override
	public IState getExitState(int stateId) {
		return new PlayAmExitSubState(EXIT_STATE, mManager);
	}
}
