package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.IStateFactory;
import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

/***
 *  An abstract implementation for {@link IStateFactory} which creates states
 *  according to its abstract getter methods. This implementation may
 *  be extended by a given state machine in order to plug this behavior
 *
 */
public abstract class BaseTTSFactory implements IStateFactory {

	/**
	 * States and substates read these fields through getStateFactory() in their constructors.
	 */
	protected TextToSpeachManager mTextToSpeachManager;
	protected IConversationDataManager mDataManager;
	protected StateMachineManager mManager;
	
	/***
	 * Constructor
	 * 
	 * @param stateMachineManager
	 */
	public BaseTTSFactory(StateMachineManager stateMachineManager, TextToSpeachManager textToSpeachManager,IConversationDataManager dataManager){
		// setMachineManager is overridable and runs here, before any subclass fields are
		// initialized.
		this.setMachineManager(stateMachineManager);
		
		this.mTextToSpeachManager = textToSpeachManager;
		mDataManager = dataManager;
	}
	
	@Override
	public void setMachineManager(StateMachineManager reductionExMachineManager) {
		mManager = reductionExMachineManager;
		
	}
	
	

}
