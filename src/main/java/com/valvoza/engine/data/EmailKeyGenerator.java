/*
 * Builds and parses the string key that ties a native email to the engine: the email id and a time
 * value joined by '*'. getEmailIdByUserKey reverses createUserKey by taking the text before the
 * first '*'.
 */
package com.valvoza.engine.data;

import com.valvoza.emailcommon.provider.EmailContent;

import java.util.regex.Pattern;

public class EmailKeyGenerator {
    // delimiter between the native email key and other information
    public static final char USER_ID_DELIMITER = '*';
    public static final String USER_ID_SPERATOR = String.valueOf(USER_ID_DELIMITER);

    /**
     * For id 42 and timestamp 1000 the key is "42*1000".
     */
    public static String createUserKey(EmailContent.Message email) {
        StringBuffer userID = new StringBuffer();
        userID.append(Long.toString(email.mId)).append(USER_ID_DELIMITER).append(
                email.mTimeStamp);
        return userID.toString();
    }

    /**
     * Same layout as the other overload, with the given date string after the '*'; messageID does
     * not appear in the key.
     */
    public static String createUserKey(long emailId, String date,
                                       String messageID) {
        StringBuffer userID = new StringBuffer();
        userID.append(Long.toString(emailId)).append(USER_ID_DELIMITER).append(
                date);
        return userID.toString();
    }

    /**
     * @param userId
     * @return a mail id or null if there isn't
     */
    public static String getEmailIdByUserKey(String userId) {
        if (userId == null) {
            return null;
        }

        // LITERAL is needed because '*' is a regex metacharacter and would not compile as a
        // pattern; with it, "42*1000" splits to ["42","1000"] and a key without '*' comes back
        // whole.
        String[] userIdSplit = Pattern.compile(USER_ID_SPERATOR,
                Pattern.LITERAL).split(userId);
        if (userIdSplit == null) {
            return null;
        }
        return userIdSplit[0];
    }
}
