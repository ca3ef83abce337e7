/*
 * Speaks the intro on entry. When that speech ends unaborted while the state is still active, it
 * marks reading as not paused and passes RESUME_ACTION on; InitState turns that into a move to the
 * wait-for-conversation state.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.R;

public class InitExitSubState extends BaseTTSSubState {

	public InitExitSubState(int stateId, SubStateMachineManager manager) {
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
					// The status check drops callbacks that arrive after the state has been left.
					if (mStateStatus == BaseState.StateStatus.Active){
						if (! wasAborted){
							mDataManager.setActionButtonStatus(TTSModeFactory.READING_MODE, false);
							moveToNextState(Actions.RESUME_ACTION) ;
						}
					}
				}
	};
	
	@Override
	public void onEnterState(int previousState, int event) {
		super.onEnterState(previousState, event);
		mTTS.speak(new String[] {
				mDataManager.getContext().getString(R.string.text_to_speech_connection_intro),
				}, 0, LISTENER);
	}
	
}
