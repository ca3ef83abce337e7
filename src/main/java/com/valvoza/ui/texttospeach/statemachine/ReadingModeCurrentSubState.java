package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;

/**
 * Relays input to the reading-flow machine and remaps some events on the way.
 */
public class ReadingModeCurrentSubState extends BaseTTSModeSubState {

	private StateMachineManager mReadingFlowStateMachine;

	public ReadingModeCurrentSubState(int stateId, SubStateMachineManager manager) {
		super(stateId, manager);

		mReadingFlowStateMachine = 
				((ReadingModeSubStateFactory)getStateFactory()).getReadingFlowStateMachineManager();
	}
	
	@Override
	public void onEnterState(int fromState, int event) {
		super.onEnterState(fromState, event);		
		IConversationDataManager dataManager = getStateFactory().mDataManager;
		// Reports mode 0 on every entry, before the entry event is replayed into the reading flow.
		dataManager.onModeChanged(0);

		switch (event) {
		case 5:
		case 6:
			// Events 5 and 6 on entry both become 16. Event 13 becomes 9.
			mReadingFlowStateMachine.handleAction(16);
			break;
		case 13:
			mReadingFlowStateMachine.handleAction(9);
			break;
		case 8:
			dataManager.setActionButtonStatus(
					0, true);
			break;
		default:
		}
	}

	@Override
	public void handleAction(int event) {
		switch (event) {
		 case -1:
			 // -1 reaches the reading flow first, then the base handler, which shuts this machine
			 // down.
			 mReadingFlowStateMachine.handleAction(event);
			 super.handleAction(event);
			 break;
		// Event 5 becomes 16 and 6 becomes 15. Event 13 is ignored while this sub-state is
		// current.
		case 5:
			mReadingFlowStateMachine.handleAction(16);
			break;
		case 13:
			break;
		case 23:
			moveToNextState(event);
			break;
		case 8:
			mReadingFlowStateMachine.handleAction(event);
			break;
		case 6:
			mReadingFlowStateMachine.handleAction(15);
			break;
		case 14:
			mReadingFlowStateMachine.handleAction(event);
			break;
		default:
			mReadingFlowStateMachine.handleAction(event);
		}
	}


	
}
