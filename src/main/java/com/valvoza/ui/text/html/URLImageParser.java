/*
 * Image getter for Html.fromHtml that resolves an img source to a drawable. Content URIs are read
 * through the ContentResolver, and http and https URLs are read only from the download manager's
 * file cache. Anything else, or any failure, yields a shared 24dp placeholder. Decoded bitmaps are
 * capped at 240 units wide, keeping their aspect ratio, and then converted from dp to pixels for
 * their bounds.
 */
package com.valvoza.ui.text.html;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.valvoza.ui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class URLImageParser implements Html.ImageGetter {

	/**
	 * The cap is applied before the dp-to-pixel conversion, so the final width is at most 240dp.
	 */
	private static final int MAX_BITMAP_WIDTH = 240;


	private static Logger LOG = Logger.getLogger(URLImageParser.class);

	private Context m_context;


	public static transient Drawable DEAFULT_IMAGE = null;

	/***
	 * Construct the URLImageParser and initialize the shared default image if needed
	 * @param context - the application context
	 */
	public URLImageParser(Context context) {
		m_context = context;
		// The placeholder is static and built once; later instances reuse it.
		if (DEAFULT_IMAGE != null) {
			return;
		}
		Resources res = context.getResources();
		DEAFULT_IMAGE = res.getDrawable(R.drawable.missing_image);
		int size = dpToPixels(context, 24);
		DEAFULT_IMAGE.setBounds(0, 0, size, size);
	}

	@Override
	public Drawable getDrawable(String url) {
		if (LOG.isDebugEnabled()){
			LOG.debug("getDrawable() - for url ="+url);
		}
		if (url == null) return DEAFULT_IMAGE;


		// Matched with contains rather than a prefix test, so the scheme text may appear anywhere
		// in the string.
		if (url.contains("content://")) {
			return createDrawableFromURi(url);
		} else if (url.contains("http://") ||  url.contains("https://")){
			// Does not start a download; a URL that is not yet cached shows the placeholder.
			File file = URLImageDownloadManager.getInstance(m_context).getImage(url);
			if (file == null) return DEAFULT_IMAGE;
			return createDrawableFromFile(file);
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("getDrawable() - unknown url. Display as original = " + url);
			}
		}
		return DEAFULT_IMAGE;



	}

	/**
	 * @param context - the application context
	 * @param dp      - the value in density independent pixels
	 * @return the convert pixels
	 */
	public static int dpToPixels(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; e.g. 24dp at density 1.5 gives 36 + 0.5 = 36.5, truncated
		// to 36.
		return (int) (dp * scale + 0.5f);
	}

	private Drawable createDrawableFromFile (File file){
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return createDrawableFromIs(is);
		} catch (Exception e) {
			LOG.error("createDrawableFromURi() - error in URI ",e);
		} catch (OutOfMemoryError oome) {
			LOG.error("createDrawableFromURi() - Out of memory error ",oome);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					LOG.error("createDrawableFromURi() - error while closing Input stream ",ioe);
					// A return inside finally replaces the try's return, so a failed close yields
					// the placeholder even when a drawable was decoded.
					return DEAFULT_IMAGE;
				}
			}
		}

		return DEAFULT_IMAGE;

	}

	private Drawable createDrawableFromURi(String uriString){
		InputStream is = null;
		try {
			Uri uri = Uri.parse(uriString);
			ContentResolver cr = m_context.getContentResolver();

			is = cr.openInputStream(uri);

			return createDrawableFromIs(is);
		} catch (Exception e) {
			LOG.error("createDrawableFromURi() - error in URI "+uriString,e);
		} catch (OutOfMemoryError oome) {
			LOG.error("createDrawableFromURi() - Out of memory error ",oome);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
					LOG.error("createDrawableFromURi() - error while closing Input stream ",ioe);
					return DEAFULT_IMAGE;
				}
			}
		}

		return DEAFULT_IMAGE;
	}

	private Drawable createDrawableFromIs(InputStream is){
		Drawable drawbaleCidImage =  new BitmapDrawable(m_context.getResources(), is);

		int widthBound = drawbaleCidImage.getIntrinsicWidth();
		int heightBounds = drawbaleCidImage.getIntrinsicHeight();
		// A stream that does not decode gives a drawable with no positive intrinsic size, and that
		// case is mapped to the placeholder.
		if (widthBound <= 0 || heightBounds <= 0) return DEAFULT_IMAGE;
		if ( widthBound > MAX_BITMAP_WIDTH )
		{
			// Scales the height by the same factor; e.g. 480x300 becomes 240x150, with integer
			// division truncating.
			heightBounds =  (heightBounds * MAX_BITMAP_WIDTH)/widthBound;
			widthBound  = MAX_BITMAP_WIDTH;
		}

		// The bounds treat the intrinsic size as dp; e.g. 240x150 at density 2 becomes 480x300
		// pixels.
		int heightBoundsPixels = dpToPixels(m_context, heightBounds);
		int widthBoundPixels = dpToPixels(m_context, widthBound);
		drawbaleCidImage.setBounds(0, 0, widthBoundPixels, heightBoundsPixels);
		return drawbaleCidImage;


	}



}
