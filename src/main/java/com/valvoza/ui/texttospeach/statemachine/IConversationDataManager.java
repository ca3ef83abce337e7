/*
 * Contract the reading states use for a session. It covers moving a cursor through a conversation
 * list and the ams of each conversation, reading the current item, reporting mode and pause-button
 * changes back, and reaching the context and analytics.
 */
package com.valvoza.ui.texttospeach.statemachine;

import android.content.Context;

import com.valvoza.ui.texttospeach.service.TTSAnalyticsManager;
import com.valvoza.ui.texttospeach.service.model.AutoReadingModeContext;

/**
 * data manager for the text to speach session
 *
 */
public interface IConversationDataManager {

	void startLoadConversationData();

	void resetConversation();
	
	void resetConversationsList();
	
	boolean isAfterLastConversation();

	boolean isBeforeFirstConversation();
	
	boolean getPrevConversation();

	boolean getNextConversation();

	boolean isConversaionListLoaded();

	long getConversationId();

	String getConversationSubject();
	
	boolean isConversaionListEmpty();

	/**
	 * Advances to the next am; PlayAmExitSubState treats false as the end of the current
	 * conversation and then tries getNextConversation.
	 */
	boolean getNextAm();
	
	boolean isAfterLastAm();
	
	AMData getCurrentAmData();

	void onModeChanged(int mode);

	void onTTSInitialized(boolean isInitialized);

	/**
	 * isPaused is the button state the states set for a mode: true after pause or stop, and false
	 * after resume.
	 */
	void setActionButtonStatus(int modeId, boolean isPaused);

	Context getContext();
	
	boolean isPaused();
	
	AutoReadingModeContext getReadingModeContext();

	TTSAnalyticsManager getAnalyticsManager();
	
	long getCurrentAccountId();

	int getConverastionsAmsCount();
}
