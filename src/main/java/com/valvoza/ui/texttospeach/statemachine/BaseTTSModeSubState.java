package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseSubState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/**
 * This is a basic class of a conversation mode sub state machines' states.
 *
 */
public class BaseTTSModeSubState extends BaseSubState {
	
	protected TextToSpeachManager mTTS;
	protected IConversationDataManager mDataManager;
	
	public BaseTTSModeSubState(int state, SubStateMachineManager subStateMachineManager) {
		super(state, subStateMachineManager);
		
		// The sub machine's factory must be a BaseTTSSubStateFactory, or the cast in
		// getStateFactory() fails during construction.
		mTTS = getStateFactory().mTextToSpeachManager;
		mDataManager = getStateFactory().mDataManager;
	}
	
	public BaseTTSSubStateFactory getStateFactory() {
		return (BaseTTSSubStateFactory) mManager.getStateFactory();
	}
	
	@Override
	public void handleAction(int action) {
		switch (action) {
		// Shutdown is not passed to super, and this class does not destroy the TTS manager.
		case Actions.SHUTDOWN_ACTION: 
			// Shutdown is handed to the sub state machine manager.
			mManager.shutdown();
			break;
		default: super.handleAction(action);
		}
	}
}
