/*
 * Callback receiving a flag for whether quick responses are available.
 */
package com.valvoza.email.activity.compose.tasks;

import com.valvoza.email.activity.compose.mvvm.Listner;

public interface IQuickResponseCheckerListener extends Listner {

	void onQuickResponseAvailble(boolean available);
}
