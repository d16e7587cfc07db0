// Stand-in for the entry point of the outside certificate toolkit: it holds the implementations of
// the providers it is given and asks them, by kind.
package com.rsa.certj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;

public class CertJ
{
    /** the provider implementations, by provider type */
    private final List[] implementations = {null, new ArrayList(), new ArrayList(), new ArrayList()};

    public CertJ()
    {
    }

    public CertJ(Provider[] providers) throws ProviderManagementException
    {
        for (int i = 0; i < providers.length; i++)
            implementations[providers[i].getType()].add(providers[i].instantiate(this));
    }

    /**
     * The first CRL of the issuer that a database provider holds, or null.
     */
    public X509CRL findCRL(X500Name issuer)
    {
        for (Iterator it = implementations[Provider.DATABASE].iterator(); it.hasNext();)
        {
            X509CRL crl = ((ProviderImplementation) it.next()).findCRL(issuer);
            if (crl != null)
                return crl;
        }
        return null;
    }

    /**
     * Whether every status provider finds the certificate in good standing.
     */
    public boolean checkStatus(X509Certificate cert)
    {
        for (Iterator it = implementations[Provider.CERT_STATUS].iterator(); it.hasNext();)
        {
            if (!((ProviderImplementation) it.next()).checkStatus(cert))
                return false;
        }
        return true;
    }

    /**
     * Whether a path provider leads the chain to one of the anchors; false without one.
     */
    public boolean validatePath(X509Certificate[] chain, X509Certificate[] anchors)
    {
        for (Iterator it = implementations[Provider.CERT_PATH].iterator(); it.hasNext();)
        {
            if (((ProviderImplementation) it.next()).validatePath(chain, anchors))
                return true;
        }
        return false;
    }
}
