package com.valvoza.ui.utils;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose links open on a tap whatever its movement method is; a tap outside a link
 * goes on to the view (and its parents) as usual.
 */
public class ClickableLinksTextView extends TextView {

    public ClickableLinksTextView(Context context) {
        super(context);
    }

    public ClickableLinksTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableLinksTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) && getText() instanceof Spanned) {
            ClickableSpan link = findLink((int) event.getX(), (int) event.getY());
            if (link != null) {
                if (action == MotionEvent.ACTION_UP) {
                    link.onClick(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private ClickableSpan findLink(int x, int y) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        x = x - getTotalPaddingLeft() + getScrollX();
        y = y - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
