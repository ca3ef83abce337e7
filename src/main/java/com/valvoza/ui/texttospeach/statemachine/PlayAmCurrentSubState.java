/*
 * Reads one am aloud. On entry it builds a header from the sender and a spoken date, speaks the
 * header and the plain text as two items, and reports an analytics event. When that speech ends
 * while the state is still active, PLAY_AM_ACTION is fed back through the manager. handleAction
 * then moves to the exit sub-state, and prev and next leave the same way.
 */
package com.valvoza.ui.texttospeach.statemachine;

import android.content.Context;
import android.text.format.DateUtils;

import com.valvoza.emailcommon.statemachine.BaseState;
import com.valvoza.emailcommon.statemachine.SubStateMachineManager;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;
import com.valvoza.ui.R;
import com.valvoza.ui.texttospeach.service.TTSConversationAnalytics;

import java.util.ArrayList;

public class PlayAmCurrentSubState extends BaseTTSSubState {
	
	public PlayAmCurrentSubState(int stateId, SubStateMachineManager manager) {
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
					if (mStateStatus == BaseState.StateStatus.Active){
						// The event goes through the manager rather than straight to
						// moveToNextState, so it reaches whichever state is active; here that is
						// this state's handleAction.
						mManager.handleAction(Actions.PLAY_AM_ACTION);
					}
				}
	};
	
	@Override
	public void onEnterState(int previousState, int event) {
		super.onEnterState(previousState, event);
		
		Context context = mDataManager.getContext();
		AMData amData = mDataManager.getCurrentAmData();

		ArrayList<String> textsToSpeak = new ArrayList<String>();
		String amHeaderString = context.getString(R.string.text_to_speech_connection_received_from);
		// With sender X, the header reads "<received-from text> X. <date text>".
		amHeaderString += " " + amData.mSender;

		String dateTimeString = getDateString(context, amData);
		
		amHeaderString += ". " + dateTimeString; 
		
		textsToSpeak.add(amHeaderString);
		textsToSpeak.add(amData.mPlainText);

		mTTS.speak(textsToSpeak, 0, LISTENER);
		
		mDataManager.getAnalyticsManager().reportConversationEvent(TTSConversationAnalytics.ConversationReportId.StartReadingAmHeader);
	}

	private String getDateString(Context context, AMData amData) {
		long nowInMilis = System.currentTimeMillis(); 
		long amTimeInMilis = amData.mDateTime;
		
		String beginTimeStr = null;
		// received more than a week ago
		if (nowInMilis - amTimeInMilis > DateUtils.WEEK_IN_MILLIS) {
			beginTimeStr = context.getString(R.string.text_to_speech_connection_received_on);
		} else {
			beginTimeStr = context.getString(R.string.text_to_speech_connection_received);
		}
		
		String header = null;
		// 0 and -1 are treated as no usable timestamp, so the stored date string is spoken
		// instead.
		if ((amTimeInMilis == 0) || (amTimeInMilis == -1)) {
			header = amData.mDateTimeStr;
		} else {
			// Relative span at minute resolution, with now as the reference; an am three hours old
			// gives text such as "3 hours ago".
			header = DateUtils.getRelativeTimeSpanString(amTimeInMilis,
					nowInMilis,
					DateUtils.MINUTE_IN_MILLIS, 0)
					.toString();
		}

		return new StringBuilder().append(beginTimeStr).append(" ").append(header).toString();
	}
	
	@Override
	public void handleAction(int event) {
		switch (event) {
		// All three leave the reading sub-state, and the event goes along so the exit sub-state
		// knows what to announce.
		case Actions.PLAY_AM_ACTION:
		case Actions.PREV_ACTION:
		case Actions.NEXT_ACTION:
			moveToNextState(event);
			break ;
		default:
			super.handleAction(event);
		}
	}
}
