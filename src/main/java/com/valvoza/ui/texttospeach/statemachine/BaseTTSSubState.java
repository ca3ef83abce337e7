/*
 * Shared base for the text-to-speech sub-states. The constructor copies the speech manager and the
 * conversation data manager from the sub-state factory, so the factory's init must run before any
 * sub-state is built. handleAction gives every subclass the same handling for shutdown, pause,
 * resume, stop and down gestures. Subclasses handle their own events first and fall through to it,
 * and it passes anything else to the generic base class.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.BaseSubState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;

import org.apache.log4j.Logger;

public abstract class BaseTTSSubState extends BaseSubState {
	private static final Logger LOG = Logger
			.getLogger(BaseTTSSubState.class);
	/**
	 * Milliseconds: a second swipe within 1.5 seconds of entering the current state counts as a
	 * double swipe.
	 */
	private static final int MAX_TIME_FOR_DOUBLE_SWIPE = 1500;
	protected TextToSpeachManager mTTS;
	protected IConversationDataManager mDataManager;
	
	public BaseTTSSubState(int stateId, SubStateMachineManager manager) {
		super(stateId, manager);
	
		// Both references are read once here, so later changes to the factory's fields are not
		// seen by this state.
		mTTS = getStateFactory().mTextToSpeachManager;
		mDataManager = getStateFactory().mDataManager;
	}

	public BaseTTSSubStateFactory getStateFactory(){
		return (BaseTTSSubStateFactory) mManager.getStateFactory();
	}
	
	@Override
	public void handleAction(int event) {
		switch (event) {
		case Actions.SHUTDOWN_ACTION:
			mManager.shutdown();
			break; 
		case Actions.PAUSE_ACTION:
			mTTS.pause();
			mDataManager.setActionButtonStatus(TTSModeFactory.READING_MODE, true);
			mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.PauseReading);
			break ; 
		case Actions.RESUME_ACTION:
			boolean resumeCompleted = mTTS.resume();
			// When resume reports false, the state advances with PLAY_AM_ACTION instead of waiting
			// for a speech callback.
			if (!resumeCompleted){
				moveToNextState(Actions.PLAY_AM_ACTION);
			}
			mDataManager.setActionButtonStatus(TTSModeFactory.READING_MODE, false);
			mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.ResumeReading);
			break ; 
		case Actions.STOP_ACTION:
			mTTS.stop();
			// Returns the sub-machine to state id 0 with the stop event, after the speech has been
			// stopped.
			mManager.moveToState(0, event);
			mDataManager.setActionButtonStatus(TTSModeFactory.READING_MODE, true);
			break ;
		case Actions.DOWN_ACTION:
			mTTS.pause();
			// Speech is paused before the parent machine switches into actions mode, so reading
			// does not go on underneath it.
			mManager.callParentMachineAction(Actions.ENTER_ACTIONS_MODE);
			break ;
		default:
			// Errors from the generic handling are logged and swallowed, so the caller of
			// handleAction never sees them.
			try {
				super.handleAction(event);
			} catch (Exception e) {
				e.printStackTrace();
				LOG.error("onActionState failed: ", e);
			}
			
		}
	}


	/**
	 * True when less than MAX_TIME_FOR_DOUBLE_SWIPE has passed in this state: 900 ms gives true,
	 * and 1500 ms gives false.
	 */
	protected boolean isDoubleSwipe() {
		return (getTimePassedInCurrentState() < MAX_TIME_FOR_DOUBLE_SWIPE);
	}
}
