// Stand-in for the certificate path provider of the outside certificate toolkit: validates a chain
// to the given anchors with the JDK's PKIX validator (revocation is the status providers' part).
package com.rsa.certj.provider.path;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.X509Certificate;

public class PKIXCertPath extends Provider
{
    public PKIXCertPath(String name) throws InvalidParameterException
    {
        super(CERT_PATH, name);
    }

    public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException
    {
        try
        {
            return new ProviderImplementation(certJ, getName())
            {
                public boolean validatePath(X509Certificate[] chain, X509Certificate[] anchors)
                {
                    Set certs = new HashSet();
                    Set trust = new HashSet();
                    for (int i = 0; i < anchors.length; i++)
                    {
                        certs.add(anchors[i].getJavaCertificate());
                        trust.add(new TrustAnchor(anchors[i].getJavaCertificate(), null));
                    }
                    // the path ends below its anchor
                    List path = new ArrayList();
                    for (int i = 0; i < chain.length; i++)
                    {
                        if (!certs.contains(chain[i].getJavaCertificate()))
                            path.add(chain[i].getJavaCertificate());
                    }
                    try
                    {
                        PKIXParameters parameters = new PKIXParameters(trust);
                        parameters.setRevocationEnabled(false);
                        CertPathValidator.getInstance("PKIX").validate(
                            CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
                        return true;
                    }
                    catch (GeneralSecurityException e)
                    {
                        return false;
                    }
                }
            };
        }
        catch (InvalidParameterException e)
        {
            throw new ProviderManagementException(e.getMessage());
        }
    }
}
