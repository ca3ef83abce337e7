package com.valvoza.emailcommon.internet;

/**
 * Turns plain text into html that shows it as it is.
 */
public class EmailHtmlUtil {

    /**
     * Escapes &lt; &gt; &amp;, turns line breaks into &lt;br&gt; and keeps runs of spaces.
     */
    public static String escapeCharacterToDisplay(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '\r') {
                out.append("<br>");
                if (i + 1 < length && text.charAt(i + 1) == '\n') {
                    i++;
                }
            } else if (c == '\n') {
                out.append("<br>");
            } else if (c == ' ' && i + 1 < length && text.charAt(i + 1) == ' ') {
                out.append("&nbsp;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
