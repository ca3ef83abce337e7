/*
 * Speaks the subject intro and the subject of the current conversation on entry, and records
 * analytics. When that speech ends while the state is active, PLAY_AM_ACTION is fed back and moves
 * to the exit sub-state. Because PLAY_AM_ACTION is not one of its own cases, that sub-state passes
 * it straight on, and PlayConversationState starts reading ams.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;
import com.valvoza.ui.texttospeach.service.TTSSessionAnalytics;

public class PlayConversationCurrentSubState extends BaseTTSSubState {

	public PlayConversationCurrentSubState(int stateId, SubStateMachineManager manager) {
		super(stateId, manager);
	}

	private TextToSpeachManager.OnSpeakFinishedCallback LISTENER = 
			new TextToSpeachManager.OnSpeakFinishedCallback() {
				@Override
				public void onStart(int requestId) {}
				@Override
				public void onError(int requestId) {}
				@Override
				public void onDone(int requestId, boolean wasAborted) {
					if (mStateStatus == BaseState.StateStatus.Active){
						mManager.handleAction(Actions.PLAY_AM_ACTION);
					}
				}
	};
	
	@Override
	public void onEnterState(int previousState, int event) {
		super.onEnterState(previousState, event);
		
		String conversationSubject = mDataManager.getConversationSubject();
		String[] textsToSpeak = new String[] {
				mDataManager.getContext().getString(R.string.text_to_speech_connection_subject),
				conversationSubject};

		mTTS.speak(textsToSpeak, 0, LISTENER);

		mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.StartReadingSubject);
		mDataManager.getAnalyticsManager().reportSessionEvent(TTSSessionAnalytics.SessionReportId.StartReadingConversation);
	}

	@Override
	public void handleAction(int event) {
		switch (event) {
		case Actions.PLAY_AM_ACTION:
		// Next passes through unchanged, so the exit sub-state announces the move to the next
		// conversation.
		case Actions.NEXT_ACTION:
			moveToNextState(event);
			break;
		case Actions.PREV_ACTION:
			// Prev while the subject is read becomes a reset, so the exit sub-state rereads this
			// conversation instead of going back.
			moveToNextState(Actions.RESET_CONVERSATION_ACTION);
			break ;
		default:
			super.handleAction(event);
		}
	}
}
