/*
 * Announces what comes after an am and then hands control back up. On entry, PLAY_AM_ACTION checks
 * for another am or conversation and speaks a matching transition, while next and prev leave their
 * announcements to TTSStateMachineUtils. The shared LISTENER uses the request id of the finished
 * speech to choose which action to pass on; by default it repeats the action the state was entered
 * with.
 */
package com.valvoza.ui.texttospeach.statemachine;

import android.content.Context;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.R;

public class PlayAmExitSubState extends BaseTTSSubState {

	@Override
	public void onEnterState(int fromState, int event) {
		super.onEnterState(fromState, event);
		
		Context context = mDataManager.getContext();
		
		switch (event) {
		case Actions.PLAY_AM_ACTION:
			handlePlayAmEnterAction(context);
			break ;
		case Actions.NEXT_ACTION:
			TTSStateMachineUtils.handleNextEnterAction(getStateFactory(), LISTENER);
			break ;
		case Actions.PREV_ACTION:
			TTSStateMachineUtils.handleResetConversationEnterAction(getStateFactory(), LISTENER);
			break ;
		default:
		}
	}

	public PlayAmExitSubState(int stateId, SubStateMachineManager manager) {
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
					// Callbacks that come after the state is left, or for aborted speech, are
					// ignored, so an interrupted announcement never moves the machine.
					if (mStateStatus != BaseState.StateStatus.Active) return ;
					
					if (wasAborted) return ;
					
					switch (requestId) {
					case TTSStateMachineUtils.REREADING_UTTERANCE:
						moveToNextState(Actions.RESET_CONVERSATION_ACTION) ;
						break;
					case TTSStateMachineUtils.NO_NEWER_UTTERANCE:
						moveToNextState(Actions.PREV_ACTION) ;
						break;
					default:
						// mEnterAction is the event this state was entered with. PLAY_AM_ACTION,
						// for example, goes on to PlayAmState, which picks the next am or waits
						// for a conversation.
						moveToNextState(mEnterAction);
						break;
					}
				}
	};
	
	@Override
	public void handleAction(int event) {
		switch (event) {
		case Actions.NEXT_ACTION:
			TTSStateMachineUtils.handleNextEnterAction(getStateFactory(), LISTENER);
			break ;
		case Actions.PREV_ACTION:
			// A second prev within 1.5 seconds goes back to the previous conversation; a slower
			// one restarts this state with PREV_ACTION, which speaks the reset announcement again.
			if (isDoubleSwipe()) {
				TTSStateMachineUtils.handleMoveToPrevConversation(getStateFactory(), LISTENER);
			} else {
				restartCurrentState(event);
			}
			
			break ;
		default:

			super.handleAction(event);
		}
	}

	private void handlePlayAmEnterAction(Context context) {
		// getNextAm moves the cursor; false means this conversation's ams are done, so the next
		// conversation is tried.
		boolean isNextAmExist = mDataManager.getNextAm();
		
		if (!isNextAmExist) {
			boolean isNextConversationExist = mDataManager.getNextConversation();
			if (isNextConversationExist) {
				// The bracketed entries go to the speech manager in the same array as the spoken
				// text.
				mTTS.speak(new String[] {
						context.getString(R.string.text_to_speech_connection),
						"[sleep_1500]",
						"[beep-valvoza]"
						},
						0, LISTENER);
			} else {
				mTTS.speak(new String[] {
						context.getString(R.string.text_to_speech_connection),
						"[sleep_1500]",
						context.getString(R.string.text_to_speech_connection_no_old_emails) 
						},
						0, LISTENER);
			}
		} else {
			mTTS.speak(context.getString(R.string.text_to_speech_connection_next_am),
					0, LISTENER);
		}
	}
}
