package com.valvoza.emailcommon.mail;

/**
 * The server refused the login (wrong user name, password or token).
 */
public class AuthenticationFailedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(AUTHENTICATION_FAILED, message, throwable);
    }
}
