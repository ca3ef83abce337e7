/*
 * Current sub-state of reading mode. It turns gestures into actions for the nested reading-flow
 * machine, which it takes from its factory. On entry it reports the mode change and replays the
 * entering gesture.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.StateMachineManager;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;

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
		dataManager.onModeChanged(TTSModeFactory.READING_MODE);

		switch (event) {
		// On entry, left and right both become next.
		case Actions.LEFT_ACTION:
		case Actions.RIGHT_ACTION:
			mReadingFlowStateMachine.handleAction(Actions.NEXT_ACTION);
			break;
		case Actions.UP_ACTION:
			mReadingFlowStateMachine.handleAction(Actions.RESUME_ACTION);
			break;
		case Actions.PAUSE_ACTION:
			dataManager.setActionButtonStatus(
					TTSModeFactory.READING_MODE, true);
			break;
		default:
		}
	}

	@Override
	public void handleAction(int event) {
		switch (event) {
		 // Shutdown goes to the reading-flow machine first and then to the base handling.
		 case Actions.SHUTDOWN_ACTION:
			 mReadingFlowStateMachine.handleAction(event);
			 super.handleAction(event);
			 break;
		// Inside the state, left means next and right means prev; up is ignored.
		case Actions.LEFT_ACTION:
			mReadingFlowStateMachine.handleAction(Actions.NEXT_ACTION);
			break;
		case Actions.UP_ACTION:
			break;
		case Actions.ENTER_ACTIONS_MODE:
			// This is the event BaseTTSSubState sends to the parent machine on down; it moves to
			// the next sub-state.
			moveToNextState(event);
			break;
		case Actions.PAUSE_ACTION:
			mReadingFlowStateMachine.handleAction(event);
			break;
		case Actions.RIGHT_ACTION:
			mReadingFlowStateMachine.handleAction(Actions.PREV_ACTION);
			break;
		case Actions.DOWN_ACTION:
			mReadingFlowStateMachine.handleAction(event);
			break;
		default:
			mReadingFlowStateMachine.handleAction(event);
		}
	}


	
}
