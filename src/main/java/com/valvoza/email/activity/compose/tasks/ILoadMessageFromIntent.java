/*
 * Listener with one callback, signalled when loading has finished.
 */
package com.valvoza.email.activity.compose.tasks;

import com.valvoza.email.activity.compose.mvvm.Listner;

public interface ILoadMessageFromIntent  extends Listner {

	void onLoaded();
	
}
