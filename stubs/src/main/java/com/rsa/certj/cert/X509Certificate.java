// Stand-in for the X.509 certificate type of the outside certificate toolkit, over
// java.security.cert.X509Certificate.
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class X509Certificate extends Certificate
{
    private final java.security.cert.X509Certificate cert;

    /**
     * Reads a certificate, DER or PEM, from the bytes at offset; flag is not used.
     */
    public X509Certificate(byte[] data, int offset, int flag) throws CertificateException
    {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(data, offset, data.length - offset));
    }

    public java.security.cert.X509Certificate getJavaCertificate()
    {
        return cert;
    }

    public X500Name getSubjectName()
    {
        return new X500Name(cert.getSubjectX500Principal());
    }

    public X500Name getIssuerName()
    {
        return new X500Name(cert.getIssuerX500Principal());
    }
}
