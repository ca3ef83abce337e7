package com.fortysevendeg.android.swipelistview;

import android.view.View;

/**
 * Stand-in for the 47deg SwipeListView library: a listener that ignores every event, for callers
 * to override the ones they need.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public void onOpened(View view, int position, boolean toRight) {
    }

    @Override
    public void onClosed(View view, int position, boolean fromRight) {
    }

    @Override
    public void onStartOpen(View view, View backView, int position, int action, boolean right) {
    }

    @Override
    public void onMove(View view, int position, float x, boolean directionSwitch, boolean newDirectionRight) {
    }

    @Override
    public void onDismiss(View view, int position, boolean swapRight) {
    }

    @Override
    public void onClickFrontView(View view, int position) {
    }
}
