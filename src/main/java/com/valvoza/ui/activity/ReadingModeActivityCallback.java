package com.valvoza.ui.activity;

/**
 * Host operations a reading fragment calls: listener registration, per-mode pause state,
 * play/pause toggling and TTS readiness.
 */
public interface ReadingModeActivityCallback {
	void registerCallback( ReadingFragmentListener callback );
	void unregisterCallback( ReadingFragmentListener callback );
	boolean getModeIsPaused( int modeId );
	void handleActionButton(boolean mIsPaused);
	boolean isInitialized();
}
