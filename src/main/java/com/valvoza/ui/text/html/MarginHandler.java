/*
 * Indents the content of the tag it handles by 30 pixels, using the same marker scheme as the list
 * item handler. Opening starts a new line and places an empty margin marker; closing replaces it
 * with a margin span over the enclosed text, ending on a newline.
 */
package com.valvoza.ui.text.html;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.LeadingMarginSpan;

import org.apache.log4j.Logger;
import org.xml.sax.XMLReader;

public class MarginHandler implements Html.TagHandler {
	private static final char LINE_SPACE = '\n';
	private static Logger LOG = Logger.getLogger(MarginHandler.class);
	private static int MARGIN_INDENT = 30;//px.
	
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (LOG.isDebugEnabled()){
			LOG.debug("handleTag() - handle margin for tag =" + tag);
		}
		int len = output.length();
		if (opening) {
			if (len > 0 && output.charAt(len - 1) != LINE_SPACE) {
				output.append(LINE_SPACE);
				len++;
			}
			output.setSpan(new LeadingMarginSpan.Standard(MARGIN_INDENT), len, len, Spannable.SPAN_MARK_MARK);
		} else {
			Object obj = ApplicationTagsHandler.getLast(output, LeadingMarginSpan.class);
			int where = output.getSpanStart(obj);

			output.removeSpan(obj);
			if (len > 0 && output.charAt(len - 1) != LINE_SPACE) {
				output.append(LINE_SPACE);
				len++;
			}
			// Skipped when the tag enclosed nothing, so no zero-length margin span is left behind.
			if (where != len) {
				output.setSpan(new LeadingMarginSpan.Standard(MARGIN_INDENT), where, len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
