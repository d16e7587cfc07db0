/*
 * Looks up the cached CRL of an issuer by scanning MemoryDB's shared list; a null result tells the
 * CRL status check to skip revocation for that issuer.
 */
package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;

import java.util.Vector;

// Database implementation of MemoryDB: finds an issuer's CRL among the cached ones.
final class MemoryDBImpl extends ProviderImplementation
{
    private final MemoryDB db;

    MemoryDBImpl(MemoryDB db, CertJ certJ, String name, ConstructorMarker marker)
        throws InvalidParameterException
    {
        super(certJ, name);
        this.db = db;
    }

    public X509CRL findCRL(X500Name issuer)
    {
        Vector crls = MemoryDB.getCrls(db);

        // Vector's own methods lock on the vector, so holding its monitor keeps size and elementAt
        // consistent with each other during the scan.
        synchronized(crls) {
            for(int i = 0; i < crls.size(); i++) {
                X509CRL crl = (X509CRL)crls.elementAt(i);
                // The first CRL with an equal issuer name wins; later ones for the same issuer are
                // never returned.
                if(crl.getIssuerName().equals(issuer))
                    return crl;
            }
        }

        if(MemoryDB.isDebug(db))
            System.out.println("No cached CRL by " + issuer);
        return null;
    }
}
