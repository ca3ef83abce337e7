// Stand-in for the UserVoice SDK's ticket submission. The help desk can't be reached from here, so
// a ticket is filed on this machine instead: its attachments are written to
// <files dir>/uservoice/tickets/<time>/.
package com.uservoice.uservoicesdk.model;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Ticket {

    /** Returns true once every attachment is written. */
    public static boolean file(Context context, List<TicketAttachment> attachments) {
        File dir = new File(context.getFilesDir(), "uservoice/tickets/" + System.currentTimeMillis());
        if (!dir.mkdirs()) {
            return false;
        }
        try {
            for (TicketAttachment attachment : attachments) {
                FileOutputStream out = new FileOutputStream(new File(dir, attachment.getName()));
                try {
                    out.write(Base64.decode(attachment.getDataBase64(), Base64.DEFAULT));
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
