package com.valvoza.ui.texttospeach.service.model;

import android.text.Html;

/**
 * Turns a message body into the plain text read aloud. Paragraphs and line breaks stay as line
 * breaks (the speech is split there); images and other objects are left out.
 */
public class HtmlToPlainTextFormatter {

    public static String getPlainText(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }
}
