// Stand-in for the PKCS#12 reader of the outside certificate toolkit, over the JDK's PKCS12 key store:
// the private keys of a file and the certificate chains that go with them.
package com.rsa.certj.pkcs12;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

public class PKCS12
{
    private final List certificates = new ArrayList();
    private final List keys = new ArrayList();

    /**
     * Reads the file with the password; the second argument is not used.
     */
    public PKCS12(CertJ certJ, Object unused, char[] password, String file)
        throws IOException, GeneralSecurityException
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        try
        {
            store.load(in, password);
        }
        finally
        {
            in.close();
        }
        for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();)
        {
            String alias = (String) aliases.nextElement();
            if (!store.isKeyEntry(alias))
                continue;
            keys.add(new JSAFE_PrivateKey((PrivateKey) store.getKey(alias, password)));
            java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
            for (int i = 0; chain != null && i < chain.length; i++)
                certificates.add(new X509Certificate(chain[i].getEncoded(), 0, 0));
        }
    }

    public Certificate[] getCertificates()
    {
        return (Certificate[]) certificates.toArray(new Certificate[certificates.size()]);
    }

    public JSAFE_PrivateKey[] getKeys()
    {
        return (JSAFE_PrivateKey[]) keys.toArray(new JSAFE_PrivateKey[keys.size()]);
    }
}
