/*
 * Centers the text between an opening and a closing center tag. The opening call drops a
 * zero-width marker span at the current end, and the closing call swaps it for a real centered
 * span that ends on a newline.
 */
package com.valvoza.ui.text.html;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;

import org.xml.sax.XMLReader;

public class CenterTagHandler implements Html.TagHandler {
	private static final char LINE_SPACE = '\n';

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		int len = output.length();
		if (opening) {
			output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), len, len,
					Spannable.SPAN_MARK_MARK);

		} else {
			Object obj = ApplicationTagsHandler.getLast(output, AlignmentSpan.class);
			int where = output.getSpanStart(obj);

			output.removeSpan(obj);
			// Ends the block with a newline so the alignment covers whole lines; e.g. marker at 5
			// and text length 10 without a trailing newline gives a centered span over 5..11.
			if (len > 0 && output.charAt(len - 1) != LINE_SPACE) {
				output.append(LINE_SPACE);
				len++;
			}
			if (where != len) {
				output.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), where, len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

}
