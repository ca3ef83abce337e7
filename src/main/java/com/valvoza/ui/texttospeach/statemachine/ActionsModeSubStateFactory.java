/*
 * Supplies the two actions-mode substates, each new and built with the factory's manager: the
 * instruction substate as the current state and the confirmation substate as the exit state.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IState;

/**
 * A factory for the actions mode substates.
 *
 */
public class ActionsModeSubStateFactory extends BaseTTSSubStateFactory {

	public ActionsModeSubStateFactory() {
	}

	@Override
	public IState getCurrentState(int state) {
		return new ActionsModeCurrentSubstate(state, mManager);
	}

	@Override
	public IState getExitState(int state) {
		return new ActionsModeExitSubstate(state, mManager);
	}
}
