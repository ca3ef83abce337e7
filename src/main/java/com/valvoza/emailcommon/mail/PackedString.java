package com.valvoza.emailcommon.mail;

import java.util.HashMap;

/**
 * Several values packed in one string: key and value are joined by \u0002, the pairs by \u0001
 * (for example the meeting info of an invitation).
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\1';
    private static final char DELIMITER_TAG = '\2';

    private final HashMap<String, String> mValues = new HashMap<String, String>();

    public PackedString(String string) {
        if (string == null) {
            return;
        }
        for (String element : string.split(String.valueOf(DELIMITER_ELEMENT))) {
            int tag = element.indexOf(DELIMITER_TAG);
            if (tag > 0) {
                mValues.put(element.substring(0, tag), element.substring(tag + 1));
            }
        }
    }

    /**
     * @return the value of the key, or null when it is not there
     */
    public String get(String key) {
        return mValues.get(key);
    }
}
