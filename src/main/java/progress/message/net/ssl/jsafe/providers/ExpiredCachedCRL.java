package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;

/*
    ExpiredCachedCRL marks a cached CRL whose cache life time ran out
    because it could not be updated from its distribution point.
 */

public class ExpiredCachedCRL extends X509CRL
{
    private final MemoryDB memoryDb;

    ExpiredCachedCRL(MemoryDB memoryDb, X500Name issuerName)
    {
        this.memoryDb = memoryDb;
        
        try {
            // A failure here is only printed, and the placeholder is still built.
            setIssuerName(issuerName);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
