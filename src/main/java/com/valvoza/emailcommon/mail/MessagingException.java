package com.valvoza.emailcommon.mail;

/**
 * A failure of a mail operation. The type tells the kind of failure; MessagingExceptionStrings
 * turns it into a message for the user.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    /** No error, or nothing to report to the user */
    public static final int NO_ERROR = -1;
    /** Any failure without a more specific type */
    public static final int UNSPECIFIED_EXCEPTION = 0;
    /** The connection to the server failed or broke */
    public static final int IOERROR = 1;
    /** The server requires TLS and it is not set up */
    public static final int TLS_REQUIRED = 2;
    /** The server requires authentication and none is set up */
    public static final int AUTH_REQUIRED = 3;
    /** A general security failure (for example in SSL) */
    public static final int GENERAL_SECURITY = 4;
    /** The server refused the login */
    public static final int AUTHENTICATION_FAILED = 5;
    /** The server refused the operation */
    public static final int ACCESS_DENIED = 14;
    /** The attachment was not found on the server */
    public static final int ATTACHMENT_NOT_FOUND = 15;
    /** The client certificate could not be read */
    public static final int CLIENT_CERTIFICATE_ERROR = 17;
    /** The message of this exception is meant for the user as it is */
    public static final int DISPLAYABLE_MESSAGE = 18;

    protected int mExceptionType;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message, null);
    }

    public MessagingException(String message, Throwable throwable) {
        this(UNSPECIFIED_EXCEPTION, message, throwable);
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null, null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }
}
