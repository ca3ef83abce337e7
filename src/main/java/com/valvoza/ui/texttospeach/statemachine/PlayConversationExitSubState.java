/*
 * Leaves conversation reading. On entry, next, reset and prev speak an announcement through
 * TTSStateMachineUtils, and any other event, such as PLAY_AM_ACTION, moves on at once. LISTENER
 * maps the finished request id to the action passed on.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

public class PlayConversationExitSubState extends BaseTTSSubState {

	public PlayConversationExitSubState(int stateId, SubStateMachineManager manager) {
		super(stateId, manager);
	}

	private TextToSpeachManager.OnSpeakFinishedCallback LISTENER = 
			new TextToSpeachManager.OnSpeakFinishedCallback() {
				@Override
				public void onStart(int requestId) {}
				@Override
				public void onError(int requestId) {
				}
				@Override
				public void onDone(int requestId, boolean wasAborted) {
					// Only state status is checked here, so aborted speech is still acted on.
					if (mStateStatus != BaseState.StateStatus.Active) return ;

					switch (requestId) {
					case TTSStateMachineUtils.PREV_CONVERSATION_UTTERANCE:
						moveToNextState(Actions.PREV_ACTION) ;
						break;
					case TTSStateMachineUtils.NO_NEWER_UTTERANCE:
						moveToNextState(Actions.PREV_ACTION) ;
						break;
					case TTSStateMachineUtils.NO_OLDER_UTTERANCE:
					case TTSStateMachineUtils.NEXT_CONVERSATION_UTTERANCE:
						moveToNextState(Actions.NEXT_ACTION) ;
						break;
					case TTSStateMachineUtils.REREADING_UTTERANCE:
						// Rereading returns to the first sub-state with the entry action, so the
						// subject is read again.
						moveToFirstState(mEnterAction);
						break;
					default:
						moveToNextState(mEnterAction);
						break;
					}
				}
	};
	
	@Override
	public void onEnterState(int previousState, int event) {
		super.onEnterState(previousState, event);
		
		switch (event) {
		case Actions.NEXT_ACTION:
			TTSStateMachineUtils.handleNextEnterAction(getStateFactory(), LISTENER);
			break ;
		case Actions.RESET_CONVERSATION_ACTION:
			TTSStateMachineUtils.handleResetConversationEnterAction(getStateFactory(), LISTENER);
			break ;
		case Actions.PREV_ACTION:
			TTSStateMachineUtils.handleMoveToPrevConversation(getStateFactory(), LISTENER);
			break ;
		default:
			moveToNextState(event);
			break;
		}
	}
	
	@Override
	public void handleAction(int event) {
		switch (event) {
		case Actions.NEXT_ACTION:
			TTSStateMachineUtils.handleNextEnterAction(getStateFactory(), 
					LISTENER);
			break ;
		case Actions.PREV_ACTION:
			if (isDoubleSwipe()) {
				TTSStateMachineUtils.handleMoveToPrevConversation(getStateFactory(), LISTENER);
			} else {
				// A slow prev restarts this state with a reset, which rereads the current
				// conversation.
				restartCurrentState(Actions.RESET_CONVERSATION_ACTION);
			}
			break ;
		default:

			super.handleAction(event);
		}
	}
}
