/*
 * Callbacks a reading fragment receives from its host about the TTS service and taps.
 */
package com.valvoza.ui.activity;

public interface ReadingFragmentListener {
	
	void onConnected();
	
	void onInitialized(boolean succeeded);
	
	void onActionButtonChanged( int modeId, boolean isPaused );
	
	void onActionButtonPress();
}
