/*
 * Waits in the init phase for resume. Resume goes on only when the conversation list is loaded and
 * not empty; otherwise an empty-folder message is spoken and the state stays where it is.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.ui.R;

public class InitCurrentSubState extends BaseTTSSubState {

	public InitCurrentSubState(int stateId, SubStateMachineManager manager) {
		super(stateId, manager);
	}
	
	@Override
	public void handleAction(int event) {
		switch (event) {
		case Actions.RESUME_ACTION:
			if (mDataManager.isConversaionListLoaded() && 
					!mDataManager.isConversaionListEmpty()){
				moveToNextState(event);
			} else{
				mTTS.speak(mDataManager.getContext().
						getString(R.string.text_to_speech_empty_folfer), 
						0, null);
			}
			break;
		// Both events are ignored here, so the base stop handling (stop speech, move to state 0)
		// never runs in this state.
		case Actions.CONV_LOADED_ACTION:
		case Actions.STOP_ACTION:
			//do nothing;
			break ;
		default:
			super.handleAction(event);
		}
	}
}
