/*
 * Callbacks telling whether sending a message succeeded or failed; unlike its siblings, it does
 * not extend Listner.
 */
package com.valvoza.email.activity.compose.tasks;

public interface ISendMessageListner {

	void onSend();

	void onSendFail();
}
