/*
 * Writes -1 into the visibleLimit column of mailbox rows via one content resolver update.
 */
package com.valvoza.email;

import android.content.ContentValues;
import android.content.Context;

import com.valvoza.emailcommon.provider.Mailbox;

public class MailboxResetUtil {

    public static void resetAllMailboxesLookbackValue(final Context appContext) {
        final ContentValues values = new ContentValues();
        // Boxed to match the Integer overload of ContentValues.put.
        values.put("visibleLimit", Integer.valueOf(-1));
        appContext.getContentResolver().update(Mailbox.CONTENT_URI, values, "", null);
    }
}
