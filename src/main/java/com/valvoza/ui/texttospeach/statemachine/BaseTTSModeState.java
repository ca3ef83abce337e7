/*
 * Base for top-level reading-mode states. It copies the speech manager and data manager from the
 * machine's factory and hands that factory to its substate factory's init. SHUTDOWN_ACTION
 * destroys the speech manager and shuts the machine down, and all other actions go to the base
 * class.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseStatefullState;
import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/**
 * This is a top class of all conversation sub stete machine's states.
 *
 */
public abstract class BaseTTSModeState extends BaseStatefullState {

	protected TextToSpeachManager mTTS;
	protected IConversationDataManager mDataManager;
	
	public BaseTTSModeState(int state, StateMachineManager manager, BaseTTSSubStateFactory stateFactory) {
		super(state, manager, stateFactory);
		mTTS = getStateFactory().mTextToSpeachManager;
		mDataManager = getStateFactory().mDataManager;

		// A state may have no substate factory, so init runs only when one was given.
		if (stateFactory != null){
			//configure factory with state's data:
			stateFactory.init(getStateFactory());
		}
	}
	
	@Override
	public void onEnterState(int parentState, int action) {
		super.onEnterState(parentState, action);
	}
		
	@Override
	public void handleAction(int action) {
		switch (action) {
		case Actions.SHUTDOWN_ACTION: 
			getStateFactory().mTextToSpeachManager.destroy();
			mManager.shutdown();
			break;

		default: super.handleAction(action);
		}
	}
	
	public BaseTTSFactory getStateFactory() {
		return (BaseTTSFactory) mManager.getStateFactory();
	}
}
