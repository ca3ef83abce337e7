package com.valvoza.ui.text.html;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.xml.sax.XMLReader;

/**
 * Customized HTML tag handler.
 * extends this class and create the handler in your application if you want to defined your own behaviour
 */
public abstract class ApplicationTagsHandler implements Html.TagHandler, IUnknownTagCallabck {

   private static Logger LOG = Logger.getLogger(ApplicationTagsHandler.class);
    /**
     * Matched by exact name. Tags listed here are dropped without output and never reach a
     * delegate handler.
     */
    private static HashSet<String> s_ignoredTags = buildIgnoreTags();
    /**
     * Each handler instance is shared by every parse and by every alias name, so a handler must
     * keep per-document state in spans on the output, not in fields.
     */
    private static Hashtable<String, Html.TagHandler> s_supportedTags = buildSupportedTags();


    private static HashSet<String> buildIgnoreTags() {
        HashSet<String> ignoredTags = new HashSet<String>();
        ignoredTags.add("html");
        ignoredTags.add("body");
        ignoredTags.add("head");
        ignoredTags.add("title");
        ignoredTags.add("style");
        ignoredTags.add("script");
        ignoredTags.add("span");
        ignoredTags.add("div");
        ignoredTags.add("p");
        ignoredTags.add("ul");
        ignoredTags.add("ol");
        ignoredTags.add("dl");
        ignoredTags.add("dt");
        ignoredTags.add("meta");
        ignoredTags.add("hr");
        return ignoredTags;
    }

    private static Hashtable<String, Html.TagHandler> buildSupportedTags() {
        Hashtable<String, Html.TagHandler> supportedTags = new Hashtable<String, Html.TagHandler>();
        StrikeTagHandler strikeTagHandler = new StrikeTagHandler();
        supportedTags.put("strike", strikeTagHandler);
        supportedTags.put("s", strikeTagHandler);
        supportedTags.put("del", strikeTagHandler);
        ListItemTagHandler listItemTagHandler = new ListItemTagHandler();
        supportedTags.put("li", listItemTagHandler);
        CenterTagHandler centerTagHandler = new CenterTagHandler();
        supportedTags.put("center", centerTagHandler);
        return supportedTags;
    }

    /**
     * handle all the unsupported tags: ignore the known ignored tags, delegate the supported ones,
     * and only log the unknown ones
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // Ignored tags are checked first, so a name listed in both tables is never delegated.
        if (s_ignoredTags.contains(tag)) {
            LOG.trace("Ignore tag=" + tag);
            return;
        }
        // The name is lowercased with the default locale before lookup, so "LI" and "li" reach the
        // same handler.
        Html.TagHandler handler = s_supportedTags.get(tag.toLowerCase(Locale.getDefault()));
        if (handler != null) {
            LOG.trace(String.format("Handle this tag=<%s>",tag));
            handler.handleTag(opening,tag,output,xmlReader);
        } else {
            LOG.trace("Feature disable - Notify about unknown tag=" + tag);
        }

    }



    /**
     * Returns the last occurrence of provided kind in the given Editable object.
     *
     * @param text the text to search in.
     * @param kind the kind to search for.
     * @return the last occurrence of provided kind in the text.
     */
    static Object getLast(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        } else {
            // Scans backwards so the most recently opened mark is matched first, which pairs a
            // nested closing tag with its own opening tag. Only zero-length SPAN_MARK_MARK marks
            // count. Finished spans of the same class carry other flags and are skipped. If no
            // open mark exists, the result is null.
            for (int i = objs.length; i > 0; i--) {
                if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objs[i - 1];
                }
            }
            return null;
        }
    }

}
