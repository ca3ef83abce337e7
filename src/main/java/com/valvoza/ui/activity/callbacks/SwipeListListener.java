/*
 * Callbacks for a list item being swiped open or closed.
 */
package com.valvoza.ui.activity.callbacks;

public interface SwipeListListener {
    void onSwipeOpenItem(int position, boolean toLeft);
    void onSwipeClosedItem(int position, boolean closedAll);
}
