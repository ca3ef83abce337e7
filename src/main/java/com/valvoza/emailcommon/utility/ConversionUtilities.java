package com.valvoza.emailcommon.utility;

import com.valvoza.emailcommon.internet.MimeUtility;
import com.valvoza.emailcommon.mail.MessagingException;
import com.valvoza.emailcommon.mail.Part;
import com.valvoza.emailcommon.provider.EmailContent;

import java.util.ArrayList;

/**
 * Moves the viewable parts of a downloaded message into the provider's body and snippet.
 */
public class ConversionUtilities {

    /**
     * Joins the text and the html of the viewable parts into the body, points the body at the
     * message and makes the message's snippet (from the html when there is html).
     */
    public static void updateBodyFields(EmailContent.Body body, EmailContent.Message localMessage,
            ArrayList<Part> viewables) throws MessagingException {
        body.mMessageKey = localMessage.mId;
        StringBuilder sbHtml = null;
        StringBuilder sbText = null;
        for (Part viewable : viewables) {
            String text = MimeUtility.getTextFromPart(viewable);
            if (text == null) {
                continue;
            }
            if ("text/html".equals(viewable.getMimeType())) {
                sbHtml = appendTextPart(sbHtml, text);
            } else {
                sbText = appendTextPart(sbText, text);
            }
        }
        String text = sbText == null ? null : sbText.toString();
        String html = sbHtml == null ? null : sbHtml.toString();
        if (html != null) {
            localMessage.mSnippet = TextUtilities.makeSnippetFromHtmlText(html);
        } else if (text != null) {
            localMessage.mSnippet = TextUtilities.makeSnippetFromPlainText(text);
        }
        body.mTextContent = text;
        body.mHtmlContent = html;
    }

    private static StringBuilder appendTextPart(StringBuilder sb, String newText) {
        if (sb == null) {
            return new StringBuilder(newText);
        }
        if (sb.length() > 0 && newText.length() > 0) {
            sb.append('\n');
        }
        return sb.append(newText);
    }
}
