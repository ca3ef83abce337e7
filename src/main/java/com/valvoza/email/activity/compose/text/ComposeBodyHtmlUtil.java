/*
 * Turns a compose body into HTML for sending. Unsupported spans are stripped, and the rest is
 * serialized with Html.toHtml. Every case-insensitive occurrence of "mailwise" in the markup is
 * then replaced by a hyperlink string built from a resource formatted with the default signature
 * id.
 */
package com.valvoza.email.activity.compose.text;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.valvoza.email.R;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.ui.utils.TextViewHtmlUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ComposeBodyHtmlUtil {

	private static final Logger LOG = Logger.getLogger(ComposeBodyHtmlUtil.class);
	private static final Pattern MAILWISE_WORD = Pattern.compile("mailwise", Pattern.CASE_INSENSITIVE);

	public static String convertBodyToHtml(Context context, Spanned text) {

		Spanned spannableText = TextViewHtmlUtil.cleanUnsupportedSpans(text);
		String html = Html.toHtml(spannableText);
		// Null or empty output skips the replacement, so no preferences or resources are read.
		if (StringUtils.isNotEmpty(html)) {
			html = replaceMailwiseWordsToLinks(context, html);
		}

		return html;
	}

	private static String replaceMailwiseWordsToLinks(Context context, String html) {
		try {
			int signatureId = Preferences.getPreferences(context).getDefaultSignatureId();
			String mailwiseHyperlink = context.getResources().getString(R.string.mailwise_hyperlink, signatureId);
			return MAILWISE_WORD.matcher(html).replaceAll(mailwiseHyperlink);
		} catch (Exception exception) {
			LOG.error("replaceMailwiseWordsToLinks failed", exception);
			return html;
		}
	}
}
