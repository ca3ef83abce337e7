package com.valvoza.emailcommon.mail;

import java.util.ArrayList;

/**
 * What Folder.fetch downloads: a list of {@link Item}s and of single {@link Part}s, whose content
 * is then loaded alone.
 */
public class FetchProfile extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        /** The flags */
        FLAGS,
        /** The envelope: addresses, subject, dates, message id, size */
        ENVELOPE,
        /** The MIME structure without content */
        STRUCTURE,
        /** The whole message */
        BODY,
        /** The beginning of the message, at most a sane size */
        BODY_SANE
    }
}
