package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseStatefullState;
import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/**
 * This is a top class of all conversation sub stete machine's states.
 *
 */
public abstract class BaseTTSState extends BaseStatefullState {

	protected TextToSpeachManager mTTS;
	protected IConversationDataManager mDataManager;
	
	public BaseTTSState(int state, StateMachineManager manager, BaseTTSSubStateFactory stateFactory) {
		super(state, manager, stateFactory);
		// As in BaseTTSModeState, the factory read here is the manager's, and stateFactory may be
		// null.
		this.mTTS = getStateFactory().mTextToSpeachManager;
		this.mDataManager = getStateFactory().mDataManager;

		if (stateFactory != null){
			//configure factory with state's data:
			stateFactory.init(getStateFactory());
		}
	}

	
	public BaseTTSFactory getStateFactory() {
		return (BaseTTSFactory) mManager.getStateFactory();
	}
	
	@Override
	public String getName() {
		// Instances of the same class return the same name.
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void handleSubstateAction(int action) {
		switch (action) {
		//redirect the following actions to grand parent machine to allow
		//grand parent machine to retrieve and handle
		case Actions.ENTER_ACTIONS_MODE:
			mManager.callParentMachineAction(action);
			break;
		default: super.handleSubstateAction(action);
		}
	}
	
	@Override
	public void handleAction(int action) {
		// Unlike BaseTTSModeState, super runs first for every action; shutdown then destroys the
		// TTS manager and stops the machine.
		super.handleAction(action);
		if (action == Actions.SHUTDOWN_ACTION) {
			mTTS.destroy();
			mManager.shutdown();
		}
	}
}
