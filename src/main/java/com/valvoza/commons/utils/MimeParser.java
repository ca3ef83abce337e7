/*
 * Parses a block of raw MIME header text and copies its threading headers (References, Message-ID,
 * In-Reply-To, Thread-Index and Thread-Topic) into a PCEEmailData. Each single-valued header is
 * read through getHeaderValue, which keeps only the first value and reports repeats to a separate
 * logger. getCleanHeaderValue then strips angle brackets from that value. Failures are logged
 * rather than thrown, so a caller may get a partly filled result.
 */
package com.valvoza.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;

public class MimeParser {

    private static final Logger log = Logger.getLogger(MimeParser.class);
    /**
     * Its name is "markedEmails." followed by this class's logger name, and it is used only for
     * repeated-header reports, so those reports can be configured apart from the normal log.
     */
    private static final Logger markedLog = Logger.getLogger("markedEmails." + log.getName());

    public static void fillMimeData(String mimeHeaders, PCEEmailData emailData) {
        InputStream is = null;
        try {
            // Blank input returns before any field is assigned, so emailData keeps whatever values
            // it already had.
            if (StringUtils.isBlank(mimeHeaders)) {
                return;
            }

            is = new ByteArrayInputStream(mimeHeaders.getBytes());
            // InternetHeaders reads header lines from the stream up to the blank line that ends
            // the headers, or to the end of the stream.
            InternetHeaders internetHeaders = new InternetHeaders(is);

            // referenceIds
            emailData.references = getReferences(internetHeaders);

            // messageId
            emailData.messageId = getCleanHeaderValue("Message-ID", internetHeaders);

            // inReplyTo
            emailData.inReplyTo = getCleanHeaderValue("In-Reply-To", internetHeaders);

            // threadIndex
            emailData.threadIndex = getThreadId(internetHeaders);

            // threadTopic
            emailData.threadTopic = getCleanHeaderValue("Thread-Topic", internetHeaders);
        } catch (Exception exception) {
            // Fields assigned before the failing step keep their new values; later fields keep
            // their previous ones.
            log.error("failed parsing mime", exception);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException exception) {
                log.error("caught exception when closing input stream: ", exception);
            }
        }
    }

    /**
     * Any exception yields an empty LinkedList, so references is never set to null here.
     */
    private static List<String> getReferences(InternetHeaders internetHeaders) {
        try {
            String referencesString = getHeaderValue("references", internetHeaders);
            return parseReferencesField(referencesString);
        } catch (Exception exception) {
            log.error("Caught exception", exception);
            return new LinkedList<String>();
        }

    }

    /**
     * Returns the text between each pair of angle brackets: "<a@x> <b@y>" gives ["a@x", "b@y"].
     * The list comes from Arrays.asList and is fixed-size.
     */
    public static List<String> parseReferencesField(String referencesString) {
        if (!StringUtils.isBlank(referencesString)) {
            String[] split = StringUtils.substringsBetween(referencesString, "<", ">");
            if (split != null) {
                return Arrays.asList(split);
            }
        }
        // Blank input, or text with no complete bracket pair, gives a new empty ArrayList.
        return new ArrayList<String>();
    }

    /*
     * The threadId is the cleaned Thread-Index header with all '=' characters
     * removed, or an empty string when the header is missing.
     */
    private static String getThreadId(InternetHeaders internetHeaders) {
        // A bracketed value such as "<AbC==>" is cleaned to "AbC==" and then returned as "AbC".
        String origThreadIdx = getCleanHeaderValue("Thread-Index", internetHeaders);
        if (origThreadIdx == null) {
            return "";
        }

        return origThreadIdx.replace("=", "");
    }

    /**
     * Returns the first value of the named header, or null when the header is absent or the lookup
     * throws. InternetHeaders matches header names case-insensitively, so "references" finds
     * "References".
     */
    private static String getHeaderValue(String fieldName, InternetHeaders internetHeaders) {
        try {
            String[] resArr = internetHeaders.getHeader(fieldName);

            if (ListUtil.isEmpty(resArr)) {
                LogMF.trace(log, "There is no {0} field on email MIME header.", fieldName);
                return null;
            }

            // With 2 to 9 values, all of them are logged at debug; with 10 or more, only the count
            // and the first value are logged, at info.
            if (resArr.length > 1) {
                if (resArr.length < 10) {
                    LogMF.debug(markedLog,
                            "{0} field on email MIME header has {1} values (supposed to have only one). Values are {2}",
                            fieldName, resArr.length, resArr);
                } else {
                    LogMF.info(markedLog,
                            "{0} field on email MIME header has {1} values (supposed to have only one). Too many values to print. First is {2}",
                            fieldName, resArr.length, resArr[0]);
                }
            }

            return resArr[0];
        } catch (Exception exception) {
            log.error("Caught exception", exception);
        }
        return null;
    }

    /**
     * Removes every '<' and '>' anywhere in the text, so "<a> <b>" becomes "a b". The input must
     * be non-null.
     */
    public static String cleanLtGtFromMimeRawField(String fieldRaw) {
        return fieldRaw.replace("<", "").replace(">", "");
    }

    private static String getCleanHeaderValue(String fieldName, InternetHeaders internetHeaders) {
        String fieldValRaw = getHeaderValue(fieldName, internetHeaders);
        if (fieldValRaw == null) {
            return null;
        }

        return cleanLtGtFromMimeRawField(fieldValRaw);
    }

}
