/*
 * Speaks the actions-mode instructions and repeats them while this substate stays active: delete
 * or archive on swipe left, star on swipe right, exit on swipe up. A swipe left or right stops
 * speech, starts the mail service command for the current conversation and moves to the next
 * substate with that action. Swipe up and pause stop speech and move on without a command. The
 * speech callback re-enters the first substate with REPEAT_ACTIONS_MODE, which skips the
 * bookkeeping done on a first entry.
 */
package com.valvoza.ui.texttospeach.statemachine;

import android.content.Context;
import android.content.Intent;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.emailcommon.utility.Utility;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.service.MailServiceExplicitCommands;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the initial state of actions mode group
 * It plays the actions instructions
 * 
 *
 */
public class ActionsModeCurrentSubstate extends BaseTTSModeSubState {

	/**
	 * Passed to speak and checked in onDone, so only the end of the instruction list can trigger a
	 * repeat.
	 */
	private static final int ACTIONS_PHRASE_ID = 1;
	
	public ActionsModeCurrentSubstate(int state, SubStateMachineManager manager) {
		super(state, manager);
	}

	@Override
	public void onEnterState(int parentState, int action) {
		super.onEnterState(parentState, action);
		IConversationDataManager dm = getStateFactory().mDataManager;
		Context c = dm.getContext();
		// On a repeat, the mode change, the action-button update and the entry analytics already
		// ran on the first entry, so they are skipped and only the speech plays again.
		if (action != Actions.REPEAT_ACTIONS_MODE) {
			dm.onModeChanged(TTSModeFactory.ACTIONS_MODE);
			dm.setActionButtonStatus(TTSModeFactory.ACTIONS_MODE, false);
			dm.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.EnterActionMode);
		}
		List<String> uterrances = new ArrayList<String>();
		//read archive / delete
		boolean useArchive = Utility.shouldArchiveInsteadOfDelete(dm.getContext(), dm.getCurrentAccountId());
		String s1 = String.valueOf(useArchive ? c.getString(R.string.tts_action_archive) : c.getString(R.string.tts_action_delete));
		s1 += " " + c.getString(R.string.tts_action_swipe_left);
		uterrances.add(s1);
		//read star
		String s2 = String.valueOf(c.getString(R.string.tts_action_star));
		s2 += " " + c.getString(R.string.tts_action_swipe_right);
		uterrances.add(s2);
		//read exit
		String s3 = String.valueOf(c.getString(R.string.tts_action_exit));
		s3 += " " + c.getString(R.string.tts_action_swipe_up);;
		uterrances.add(s3);
		uterrances.add("[sleep_1500]");
		
		//speak the instructions
		mTTS.speak(uterrances, ACTIONS_PHRASE_ID, LISTENER);
		dm.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.StartReadingActionOptions);
	}
	
	private TextToSpeachManager.OnSpeakFinishedCallback LISTENER = new TextToSpeachManager.OnSpeakFinishedCallback() {
		
		@Override
		public void onStart(int phraseId) {
			//NOTHING
		}
		
		@Override
		public void onError(int phraseId) { /*NOTHING*/ }
		
		@Override
		public void onDone(int phraseId, boolean isStopped) {
			// Repeats only while this substate is still active and only for the instruction
			// phrase. A phrase reported as stopped does not start the list over.
			if (mStateStatus == BaseState.StateStatus.Active && phraseId == ACTIONS_PHRASE_ID && !isStopped){
				//if the state is still active, we will repeat
				moveToFirstState(Actions.REPEAT_ACTIONS_MODE);
			}
		}
	};
	
	public void handleAction(int action) {
		switch (action) {
		case Actions.DOWN_ACTION:
			//ignore
			break;
		case Actions.PAUSE_ACTION:
			mTTS.stop();
			moveToNextState(action);
			break;
		case Actions.REPEAT_ACTIONS_MODE:
			moveToNextState(action);
			break;
		case Actions.UP_ACTION:
			mTTS.stop();
			getStateFactory().mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.SwipeUp);
			moveToNextState(action);
			break;
		// Speech stops before the command so the instruction loop goes quiet. The action is then
		// passed on, and the exit substate switches on it to pick the matching confirmation.
		case Actions.LEFT_ACTION:
			mTTS.stop();
			handleDeleteArchiveCommand();
			moveToNextState(action);
			break;
		case Actions.RIGHT_ACTION:
			mTTS.stop();
			handleStarCommand();
			moveToNextState(action);
			break;
		default:
			super.handleAction(action);
		}
	}
	
	/**
	 * Sends archive or delete for the current conversation to the mail service, chosen by the same
	 * account setting the spoken instruction used. Account and mailbox ids come from the reading
	 * context and the conversation id from the data manager.
	 */
	private void handleDeleteArchiveCommand() {
		IConversationDataManager dataManager = getStateFactory().mDataManager;
		AutoReadingModeContext readingModeContext = dataManager.getReadingModeContext();
		Context c = dataManager.getContext();
		boolean useArchive = Utility.shouldArchiveInsteadOfDelete(dataManager.getContext(), dataManager.getCurrentAccountId());
		Intent mailServiceCommand = null;
		if (useArchive){
			mailServiceCommand = MailServiceExplicitCommands.actionArchiveConversation(c, 
														 readingModeContext.mAccountId, 
														 readingModeContext.mMailboxId, 
														 dataManager.getConversationId());
		} else {
			mailServiceCommand = MailServiceExplicitCommands.actionDeleteConversation(c, 
																						 readingModeContext.mAccountId, 
																						 readingModeContext.mMailboxId, 
																						 dataManager.getConversationId());
		}
		c.startService(mailServiceCommand);
		dataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.DeleteArchive);
	}
	
	private void handleStarCommand() {
		IConversationDataManager dataManager = getStateFactory().mDataManager;
		AutoReadingModeContext readingModeContext = dataManager.getReadingModeContext();
		Context c = dataManager.getContext();
		// The last argument is always true, so every swipe right sends the same star command.
		Intent mailServiceCommand = MailServiceExplicitCommands.actionStarConversation(c, readingModeContext.mAccountId, readingModeContext.mMailboxId, dataManager.getConversationId(), true);
		c.startService(mailServiceCommand);
		dataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.MarkAsStar);
	}
}
