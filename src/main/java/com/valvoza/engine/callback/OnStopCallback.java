/*
 * Single no-argument callback interface; onStop receives no result value.
 */
package com.valvoza.engine.callback;

public interface OnStopCallback {
	
	void onStop();

}
