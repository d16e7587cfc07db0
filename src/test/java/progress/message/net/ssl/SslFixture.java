/*
 * Base class for the SSL tests: it builds certificates, keys and CRLs with Bouncy Castle, runs a
 * Broker with an SSL acceptor and drives a JMS client against it. setUp snapshots the system
 * properties and clears the static SSL and CRL state. It then writes an EC CA, a broker
 * certificate the CA signed, and the broker's encrypted key as files in a temporary folder. A test
 * calls listen with settings such as brokerSettings(), sets client system properties, then checks
 * roundTrip or connects. tearDown stops the broker, puts the properties back and clears the static
 * state again, so no test sees another's provider, CRLs or settings.
 */
package progress.message.net.ssl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.ssl.jsafe.providers.MemoryDB;

/**
 * What the SSL tests share: certificates, keys and CRLs made here, a stand-in broker with an SSL
 * acceptor, a client's round trip, and the JVM-wide state they change (system properties, the loaded
 * SSL provider, the broker's CRL settings and store) put back after each test.
 */
public abstract class SslFixture
{
    /**
     * Password for every key file key() writes; brokerSettings and clientCertificate hand the same
     * value back as SSL_PRIVATE_KEY_PASSWORD so those keys can be opened.
     */
    static final String PASSWORD = "key-secret";

    /**
     * Each test's certificates, keys and stores are written here and removed when the test ends,
     * so file names only need to be unique within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fails any test that runs past thirty seconds, so a handshake or receive that never completes
     * cannot hang the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * Set by listen and stopped by tearDown; stays null in tests that never listen.
     */
    protected Broker broker;
    /**
     * Copy of the system properties taken before the test changes any, restored by tearDown.
     */
    private Properties saved;

    /** a CA (in a folder of its own), a broker certificate it signed, and its encrypted key */
    protected KeyPair caKeys, brokerKeys;
    protected X509Certificate ca, brokerCert;
    protected File caFile, brokerFile, brokerKeyFile;

    @Before
    public void setUp() throws Exception
    {
        // Cloned before reset or any test code touches the properties, so tearDown can restore
        // exactly this set.
        saved = (Properties) System.getProperties().clone();
        // Also clears static state that an earlier test class may have left, not only what this
        // class's own tearDown would have cleared.
        reset();
        caKeys = keys();
        // Self-signed: subject and issuer are the same name and the CA signs with its own key.
        // Serial 1 and the CA flag make it the trust anchor of the chain.
        ca = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 1, true);
        caFile = pem("ca/ca.pem", "CERTIFICATE", ca.getEncoded());
        brokerKeys = keys();
        // The issuer name must equal the CA's subject, and the signature must come from the CA's
        // private key, for chain checks to succeed; serial 2 keeps it apart from the CA's serial.
        brokerCert = cert("CN=broker", brokerKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 2, false);
        brokerFile = pem("broker.pem", "CERTIFICATE", brokerCert.getEncoded());
        brokerKeyFile = key("broker.key", brokerKeys.getPrivate());
    }

    @After
    public void tearDown() throws Exception
    {
        // Null when the test never called listen.
        if (broker != null)
            broker.stop();
        // in place, for classes that keep the system properties object (HTTPSURLConnection)
        System.getProperties().clear();
        System.getProperties().putAll(saved);
        // Runs after the properties are restored, so the static state is cleared for the next test
        // whatever settings the finished test used.
        reset();
    }

    private static void reset() throws Exception
    {
        // Drops the cached SSL implementation so the next connection loads a provider from the
        // settings current at that time; the JSSE test checks this through getSSLImpl.
        setStatic(ProgressSslSocketFactory.class, "sslImpl", null);
        // The store is shut down while its singleton field still refers to it; the field is
        // cleared only afterwards.
        CRLStore.shutdown();
        setStatic(CRLStore.class, "crlStore", null);
        setStatic(MemoryDB.class, "instance", null);
        CRLStore.setPrimaryCRLStoreParameters(null);
        CRLCachePolicy.register(null);
        // getCAList may return null, which the loop condition allows for; the policy of each
        // listed entry is deleted.
        String[] dps = CRLCachePolicy.getCAList();
        for (int i = 0; dps != null && i < dps.length; i++)
            CRLCachePolicy.deletePolicy(dps[i]);
        // These Config fields are static, so a test that turned CRL checking on or moved the CA
        // directory would otherwise change every later test.
        Config.SSL_DO_CRL_CHECKING = false;
        Config.SSL_CA_CERTIFICATES_DIR = "certs/ca";
    }

    private static void setStatic(Class c, String name, Object value) throws Exception
    {
        // getDeclaredField finds private fields but only those declared on c itself; a renamed
        // field makes setUp and tearDown throw NoSuchFieldException. Passing null as the target
        // works because the fields are static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The broker's SSL settings (default provider): its certificate chain and key.
     */
    protected Properties brokerSettings()
    {
        Properties p = new Properties();
        // Comma-separated chain, with the leaf first and then the CA; File's toString supplies
        // each path.
        p.setProperty("SSL_CERTIFICATE_CHAIN", brokerFile + "," + caFile);
        p.setProperty("SSL_PRIVATE_KEY", brokerKeyFile.getPath());
        p.setProperty("SSL_PRIVATE_KEY_PASSWORD", PASSWORD);
        return p;
    }

    /**
     * Makes the client trust the test CA and present a certificate the CA signed, with this serial
     * number.
     */
    void clientCertificate(long serial) throws Exception
    {
        // A fresh key pair on each call, so calls with different serials give independent client
        // identities.
        KeyPair client = keys();
        // The caller picks the serial so that a CRL from crl() can list exactly this certificate
        // as revoked; file names carry the serial so several clients can coexist in one test.
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        System.setProperty("SSL_CERTIFICATE_CHAIN", pem("client" + serial + ".pem", "CERTIFICATE",
            cert("CN=client " + serial, client.getPublic(), "CN=Test CA", caKeys.getPrivate(), serial, false).getEncoded())
            .getPath());
        System.setProperty("SSL_PRIVATE_KEY", key("client" + serial + ".key", client.getPrivate()).getPath());
        System.setProperty("SSL_PRIVATE_KEY_PASSWORD", PASSWORD);
    }

    String listen(Properties settings) throws IOException
    {
        // The field is set before listen runs, so tearDown stops the broker even when listen
        // throws. Port 0 is passed, and the returned URL is what clients dial.
        broker = new Broker();
        return broker.listen(ProgressSocketFactory.SSL, 0, settings);
    }

    /**
     * What a subscriber receives of a message it publishes through the broker at the URL.
     */
    protected static String roundTrip(String url) throws JMSException
    {
        TopicConnection connection = new TopicConnectionFactory(url).createTopicConnection();
        try
        {
            // Non-transacted with automatic acknowledgement, so receive needs no commit or
            // acknowledge call.
            TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("secure.news");
            // The subscriber exists and the connection is started before publishing; a non-durable
            // topic subscriber created later would not get the message.
            TopicSubscriber subscriber = session.createSubscriber(topic);
            connection.start();
            session.createPublisher(topic).publish(session.createTextMessage("over SSL"));
            // Waits at most 5000 ms; a timeout yields null, so the caller's assertEquals reports
            // null instead of hanging or throwing.
            TextMessage received = (TextMessage) subscriber.receive(5000);
            return received == null ? null : received.getText();
        }
        finally
        {
            // Closed on success and on JMSException alike, so no connection outlives the test.
            connection.close();
        }
    }

    static boolean connects(String url)
    {
        try
        {
            // Success means the connection was made; it is closed at once without sending
            // anything.
            new TopicConnectionFactory(url).createTopicConnection().close();
            return true;
        }
        catch (JMSException e)
        {
            // Every JMSException, whatever the cause the tests provoke (untrusted certificate, no
            // common suite, missing client certificate), counts as a refusal; other exceptions
            // still propagate.
            return false;
        }
    }

    /**
     * A key password in the form ESSL_PRIVATE_KEY_PASSWORD takes (see DESString; the salt of the
     * SSL classes is sixteen zero bytes).
     */
    static String encrypt(String password) throws Exception
    {
        // SHA-256 of the sixteen-byte salt gives 32 bytes: bytes 0 to 7 become the DES key and
        // bytes 8 to 15 the CBC IV. The same password therefore always encrypts to the same text.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[16]);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 8, "DES"), new IvParameterSpec(digest, 8, 8));
        // PKCS5 padding rounds up to 8-byte blocks, so PASSWORD's 10 UTF-8 bytes become 16 cipher
        // bytes and 24 Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes("UTF-8")));
    }

    static KeyPair keys() throws Exception
    {
        // 256-bit EC keys for every certificate here; signer() pairs them with SHA256withECDSA,
        // which requires EC keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, long serial, boolean ca)
        throws Exception
    {
        // Valid from one hour ago (3600000 ms) to one day ahead (86400000 ms); back-dating keeps a
        // certificate made this instant from being not yet valid for a checker whose clock is
        // slightly behind.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
            new Date(now - 3600000), new Date(now + 86400000), new X500Name(subject), key);
        // Only CA certificates get the critical basicConstraints extension with the CA flag; leaf
        // certificates carry no extensions.
        if (ca)
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // The signing key must be the issuer's private key, and the caller must pair it with the
        // matching issuer name.
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signer)));
    }

    /**
     * A CRL of the test CA, made at thisUpdate and due a day later, revoking the serial numbers.
     */
    byte[] crl(Date thisUpdate, long... revoked) throws Exception
    {
        // The issuer name comes from the CA certificate, so every CRL names the test CA and is
        // signed below with its key.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca, thisUpdate);
        builder.setNextUpdate(new Date(thisUpdate.getTime() + 86400000));
        for (int i = 0; i < revoked.length; i++)
            builder.addCRLEntry(BigInteger.valueOf(revoked[i]), thisUpdate, CRLReason.keyCompromise);
        return builder.build(signer(caKeys.getPrivate())).getEncoded();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    File pem(String name, String type, byte[] der) throws IOException
    {
        // Base64 in 64-character lines joined by newlines, between BEGIN and END markers of the
        // given type. For example, 100 DER bytes give 136 characters, in lines of 64, 64 and 8.
        return write(name, ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
            .encodeToString(der) + "\n-----END " + type + "-----\n").getBytes("US-ASCII"));
    }

    /**
     * The key as a PKCS#8 PEM file, encrypted with PASSWORD.
     */
    File key(String name, PrivateKey key) throws Exception
    {
        // Written straight into the folder root with no mkdirs, so unlike write() the name must
        // not include a directory.
        File file = new File(folder.getRoot(), name);
        PemWriter writer = new PemWriter(new FileWriter(file));
        // Encrypted PKCS#8 under AES-256-CBC with PASSWORD; a Bouncy Castle provider instance is
        // passed directly instead of relying on a registered provider.
        writer.writeObject(new JcaPKCS8Generator(key, new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
            .setProvider(new BouncyCastleProvider()).setPassword(PASSWORD.toCharArray()).build()));
        // Closing flushes the PEM text; without it the file could be left empty.
        writer.close();
        return file;
    }

    File write(String name, byte[] data) throws IOException
    {
        File file = new File(folder.getRoot(), name);
        // Creates any subfolders named in the path, such as the ca folder in ca/ca.pem.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }
}
