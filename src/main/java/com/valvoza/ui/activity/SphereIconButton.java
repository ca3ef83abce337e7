/*
 * Button that draws its label in a typeface loaded from the app assets at fonts/sphere_fonts.ttf;
 * each of the three constructors runs the same init step after the superclass constructor.
 */
package com.valvoza.ui.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class SphereIconButton extends Button{
    
    public SphereIconButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public SphereIconButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SphereIconButton(Context context)
    {
        super(context);
        init();
    }
    
    private void init()
    {
        // Any exception from loading the asset is swallowed, so a missing or unreadable font
        // leaves the stock typeface in place.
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
