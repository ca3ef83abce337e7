package com.valvoza.ui.activity.callbacks;

/**
 * notifies clients to hide/release/close their views
 */
public interface OnHideListner {

	/**
	 * perform some actions to hide/release views
	 */
	void onHide();
}
