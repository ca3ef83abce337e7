/*
 * Top-level actions-mode state whose substates come from ActionsModeSubStateFactory. Left, right,
 * up and pause from a substate send control back to READING_MODE with that action, down is
 * ignored, and the rest go to the base class.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;

/**
 * The actions mode state of the reading state machine.
 *
 */
public class ActionsModeState extends BaseTTSModeState {

	public ActionsModeState(int state, StateMachineManager manager) {
		super(state, manager, new ActionsModeSubStateFactory());
	}
	
	@Override
	public void handleSubstateAction(int action) {
		switch (action) {
			case Actions.DOWN_ACTION:
				//ignore
				break;
			case Actions.LEFT_ACTION:
			case Actions.PAUSE_ACTION:
			case Actions.RIGHT_ACTION:
			case Actions.UP_ACTION:
				mManager.moveToState(TTSModeFactory.READING_MODE, action);
				break;
			default:
				super.handleSubstateAction(action);
		}
	}
	
}
