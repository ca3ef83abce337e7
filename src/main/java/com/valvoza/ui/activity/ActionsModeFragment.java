/*
 * Actions-mode variant of the reading fragment: its factory stores the TTS-initialized flag in the
 * fragment arguments, and it reports the actions mode id.
 */
package com.valvoza.ui.activity;

import android.os.Bundle;

import com.valvoza.ui.texttospeach.statemachine.TTSModeFactory;

/**
 * Actions mode UI.
 */
public class ActionsModeFragment extends ReadingModeFragment {

	/**
	 * Hides the parent's static factory, so newInstance called on this class gives an actions-mode
	 * fragment.
	 */
	public static ReadingModeFragment newInstance( boolean isTTSInitialized )
	{
		return newActionsModeInstance( isTTSInitialized );
	}
	
	public static ActionsModeFragment newActionsModeInstance(boolean isInitialized) {
		ActionsModeFragment result = new ActionsModeFragment();
		Bundle args = new Bundle();
		args.putBoolean( "IsInitialized_ARG", isInitialized );
		result.setArguments( args );		
		return result;
	}

	protected int getModeId() {
		return TTSModeFactory.ACTIONS_MODE;
	}

	
}
