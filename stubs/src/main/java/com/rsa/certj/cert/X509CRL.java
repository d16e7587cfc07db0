// Stand-in for the CRL type of the outside certificate toolkit, over java.security.cert.X509CRL.
// Its issuer and this-update date can be set, so that a placeholder without a list can stand for a
// CRL (it revokes nothing).
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.Date;

public class X509CRL implements Cloneable
{
    private java.security.cert.X509CRL crl;
    private X500Name issuer;
    private Date thisUpdate;

    public X509CRL()
    {
    }

    /**
     * Reads a CRL, DER or PEM, from the bytes at offset; flag is not used.
     */
    public X509CRL(byte[] data, int offset, int flag) throws GeneralSecurityException
    {
        crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
            .generateCRL(new ByteArrayInputStream(data, offset, data.length - offset));
        issuer = new X500Name(crl.getIssuerX500Principal());
        thisUpdate = crl.getThisUpdate();
    }

    public X500Name getIssuerName()
    {
        return issuer;
    }

    public void setIssuerName(X500Name issuer)
    {
        this.issuer = issuer;
    }

    public Date getThisUpdate()
    {
        return thisUpdate;
    }

    public void setThisUpdate(Date thisUpdate)
    {
        this.thisUpdate = thisUpdate;
    }

    public Date getNextUpdate()
    {
        return crl == null ? null : crl.getNextUpdate();
    }

    /**
     * Whether the CRL lists the certificate's serial number.
     */
    public boolean isRevoked(X509Certificate cert)
    {
        return crl != null && crl.isRevoked(cert.getJavaCertificate());
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
