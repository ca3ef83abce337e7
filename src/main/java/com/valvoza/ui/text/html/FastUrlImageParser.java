/*
 * Image getter for Html.fromHtml that never loads anything: it answers every image URL with one
 * placeholder drawable, prepared in the constructor.
 */
package com.valvoza.ui.text.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.valvoza.ui.R;

public class FastUrlImageParser implements Html.ImageGetter {
	
	public static transient Drawable DEAFULT_IMAGE = null;
	
	
	public FastUrlImageParser(Context context) {
		Resources res = context.getResources();
		// Each construction reloads the static placeholder and sets its bounds to 24dp square,
		// e.g. 24 * 2 + 0.5 = 48.5, truncated to 48 pixels at density 2.
		DEAFULT_IMAGE = res.getDrawable(R.drawable.missing_image);
		int size = dpToPixels(context, 24);
		DEAFULT_IMAGE.setBounds(0, 0, size, size);
	}

	private static int dpToPixels(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}


	/**
	 * Callback interface when some image is downloaded for URL
	 */
	public interface HasUrlImageCallback {
		/**
		 * Called when some URL image downloaded
		 */
		public void hasUrlImage();
	}
	
	
	@Override
	public Drawable getDrawable(String url) {
		return DEAFULT_IMAGE;
		
	}
}
