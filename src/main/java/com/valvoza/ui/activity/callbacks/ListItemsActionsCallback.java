package com.valvoza.ui.activity.callbacks;

/**
 * Set of callbacks for list items actions.
 */
public interface ListItemsActionsCallback {

	/**
	 * To be invoked when user swipe to left  for given position
	 * @param position of swipe item on
	 */
	void onAnimateSwipeLeft(int position);

	/**
	 * To be invoked when user swipe to right (or open/show underlaying layout)
	 * for given position.
	 * @param position of swipe opened.
	 */
	void onAnimateSwipeRight(int position);
	
	/**
	 * Callback to be invoked after closing all open swipe item 
	 */
	void onCloseSwipeAllItems();

	/**
	 * Callback to be invoked after closing given swipe item 
	 * @param position of swipe item 
	 */
	void onCloseSwipeAction(int position);

}
