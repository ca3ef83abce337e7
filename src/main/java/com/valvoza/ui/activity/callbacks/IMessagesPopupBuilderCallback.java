package com.valvoza.ui.activity.callbacks;

/**
 * A callback for popup boxes.
 * Allow simple handle to click on 'accept' or 'close' on popup boxes.
 */
public  interface IMessagesPopupBuilderCallback {
	
	
	/**
	 * Perform some actions when popup accept button was tap by user
	 */
	public void onAccept();
	
	/**
	 * Perform some actions when popup close button was tap by user
	 */
	public void onClose();

	
	
	
}
