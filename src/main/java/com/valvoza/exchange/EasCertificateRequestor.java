/*
 * A CertificateRequestor subclass adding no behaviour, with just a public no-argument constructor.
 */
package com.valvoza.exchange;

import com.valvoza.emailcommon.utility.CertificateRequestor;

public class EasCertificateRequestor extends CertificateRequestor {
    public EasCertificateRequestor() {
    }
}
