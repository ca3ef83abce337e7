/*
 * Speaks a one-line confirmation after a swipe left (archive or delete, by account setting) or a
 * swipe right (star). It moves to the next substate with the entering action once speech is done
 * or fails. Any other entering action skips speech, reports leaving actions mode and moves on at
 * once.
 */
package com.valvoza.ui.texttospeach.statemachine;

import android.content.Context;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;

/**
 * This class represents the waiting state.
 * It is used as intermediate state for giving feedback
 * on what had been done upon action
 *
 */
public class ActionsModeExitSubstate extends BaseTTSModeSubState {

	public ActionsModeExitSubstate(int state, SubStateMachineManager manager) {
		super(state, manager);
	}
	
	@Override
	public void onEnterState(int parentState, int action) {
		super.onEnterState(parentState, action);
		
		IConversationDataManager dm = getStateFactory().mDataManager;
		Context c = dm.getContext();
		switch (action) {
		case Actions.LEFT_ACTION:
			boolean useArchive = Utility.shouldArchiveInsteadOfDelete(c, dm.getCurrentAccountId());
			if (useArchive){
				mTTS.speak(new String[]{c.getString(R.string.tts_action_confirm_archive)}, 0, LISTENER);
			} else {
				mTTS.speak(new String[]{c.getString(R.string.tts_action_confirm_delete)}, 0, LISTENER);
			}
			break;
		case Actions.RIGHT_ACTION:
			mTTS.speak(new String[]{c.getString(R.string.tts_action_confirm_star)}, 0, LISTENER);
			break;
			
		default:
			dm.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.ExitActionMode);
			moveToNextState(action);
		}
	}
	
	@Override
	public void handleAction(int action) {
		// Gestures are swallowed while the confirmation plays, so a second swipe here sends no
		// command and does not cut the feedback short.
		switch (action) {
		case Actions.PAUSE_ACTION:
		case Actions.DOWN_ACTION:
		case Actions.LEFT_ACTION:
		case Actions.RIGHT_ACTION:
		case Actions.UP_ACTION:
			//NOTHING
			break;
		default:
			super.handleAction(action);
		}
	}
	
	private TextToSpeachManager.OnSpeakFinishedCallback LISTENER = new TextToSpeachManager.OnSpeakFinishedCallback() {
		
		@Override
		public void onStart(int phraseId) {
			//NOTHING
		}
		
		@Override
		public void onError(int phraseId) {
			// The move happens only while this state is active. An error still advances, so a
			// failed confirmation does not leave the machine waiting.
			if (mStateStatus == BaseState.StateStatus.Active) {
				moveToNextState(mEnterAction);
			}
		}
		
		@Override
		public void onDone(int phraseId, boolean isStopped) {
			if (mStateStatus == BaseState.StateStatus.Active) {
				moveToNextState(mEnterAction);
			}
		}
	};
	

}
