package com.fortysevendeg.android.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in for the 47deg SwipeListView library: a ListView whose rows have a front view that
 * slides sideways over a back view. The layout names the two views with the attributes
 * swipeFrontView and swipeBackView, and what a swipe to each side does with swipeActionLeft and
 * swipeActionRight (reveal or dismiss).
 */
public class SwipeListView extends ListView {

    public static final int SWIPE_ACTION_REVEAL = 0;
    public static final int SWIPE_ACTION_DISMISS = 1;

    private final SwipeListViewTouchListener mTouchListener;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int frontViewId = 0;
        int backViewId = 0;
        int actionLeft = SWIPE_ACTION_REVEAL;
        int actionRight = SWIPE_ACTION_REVEAL;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("swipeFrontView".equals(name)) {
                    frontViewId = attrs.getAttributeResourceValue(i, 0);
                } else if ("swipeBackView".equals(name)) {
                    backViewId = attrs.getAttributeResourceValue(i, 0);
                } else if ("swipeActionLeft".equals(name)) {
                    actionLeft = attrs.getAttributeIntValue(i, SWIPE_ACTION_REVEAL);
                } else if ("swipeActionRight".equals(name)) {
                    actionRight = attrs.getAttributeIntValue(i, SWIPE_ACTION_REVEAL);
                }
            }
        }
        mTouchListener = new SwipeListViewTouchListener(this, frontViewId, backViewId, actionLeft, actionRight);
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        mTouchListener.setSwipeListViewListener(swipeListViewListener);
    }

    public SwipeListViewTouchListener getTouchListener() {
        return mTouchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTouchListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchListener.onTouch(this, ev)) {
            // the swipe takes the gesture: the list drops its pending tap and long press
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
