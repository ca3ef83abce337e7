/*
 * Turns li tags into bulleted, indented items. The opening call starts the item on a fresh line
 * and marks its start with an empty bullet span. The closing call replaces that marker with a
 * 30-pixel leading margin and a bullet covering the item.
 */
package com.valvoza.ui.text.html;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import org.apache.log4j.Logger;
import org.xml.sax.XMLReader;

public class ListItemTagHandler implements Html.TagHandler {
    private static final char LINE_SPACE = '\n';
	private static Logger LOG = Logger.getLogger(ListItemTagHandler.class);
	
	
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		int len = output.length();
		LOG.trace("handleTag()");
        if (opening) {
        	LOG.trace("handleTag() append bullet mark");
            if (len > 0 && output.charAt(len - 1) != LINE_SPACE) {
                output.append(LINE_SPACE);
                len++;
            }
            // This zero-width SPAN_MARK_MARK bullet is what ApplicationTagsHandler.getLast looks
            // for when the tag closes.
            output.setSpan(new BulletSpan(), len, len, Spannable.SPAN_MARK_MARK);
        } else {
            Object obj  = ApplicationTagsHandler.getLast(output, BulletSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);

            // An empty item, whose start equals the current end, gets no spans. Otherwise the
            // range is extended to a trailing newline so the margin and bullet apply to whole
            // lines.
            if (where != len) {
            	LOG.trace("handleTag() append bullet span in pos :" + where + " until: " + len);
            	 if (len > 0 && output.charAt(len - 1) != LINE_SPACE) {
                     output.append(LINE_SPACE);
                     len++;
                 }
                 output.setSpan(new LeadingMarginSpan.Standard(30), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 output.setSpan(new BulletSpan(2), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
        }
	}

}
