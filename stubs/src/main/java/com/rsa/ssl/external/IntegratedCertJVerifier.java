// Stand-in for the outside SSL toolkit's truster that checks peers through a CertJ: the chain must
// lead to a CA certificate (path providers) and each of its certificates must be in good standing
// (status providers).
package com.rsa.ssl.external;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.X509Certificate;

public class IntegratedCertJVerifier implements Truster
{
    private final CertJ certJ;

    public IntegratedCertJVerifier(CertJ certJ)
    {
        this.certJ = certJ;
    }

    public boolean isTrusted(X509Certificate[] chain, X509Certificate[] caCertificates)
    {
        if (!certJ.validatePath(chain, caCertificates))
            return false;
        for (int i = 0; i < chain.length; i++)
        {
            if (!certJ.checkStatus(chain[i]))
                return false;
        }
        return true;
    }
}
