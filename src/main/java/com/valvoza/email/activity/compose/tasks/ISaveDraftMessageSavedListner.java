/*
 * Callbacks telling whether saving a draft succeeded or failed.
 */
package com.valvoza.email.activity.compose.tasks;

import com.valvoza.email.activity.compose.mvvm.Listner;

public interface ISaveDraftMessageSavedListner extends Listner {

	void onSaved();
	void onSavedFailed();
	
}
