package com.valvoza.emailcommon.utility;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Makes the short one-line snippet of a message shown in lists.
 */
public class TextUtilities {
    /** The longest snippet kept */
    public static final int MAX_SNIPPET_LENGTH = 200;

    /**
     * The text of the html without its tags, style and script, entities decoded.
     */
    public static String makeSnippetFromHtmlText(String text) {
        if (text == null) {
            return null;
        }
        String plain = text.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("(?s)<[^>]*>", " ");
        return makeSnippetFromPlainText(StringEscapeUtils.unescapeHtml4(plain));
    }

    /**
     * The text with each run of white space made one space, trimmed and cut to
     * {@link #MAX_SNIPPET_LENGTH}.
     */
    public static String makeSnippetFromPlainText(String text) {
        if (text == null) {
            return null;
        }
        String snippet = text.replaceAll("[\\s\\u00a0]+", " ").trim();
        return snippet.length() > MAX_SNIPPET_LENGTH ? snippet.substring(0, MAX_SNIPPET_LENGTH) : snippet;
    }
}
