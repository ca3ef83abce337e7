/*
 * Holds the int codes for how a meeting request was answered, from 0 for not responded to 3 for
 * declined.
 */
package com.valvoza.emailcommon.service;

public class EmailServiceConstants {
    /**
     * Possible responses for a meeting request
     */
    static public final int MEETING_REQUEST_NOT_RESPONDED = 0;
    static public final int MEETING_REQUEST_ACCEPTED = 1;
    static public final int MEETING_REQUEST_TENTATIVE = 2;
    static public final int MEETING_REQUEST_DECLINED = 3;
}
