package com.valvoza.emailcommon.utility;

/**
 * Base of the screens that ask the user for a client certificate.
 */
public class CertificateRequestor {
}
