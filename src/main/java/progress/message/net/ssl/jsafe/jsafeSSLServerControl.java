/*
 * Configures server-side trust on top of the client control: CA certificates are required, then a
 * custom Truster is installed when named, or a CRL-checking verifier when
 * Config.SSL_DO_CRL_CHECKING is set, and finally client authentication is turned on. Loading uses
 * the inherited loadCACertificates, and "NONE" has no special meaning here. Failures are logged
 * and return false, except a CRL verifier that cannot be built, which throws
 * InvalidCRLStoreParametersException. createCRLVerifier builds that verifier from three Cert-J
 * providers.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.ssl.external.IntegratedCertJVerifier;
import com.rsa.ssl.external.Truster;

import java.text.MessageFormat;

import progress.message.broker.Config;
import progress.message.net.ssl.InvalidCRLStoreParametersException;
import progress.message.net.ssl.jsafe.providers.CRLCertStatus;
import progress.message.net.ssl.jsafe.providers.MemoryDB;
import progress.message.zclient.SessionConfig;

public class jsafeSSLServerControl extends jsafeSSLClientControl
{
	public boolean configureTrustDecider(String topDir, String trusterClass)
	{
	    if (sslParams == null)
	        return false;
	    
	    if (topDir == null)
	    {
	        SessionConfig.logMessage(prAccessor.getString("STR001"), SessionConfig.getLevelInfo());
	        return false;
	    }
	    
	    try
	    {
	        // Unlike the client version, any exception while loading or adding CA certificates
	        // returns false.
	        X509Certificate[] certChain = loadCACertificates(topDir);
	        if (certChain == null || certChain.length == 0) {
                return false;
            }
	        if (debug)
	            System.out.println("total CA certificate count = " + certChain.length + " ");
	        for (int i = 0; i < certChain.length; i++)
	        {
	            sslParams.addCACertificate(certChain[i]);
	        }
	        
	    }
	    catch(Exception e)
	    {
            SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
            return false;
	    }
	    
	    if (debug)
	        System.out.println("Successfully registered CA certificate(s)");
	    
        // A named truster takes priority over CRL checking; when neither applies, the truster
        // already held by sslParams is left unchanged.
        if (trusterClass != null)
        {
            try
            {   
                Object trusterObj = Class.forName(trusterClass).newInstance();
                if (trusterObj instanceof Truster)
                    sslParams.setTruster((Truster)trusterObj);
                else
                {
                    throw new Exception(trusterClass + 
                    " is not an instance of com.rsa.ssl.external.Truster");
                }
            
            }
            catch (Exception e)
            {
                SessionConfig.logMessage(
                    MessageFormat.format(
                        prAccessor.getString("STR004"), 
                        new Object[]{trusterClass, "" + e + e.getMessage()}),
                            SessionConfig.getLevelWarning());
                
                return false;
            }
            if (debug)
                System.out.println("Successfully installed the custome Truster " + trusterClass);
        }
        else if (Config.SSL_DO_CRL_CHECKING)
        {
            // Initialize the CRL Checking stuff
            
            if (debug) {
                System.out.println("Enabling CRL checking...");
            }
            
            IntegratedCertJVerifier verifier = createCRLVerifier();
            if (verifier == null)
            {
            	// This exception is thrown from a method that declares no checked exceptions, so
            	// it propagates to the caller instead of ending in a false return.
            	throw new InvalidCRLStoreParametersException(progress.message.net.ssl.prAccessor.getString("CRLS_NOT_AVAILABLE_ERROR"));
            }
            
            sslParams.setTruster(verifier);
        }
        
        // 2 = client authentication required
	    try
	    {
	        // Reached only after CA certificates and any truster were set; every earlier failure
	        // returns before client authentication is enabled.
	        sslParams.setClientAuthentication(2);
	    }
	    catch(Exception e)
        {
            SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
	        return false;
        }
	    if (debug)
	    	System.out.println("Peer authentication is enabled");
	
	    return true;
	}
	
	
	/**
	 * Combines the CRL memory store, a PKIX path provider and the CRL status checker into one
	 * CertJ instance, in that provider order. Any exception while building them yields null, which
	 * configureTrustDecider turns into an exception.
	 */
	private IntegratedCertJVerifier createCRLVerifier()
	{
        IntegratedCertJVerifier icv = null;
        MemoryDB crlDB = null;
        CRLCertStatus cs = null;
        PKIXCertPath cp = null;
        
        try
        {
            crlDB = MemoryDB.getInstance();
            
            cs = new CRLCertStatus();
            if (debug) {
                cs.setDebug(true);
            }
            
            cp = new PKIXCertPath("PKIX path");
            Provider[] providers = {crlDB, cp, cs};
            
            icv = new IntegratedCertJVerifier(new CertJ(providers));
        }
        catch (Exception e)
        {
            if (debug)
            {
                System.out.println("Caught exception while initializing Cert-J components.");
                e.printStackTrace();
            }
            return null;
        }

        return icv;
	}

}
