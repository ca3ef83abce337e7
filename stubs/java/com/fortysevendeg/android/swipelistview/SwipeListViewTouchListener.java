package com.fortysevendeg.android.swipelistview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Stand-in for the 47deg SwipeListView library's touch handling: follows a sideways drag of a
 * row's front view, then opens the row (reveal), dismisses it, or slides it back, and reports a
 * tap as a click on the front view. At most one row stays open.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

    private final SwipeListView mListView;
    private final int mFrontViewId;
    private final int mBackViewId;
    private final int mActionLeft;
    private final int mActionRight;
    private final int mTouchSlop;
    private SwipeListViewListener mListener = new BaseSwipeListViewListener();

    private int mDownPosition = AdapterView.INVALID_POSITION;
    private View mDownRow;
    private View mDownFront;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mSwipingRight;

    private int mOpenedPosition = AdapterView.INVALID_POSITION;
    private boolean mOpenedRight;

    public SwipeListViewTouchListener(SwipeListView listView, int frontViewId, int backViewId,
            int actionLeft, int actionRight) {
        mListView = listView;
        mFrontViewId = frontViewId;
        mBackViewId = backViewId;
        mActionLeft = actionLeft;
        mActionRight = actionRight;
        mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    void setSwipeListViewListener(SwipeListViewListener listener) {
        mListener = listener != null ? listener : new BaseSwipeListViewListener();
    }

    /**
     * Slides the open row, if any, back over its back view.
     */
    public void closeOpenedItems() {
        if (mOpenedPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        int position = mOpenedPosition;
        mOpenedPosition = AdapterView.INVALID_POSITION;
        View row = getRow(position);
        if (row != null) {
            frontOf(row).setTranslationX(0);
            mListener.onClosed(row, position, mOpenedRight);
        }
    }

    boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return move(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return move(ev);
            case MotionEvent.ACTION_UP:
                return up(ev);
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    slideBack();
                }
                reset();
                return false;
            default:
                return false;
        }
    }

    private void down(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
        mDownRow = getRow(mDownPosition);
        mDownFront = mDownRow == null ? null : frontOf(mDownRow);
    }

    private boolean move(MotionEvent ev) {
        if (mDownRow == null) {
            return false;
        }
        float deltaX = ev.getX() - mDownX;
        float deltaY = ev.getY() - mDownY;
        if (!mSwiping) {
            if (Math.abs(deltaX) <= mTouchSlop || Math.abs(deltaX) <= Math.abs(deltaY)) {
                return false;
            }
            mSwiping = true;
            mSwipingRight = deltaX > 0;
            mListView.requestDisallowInterceptTouchEvent(true);
            mListener.onStartOpen(mDownRow, backOf(mDownRow), mDownPosition, action(mSwipingRight), mSwipingRight);
            return true;
        }
        boolean right = deltaX > 0;
        boolean switched = right != mSwipingRight;
        mSwipingRight = right;
        mListener.onMove(mDownRow, mDownPosition, deltaX, switched, right);
        mDownFront.setTranslationX(deltaX);
        return true;
    }

    private boolean up(MotionEvent ev) {
        if (mDownRow == null) {
            return false;
        }
        if (!mSwiping) {
            // A tap: it closes an open row, or else clicks the front view.
            View row = mDownRow;
            int position = mDownPosition;
            reset();
            if (mOpenedPosition != AdapterView.INVALID_POSITION) {
                closeOpenedItems();
            } else {
                mListener.onClickFrontView(row, position);
            }
            return false;
        }
        float deltaX = ev.getX() - mDownX;
        if (Math.abs(deltaX) > mDownRow.getWidth() / 2f) {
            boolean right = deltaX > 0;
            if (action(right) == SwipeListView.SWIPE_ACTION_DISMISS) {
                mDownFront.setTranslationX(0);
                mListener.onDismiss(mDownRow, mDownPosition, right);
            } else {
                mDownFront.setTranslationX(right ? mDownRow.getWidth() * 0.8f : -mDownRow.getWidth() * 0.8f);
                mOpenedPosition = mDownPosition;
                mOpenedRight = right;
                mListener.onOpened(mDownRow, mDownPosition, right);
            }
        } else {
            slideBack();
        }
        reset();
        return true;
    }

    private void slideBack() {
        mDownFront.setTranslationX(0);
        mListener.onClosed(mDownRow, mDownPosition, mSwipingRight);
    }

    private void reset() {
        mSwiping = false;
        mDownRow = null;
        mDownFront = null;
        mDownPosition = AdapterView.INVALID_POSITION;
    }

    private int action(boolean right) {
        return right ? mActionRight : mActionLeft;
    }

    private View getRow(int position) {
        if (position == AdapterView.INVALID_POSITION) {
            return null;
        }
        return mListView.getChildAt(position - mListView.getFirstVisiblePosition());
    }

    private View frontOf(View row) {
        View front = mFrontViewId == 0 ? null : row.findViewById(mFrontViewId);
        return front != null ? front : row;
    }

    private View backOf(View row) {
        return mBackViewId == 0 ? null : row.findViewById(mBackViewId);
    }
}
