package com.valvoza.email.activity.setup.accountselect;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list that takes the height of its items, so it can sit in a scrolling screen.
 */
public class WrappedLinearLayoutManager extends LinearLayoutManager {
    public WrappedLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }
}
