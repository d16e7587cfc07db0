/*
 * Registers a CERT_STATUS provider named "CRLStatus" with the CertJ provider framework.
 * instantiate builds a CRLCertStatusImpl for each CertJ instance, and the debug flag set here is
 * read back through the static isDebug accessor.
 */
package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;

// Certificate status provider backed by the cached CRLs; the work is done by CRLCertStatusImpl.
public final class CRLCertStatus extends Provider
{

    public CRLCertStatus()
        throws InvalidParameterException
    {
        super(CERT_STATUS, "CRLStatus");
    }

    public ProviderImplementation instantiate(CertJ certJ)
        throws ProviderManagementException
    {
        try {
            return (new CRLCertStatusImpl(this, certJ, getName(), null));
        } catch(InvalidParameterException e) {
            // Wraps the implementation's parameter error in the exception type instantiate
            // declares, keeping its message after a class-name prefix.
            throw new ProviderManagementException
                ("CRLCertStatus.instantiate: "
                 + e.getMessage());
        }
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    private boolean debug = false;

    // debug flag accessor for the provider implementation
    static boolean isDebug(CRLCertStatus status)
    {
        return status.debug;
    }
}
