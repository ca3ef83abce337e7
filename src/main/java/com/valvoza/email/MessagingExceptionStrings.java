/*
 * Turns a MessagingException into user-facing text: an exception of the displayable type supplies
 * its own message, and every other type is mapped by its type code to a string resource, which is
 * then read from the context's resources.
 */
package com.valvoza.email;

import android.content.Context;

import com.valvoza.emailcommon.mail.MessagingException;

public class MessagingExceptionStrings {
    /**
     * Returns a string describing a {@link MessagingException}.
     */
    public static String getErrorString(final Context context, MessagingException e) {
        // This exception type carries its own displayable message
        if (MessagingException.DISPLAYABLE_MESSAGE == e.getExceptionType()) {
            // Returned without any resource lookup, so the context is not used on this path.
            return e.getMessage();
        }
        return context.getResources().getString(getErrorStringResourceId(e));
    }

    private static int getErrorStringResourceId(MessagingException e) {
        // Several types share one resource: the general security type and type 7 both give the
        // security-failure string.
        switch (e.getExceptionType()) {
            case MessagingException.CLIENT_CERTIFICATE_ERROR:
                return R.string.account_setup_failed_certificate_inaccessible;
            case MessagingException.IOERROR:
                return R.string.account_setup_failed_ioerror;
            case MessagingException.TLS_REQUIRED:
                return R.string.account_setup_failed_tls_required;
            case MessagingException.AUTH_REQUIRED:
                return R.string.account_setup_failed_auth_required;
            case MessagingException.GENERAL_SECURITY:
                return R.string.account_setup_failed_security;
            case 7:
                return R.string.account_setup_failed_security;
            case MessagingException.ACCESS_DENIED:
                return R.string.account_setup_failed_access_denied;
            case MessagingException.ATTACHMENT_NOT_FOUND:
                return R.string.attachment_not_found;
            // Any type not listed, including unknown codes, falls back to the generic
            // network-error string.
            default:
                return R.string.status_network_error;
        }
    }
}
