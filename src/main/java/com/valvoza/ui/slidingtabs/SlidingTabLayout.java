package com.valvoza.ui.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable row of text tabs, one per (id, title) pair, with an indicator under the selected
 * tab. A click selects the tab and tells the callback its position; getTabId maps the position
 * back to the id. The colours come from the TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Receives the position of the tab the user selected.
     */
    public interface Callback {
        void onTabSelected(int position);
    }

    /**
     * Gives the colours of the tab at a position.
     */
    public interface TabColorizer {
        int getTextColor(int position);

        int getSelectedTextColor(int position);

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;

    private final TabStrip mTabStrip;
    private final List<String> mTabIds = new ArrayList<String>();
    private Callback mCallback;
    private TabColorizer mTabColorizer;
    private int mSelectedPosition = -1;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mTabStrip.indexOfChild(v);
            selectTab(position);
            if (mCallback != null) {
                mCallback.onTabSelected(position);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        updateTabs();
    }

    /**
     * @return the id of the tab at the position, or null when there is no such tab.
     */
    public String getTabId(int position) {
        if (position < 0 || position >= mTabIds.size()) {
            return null;
        }
        return mTabIds.get(position);
    }

    /**
     * Replaces the tabs with one per (id, title) pair and selects the one at selectedPosition
     * (-1 selects none). The callback is not called.
     */
    public void setTabsData(List<Pair<String, String>> tabsData, int selectedPosition) {
        mTabStrip.removeAllViews();
        mTabIds.clear();
        int padding = dips(TAB_PADDING_DIPS);
        for (Pair<String, String> tabData : tabsData) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(tabData.second);
            tabView.setOnClickListener(mTabClickListener);
            mTabStrip.addView(tabView);
            mTabIds.add(tabData.first);
        }
        selectTab(selectedPosition);
    }

    private void selectTab(int position) {
        mSelectedPosition = position;
        updateTabs();
        final View selected = mTabStrip.getChildAt(position);
        if (selected != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }

    private void updateTabs() {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tabView = (TextView) mTabStrip.getChildAt(i);
            tabView.setSelected(i == mSelectedPosition);
            if (mTabColorizer != null) {
                tabView.setTextColor(i == mSelectedPosition
                        ? mTabColorizer.getSelectedTextColor(i) : mTabColorizer.getTextColor(i));
            }
        }
        mTabStrip.invalidate();
    }

    private int dips(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * The row of tabs; draws the selected tab's indicator and the dividers between tabs.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mTabColorizer == null) {
                return;
            }
            int height = getHeight();
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                mPaint.setColor(mTabColorizer.getDividerColor(i));
                canvas.drawRect(child.getRight(), height / 4, child.getRight() + dips(DIVIDER_THICKNESS_DIPS),
                        height - height / 4, mPaint);
            }
            View selected = getChildAt(mSelectedPosition);
            if (selected != null) {
                mPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
                canvas.drawRect(selected.getLeft(), height - dips(INDICATOR_THICKNESS_DIPS),
                        selected.getRight(), height, mPaint);
            }
        }
    }
}
