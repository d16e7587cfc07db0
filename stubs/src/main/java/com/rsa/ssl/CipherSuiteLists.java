// Stand-in for the cipher suite lists of the outside SSL toolkit: the suites the JDK enables by
// default.
package com.rsa.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class CipherSuiteLists
{
    public static CipherSuite[] All_Ciphers()
    {
        String[] names;
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[0], new TrustManager[0], null);
            names = context.getDefaultSSLParameters().getCipherSuites();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("No SSL in this JDK: " + e);
        }
        CipherSuite[] suites = new CipherSuite[names.length];
        for (int i = 0; i < names.length; i++)
            suites[i] = new CipherSuite(names[i]);
        return suites;
    }
}
