package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.net.ssl.prAccessor;

// Status implementation of CRLCertStatus: a certificate is refused when the cached CRL of its issuer
// lists it, or when that CRL expired in the cache. An issuer without a cached CRL is not checked.
final class CRLCertStatusImpl extends ProviderImplementation
{
    private final CRLCertStatus status;

    CRLCertStatusImpl(CRLCertStatus status, CertJ certJ, String name, ConstructorMarker marker)
        throws InvalidParameterException
    {
        super(certJ, name);
        this.status = status;
    }

    public boolean checkStatus(X509Certificate cert)
    {
        X509CRL crl = getCertJ().findCRL(cert.getIssuerName());

        if(crl instanceof ExpiredCachedCRL) {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CACHED_CRL_EXPIRED")
                                                             + crl.getIssuerName(), 2);
            return false;
        }
        if(crl != null && crl.isRevoked(cert)) {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CERTIFICATE_REVOKED")
                                                             + cert.getSubjectName(), 2);
            return false;
        }

        if(CRLCertStatus.isDebug(status))
            System.out.println("Certificate " + cert.getSubjectName() + " is not revoked.");
        return true;
    }
}
