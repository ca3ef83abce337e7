package com.valvoza.ui.text.html;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Draws the text of a strike, s or del tag struck through.
 */
public class StrikeTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		int len = output.length();
		// Opening only drops a zero-length mark at the current end. The real span is set on close,
		// once its extent is known.
		if (opening) {
			output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
		} else {
			Object obj = ApplicationTagsHandler.getLast(output, StrikethroughSpan.class);
			int where = output.getSpanStart(obj);

			output.removeSpan(obj);
			// An empty range gets no span.
			if (where != len) {
				output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

}
