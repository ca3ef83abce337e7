package com.fortysevendeg.android.swipelistview;

import android.view.View;

/**
 * Stand-in for the 47deg SwipeListView library (not on Maven Central), in the customised form the
 * tree calls: the events of a row's front view being swiped open, moved, closed, dismissed or
 * clicked.
 */
public interface SwipeListViewListener {

    void onOpened(View view, int position, boolean toRight);

    void onClosed(View view, int position, boolean fromRight);

    void onStartOpen(View view, View backView, int position, int action, boolean right);

    void onMove(View view, int position, float x, boolean directionSwitch, boolean newDirectionRight);

    void onDismiss(View view, int position, boolean swapRight);

    void onClickFrontView(View view, int position);
}
