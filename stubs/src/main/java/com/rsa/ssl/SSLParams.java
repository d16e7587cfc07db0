// Stand-in for the connection settings of the outside SSL toolkit, over the JDK's SSL: its own
// SSLContext (never the JVM's default one) with the keys and certificate chains added here, and a
// trust manager that asks the truster (else a PKIX check against the CA certificates added here).
// Protocol versions (768 SSLv3, 769 TLSv1, 770 TLSv1.1, ...) are read as a floor: the lowest one given
// and every later one that the JDK enables are used.
package com.rsa.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.rsa.certj.CertJ;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.PKIXCertPath;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.external.IntegratedCertJVerifier;
import com.rsa.ssl.external.Truster;

public class SSLParams
{
    private static final char[] STORE_PASSWORD = "params".toCharArray();

    private final SSLContext context;
    private boolean initialized = false;
    private final List chains = new ArrayList();
    private final List keys = new ArrayList();
    private final List caCertificates = new ArrayList();
    private CipherSuite[] cipherSuites = null;
    private Truster truster = null;
    private int clientAuthentication = 0;
    private int[] versions = {768};
    private int debug = 0;
    private PrintStream debugOutput = System.out;

    public SSLParams() throws SSLException
    {
        try
        {
            context = SSLContext.getInstance("TLS");
        }
        catch (GeneralSecurityException e)
        {
            throw new SSLException("No SSL in this JDK: " + e);
        }
    }

    public void addCertificateChainAndKey(X509Certificate[] chain, JSAFE_PrivateKey key)
    {
        chains.add(chain);
        keys.add(key.getPrivateKey());
    }

    /**
     * key is a PKCS#8 private key, plain or encrypted with the password (by a scheme the JDK knows).
     */
    public void addCertificateChainAndKey(X509Certificate[] chain, byte[] key, char[] password)
        throws IOException, GeneralSecurityException
    {
        KeyFactory factory = KeyFactory.getInstance(chain[0].getJavaCertificate().getPublicKey().getAlgorithm());
        PrivateKey privateKey;
        try
        {
            privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key));
        }
        catch (InvalidKeySpecException encrypted)
        {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(key);
            // PBES2 keys are named by their parameters
            String algorithm = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
                info.getAlgParameters());
            privateKey = factory.generatePrivate(info.getKeySpec(cipher));
        }
        addCertificateChainAndKey(chain, new JSAFE_PrivateKey(privateKey));
    }

    public void addCertificateChainAndKey(byte[][] chain, byte[] key, char[] password)
        throws IOException, GeneralSecurityException
    {
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            certs[i] = new X509Certificate(chain[i], 0, 0);
        addCertificateChainAndKey(certs, key, password);
    }

    public void setCipherSuites(CipherSuite[] suites) throws SSLException
    {
        if (suites == null || suites.length == 0)
            throw new SSLException("No cipher suite given");
        cipherSuites = suites;
    }

    public CipherSuite[] getCipherSuites() throws SSLException
    {
        return cipherSuites == null ? CipherSuiteLists.All_Ciphers() : cipherSuites;
    }

    public void addCACertificate(X509Certificate cert)
    {
        caCertificates.add(cert);
    }

    public void setTruster(Truster truster)
    {
        this.truster = truster;
    }

    /**
     * 0 none, 1 requested, 2 required.
     */
    public void setClientAuthentication(int mode)
    {
        clientAuthentication = mode;
    }

    public void setVersions(int[] versions) throws SSLException
    {
        if (versions == null || versions.length == 0)
            throw new SSLException("No protocol version given");
        for (int i = 0; i < versions.length; i++)
        {
            if (versions[i] < 768)
                throw new SSLException("Unknown protocol version " + versions[i]);
        }
        this.versions = (int[]) versions.clone();
    }

    public void setDebug(int level)
    {
        debug = level;
    }

    public void setDebugOutput(PrintStream out)
    {
        debugOutput = out;
    }

    public String toString()
    {
        return "SSLParams: versions from " + floor() + ", " + keys.size() + " key(s), " + caCertificates.size()
            + " CA certificate(s), cipher suites " + (cipherSuites == null ? "default" : Arrays.asList(cipherSuites).toString())
            + ", client authentication " + clientAuthentication + (truster == null ? "" : ", truster " + truster);
    }

    void debug(String line)
    {
        if (debug > 0)
            debugOutput.println(line);
    }

    private int floor()
    {
        int floor = versions[0];
        for (int i = 1; i < versions.length; i++)
            floor = Math.min(floor, versions[i]);
        return floor;
    }

    private static int version(String protocol)
    {
        if (protocol.equals("SSLv3"))
            return 768;
        if (protocol.equals("TLSv1"))
            return 769;
        return protocol.startsWith("TLSv1.") ? 769 + Integer.parseInt(protocol.substring(6)) : 0;
    }

    /**
     * The context, made once the settings are in place.
     */
    synchronized SSLContext getContext() throws SSLException
    {
        if (!initialized)
        {
            try
            {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                for (int i = 0; i < keys.size(); i++)
                {
                    X509Certificate[] chain = (X509Certificate[]) chains.get(i);
                    java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[chain.length];
                    for (int j = 0; j < chain.length; j++)
                        certs[j] = chain[j].getJavaCertificate();
                    store.setKeyEntry("key" + i, (PrivateKey) keys.get(i), STORE_PASSWORD, certs);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, STORE_PASSWORD);
                context.init(kmf.getKeyManagers(), new TrustManager[] {new ParamsTrustManager()}, null);
            }
            catch (GeneralSecurityException e)
            {
                throw new SSLException("Cannot set up SSL: " + e);
            }
            catch (IOException e)
            {
                throw new SSLException("Cannot set up SSL: " + e);
            }
            initialized = true;
        }
        return context;
    }

    /**
     * The protocol versions, cipher suites and (on a server) client authentication of a socket.
     */
    SSLParameters getParameters(boolean server) throws SSLException
    {
        SSLParameters parameters = getContext().getDefaultSSLParameters();
        List protocols = new ArrayList();
        for (int i = 0; i < parameters.getProtocols().length; i++)
        {
            if (version(parameters.getProtocols()[i]) >= floor())
                protocols.add(parameters.getProtocols()[i]);
        }
        if (protocols.isEmpty())
            throw new SSLException("None of the protocol versions is enabled in this JDK: " + floor() + " and later");
        parameters.setProtocols((String[]) protocols.toArray(new String[protocols.size()]));
        if (cipherSuites != null)
        {
            String[] names = new String[cipherSuites.length];
            for (int i = 0; i < names.length; i++)
                names[i] = cipherSuites[i].getCipherSuiteName();
            parameters.setCipherSuites(names);
        }
        if (server && clientAuthentication == 2)
            parameters.setNeedClientAuth(true);
        else if (server && clientAuthentication == 1)
            parameters.setWantClientAuth(true);
        return parameters;
    }

    /**
     * Trusts the peers the truster trusts; without a truster, those whose chain leads to a CA
     * certificate.
     */
    private class ParamsTrustManager implements X509TrustManager
    {
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException
        {
            check(chain);
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException
        {
            check(chain);
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers()
        {
            java.security.cert.X509Certificate[] issuers = new java.security.cert.X509Certificate[caCertificates.size()];
            for (int i = 0; i < issuers.length; i++)
                issuers[i] = ((X509Certificate) caCertificates.get(i)).getJavaCertificate();
            return issuers;
        }

        private void check(java.security.cert.X509Certificate[] chain) throws CertificateException
        {
            X509Certificate[] peer = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++)
                peer[i] = new X509Certificate(chain[i].getEncoded(), 0, 0);
            Truster decider = truster;
            try
            {
                if (decider == null)
                    decider = new IntegratedCertJVerifier(new CertJ(new Provider[] {new PKIXCertPath("PKIX")}));
            }
            catch (Exception e)
            {
                throw new CertificateException(e.getMessage());
            }
            boolean trusted = decider.isTrusted(peer,
                (X509Certificate[]) caCertificates.toArray(new X509Certificate[caCertificates.size()]));
            debug((trusted ? "Trusted " : "Not trusted ") + chain[0].getSubjectX500Principal());
            if (!trusted)
                throw new CertificateException("Certificate not trusted: " + chain[0].getSubjectX500Principal());
        }
    }
}
