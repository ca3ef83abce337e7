package com.valvoza.emailcommon.mail;

/**
 * The message flags kept in step with the server.
 */
public enum Flag {
    SEEN, FLAGGED, ANSWERED, DELETED
}
