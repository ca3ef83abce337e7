/*
 * Holds the speech manager and data manager that each sub-state reads in its constructor. init
 * copies both from the parent factory and must be called before any sub-state is created.
 */
package com.valvoza.ui.texttospeach.statemachine;

import com.valvoza.emailcommon.statemachine.SubStateFactory;
import com.valvoza.emailcommon.texttospeach.TextToSpeachManager;

public abstract class BaseTTSSubStateFactory extends SubStateFactory {

	protected TextToSpeachManager mTextToSpeachManager;
	protected IConversationDataManager mDataManager;
	
	public void init(BaseTTSFactory parent) {
		mTextToSpeachManager = parent.mTextToSpeachManager;
		mDataManager = parent.mDataManager;
	}
}
