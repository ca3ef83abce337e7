/*
 * Abstract substate factory that keeps a speech manager and a reading-mode state machine manager,
 * given at construction, in private fields.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.statemachine.SubStateFactory;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/**
 * A base factory for conversation mode group's sub states.
 *
 */
public abstract class BaseTTSModeSubStateFactory extends SubStateFactory {
	private TextToSpeachManager mActionsTTS;
	private StateMachineManager mReadingModeStateMachine;

	public BaseTTSModeSubStateFactory(TextToSpeachManager actionsTTS, StateMachineManager readingModeStateMachine) {
		this.mActionsTTS = actionsTTS;
		this.mReadingModeStateMachine = readingModeStateMachine;
	}
}
