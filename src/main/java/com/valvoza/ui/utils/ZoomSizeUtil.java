/*
 * Reads the text zoom factor: the stored zoom index, forced to index 2 for users without pro or
 * privileges, selects an entry of the zoom size string array.
 */
package com.valvoza.ui.utils;

import android.content.Context;

import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.billingmanager.BillingManager;
import com.valvoza.ui.R;

public class ZoomSizeUtil
{
    public static Float getZoomSize(Context context)
    {
        String[] zoomSizes = null;
        int zoom = Preferences.getPreferences(context).getTextZoom();
        if(!BillingManager.isProOrPrivileged(context, BillingManager.getInstance(context))){
            zoom = 2; //users without pro or privileges get a fixed zoom index
        }

        if (zoomSizes == null)
        {
            zoomSizes = context.getResources().getStringArray(R.array.general_preference_text_zoom_size);
        }

        // The entry must parse as a number, and the index must lie inside the array.
        Float zoomSize = Float.valueOf(zoomSizes[zoom]);
        return zoomSize;
    }
}
