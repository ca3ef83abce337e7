/*
 * TextView with the same asset font as SphereIconButton, applied in every constructor, plus an
 * integer alpha path that fades the text, hint and link colors and the background together.
 */
package com.valvoza.ui.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SphereIconTextView extends TextView {
    public SphereIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SphereIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SphereIconTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Overloads View.setAlpha(float) with an int from 0 to 255 and routes it straight to
     * onSetAlpha; for example 128 leaves the colors about half opaque.
     */
    public void setAlpha(int alpha) {
        onSetAlpha(alpha);
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        setTextColor(getTextColors().withAlpha(alpha));
        setHintTextColor(getHintTextColors().withAlpha(alpha));
        setLinkTextColor(getLinkTextColors().withAlpha(alpha));
        if (getBackground() != null) {
            getBackground().setAlpha(alpha);
        }
        // Returning true tells the framework this view has already applied the alpha itself.
        return true;
    }

    private void init()
    {
        try
        {
            Typeface tf = Typeface.createFromAsset(this.getContext()
                    .getAssets(), "fonts/sphere_fonts.ttf");
            this.setTypeface(tf);
        } catch (Exception e)
        {
            // keep the default typeface if the font can't be loaded
        }
    }
}
