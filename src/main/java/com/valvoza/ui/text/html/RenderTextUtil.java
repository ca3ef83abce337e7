package com.valvoza.ui.text.html;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.valvoza.ui.utils.TextViewHtmlUtil;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

/**
 * Both entry points differ only in the image getter. FastUrlImageParser always gives the
 * placeholder, while URLImageParser reads content URIs and cached http(s) images.
 */
public class RenderTextUtil {
    private static Logger LOG = Logger.getLogger(RenderTextUtil.class);

    /**
		 * Create a spannable text from HTML, showing the default image for all images
		 *
		 * @param html    - the HTML text
		 * @param context - application context to be used here
		 * @return spannable with the HTML
		 */
    public static Spanned createFastSpannableHtml(final String html,final ApplicationTagsHandler appTagsHandler, Context context)
    {
        long spanableTimeStart = System.currentTimeMillis();
        Spanned spannedHtml = null;
        try {
            spannedHtml = Html.fromHtml(html, new FastUrlImageParser(context), appTagsHandler);
        } catch (Exception e) {
            LOG.error("createSpannableHtml() - error while try to create span text from HTML", e);
            // Retries without an image getter or tag handler, so a failure in either still yields
            // text. Platform defaults then handle images, and unknown tags are dropped. Only
            // Exception is caught. Errors such as OutOfMemoryError, and any exception from this
            // retry, reach the caller.
            spannedHtml = Html.fromHtml(html, null, null);
        }

        return createSpannableInternal(spannedHtml, appTagsHandler, context, spanableTimeStart);
    }
		/**
	   * Create a spannable text from HTML, loading content and cached URL images
	   *
	   * @param html
	   *          - the HTML text
	   * @param context - application context to be used here
	   * @return spannable with the HTML
	   */
		public static Spanned createSpannableHtml(final String html, final ApplicationTagsHandler appTagsHandler, Context context) {
		  long spanableTimeStart = System.currentTimeMillis();
		  Spanned spannedHtml = null;
		  try {
              spannedHtml =  Html.fromHtml(html, new URLImageParser(context), appTagsHandler);
		  } catch (Exception e) {
          LOG.error("createSpannableHtml() - error while try to create span text from HTML",e);
          spannedHtml =  Html.fromHtml(html, null, null);

      }
        return createSpannableInternal(spannedHtml, appTagsHandler, context, spanableTimeStart);

	}

    private static Spanned createSpannableInternal(Spanned spannedHtml, ApplicationTagsHandler appTagsHandler, Context context, long spanableTimeStart){
        long fromHtml = System.currentTimeMillis();
        // The cast relies on Html.fromHtml returning a SpannableStringBuilder.
        Spanned parseHtml = TextViewHtmlUtil.cleanExtraSpaces((SpannableStringBuilder)spannedHtml);
        long clearSpaces = System.currentTimeMillis();
        // Whitespace-only text returns here, before any timing is logged.
        if (parseHtml.toString().trim().isEmpty()) {
            LOG.debug("createSpannableHtml()- display empty text here !!!");
            return parseHtml;
        }
        // Timestamps become durations. clearSpaces must be computed before fromHtml is
        // overwritten. With start 1000, parse done 1040 and cleanup done 1045, the values are
        // fromHtml=40 and clearSpaces=5.
        clearSpaces = clearSpaces - fromHtml;
        fromHtml = fromHtml - spanableTimeStart;
        if ( LOG.isDebugEnabled() ){
            LogMF.debug(LOG,"createSpannableHtml()- fromHtml={0} , clearSpaces={1},",fromHtml, clearSpaces);
        }
        return parseHtml;
    }
}
