package progress.message.net.ssl.jsafe;

import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.ssl.external.IntegratedCertJVerifier;
import com.rsa.ssl.external.Truster;

import progress.message.zclient.SessionConfig;

/**
 * The client's default trust decision: the broker's certificate chain must lead to one of the CA
 * certificates. With none loaded (SSL_CA_CERTIFICATES set to NONE) the broker is taken on trust.
 */
final class jsafeClientTruster implements Truster
{
    private final jsafeSSLClientControl control;

    jsafeClientTruster(jsafeSSLClientControl control)
    {
        this.control = control;
    }

    public boolean isTrusted(X509Certificate[] chain, X509Certificate[] caCertificates)
    {
        if (caCertificates.length == 0)
            return true;
        boolean trusted = false;
        try
        {
            Provider[] providers = {new PKIXCertPath("PKIX path")};
            trusted = new IntegratedCertJVerifier(new CertJ(providers)).isTrusted(chain, caCertificates);
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
        }
        if (control.debug)
            System.out.println((trusted ? "Trusted " : "Not trusted ") + chain[0].getSubjectName());
        return trusted;
    }
}
