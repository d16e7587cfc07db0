// Stand-in for the working half of a provider of the outside certificate toolkit. A provider
// overrides the method of its kind: findCRL (database), checkStatus (certificate status) or
// validatePath (certificate path).
package com.rsa.certj;

import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;

public abstract class ProviderImplementation
{
    private final CertJ certJ;

    protected ProviderImplementation(CertJ certJ, String name) throws InvalidParameterException
    {
        if (certJ == null)
            throw new InvalidParameterException("No CertJ for " + name);
        this.certJ = certJ;
    }

    public CertJ getCertJ()
    {
        return certJ;
    }

    /**
     * The CRL of this issuer that the database holds, or null.
     */
    public X509CRL findCRL(X500Name issuer)
    {
        return null;
    }

    /**
     * Whether the certificate is in good standing.
     */
    public boolean checkStatus(X509Certificate cert)
    {
        return true;
    }

    /**
     * Whether the chain (its first certificate the peer's own) leads to one of the anchors.
     */
    public boolean validatePath(X509Certificate[] chain, X509Certificate[] anchors)
    {
        return false;
    }
}
