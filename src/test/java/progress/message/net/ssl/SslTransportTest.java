/*
 * Checks the broker's SSL acceptor end to end. Each test starts a broker through the fixture's
 * listen with chosen settings, configures the client through system properties, and then expects a
 * message round trip or a connect to succeed or fail. The broker settings and client properties
 * are set separately, so a test can change the client side between connects while the same broker
 * keeps listening. The cases cover the default provider with an encrypted key password, the JSSE
 * provider with PKCS12 stores, CA trust, cipher suite lists, client authentication, settings that
 * must make listen fail, and connecting through an HTTP CONNECT proxy.
 */
package progress.message.net.ssl;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.bradetec.security.ssl.JSSEConfig;

public class SslTransportTest extends SslFixture
{
    @Test
    public void jsafeProviderCarriesMessagesWithAnEncryptedKeyPassword() throws Exception
    {
        Properties settings = brokerSettings();
        // The plain password is removed, so the key can only be opened by decrypting
        // ESSL_PRIVATE_KEY_PASSWORD.
        settings.remove("SSL_PRIVATE_KEY_PASSWORD");
        settings.setProperty("ESSL_PRIVATE_KEY_PASSWORD", encrypt(PASSWORD));
        settings.setProperty("TCP_NODELAY", "false");
        String url = listen(settings);
        // Only the client needs the CA; trusting it is what lets the round trip pass the check of
        // the broker's certificate.
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        assertEquals("over SSL", roundTrip(url));
    }

    @Test
    public void jsseProviderCarriesMessages() throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty in-memory store, which KeyStore requires before
        // entries can be added.
        keys.load(null, null);
        // The key entry holds the chain with the broker first and then the CA; the entry password
        // and the file password are both PASSWORD.
        keys.setKeyEntry("broker", brokerKeys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {brokerCert, ca});
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // The trust store holds only the CA certificate and no keys.
        trust.setCertificateEntry("ca", ca);
        Properties settings = new Properties();
        settings.setProperty("SSL_PROVIDER_CLASS", JSSEConfig.PROVIDER_CLASS_NAME);
        settings.setProperty("JSSE_KEYSTORE_LOCATION", store("broker.p12", keys).getPath());
        settings.setProperty("JSSE_KEYSTORE_TYPE", "pkcs12");
        settings.setProperty("JSSE_KEYSTORE_PASSWORD", PASSWORD);
        String url = listen(settings);
        // The client selects the JSSE provider separately, through system properties, with the
        // trust store as its only material.
        System.setProperty("SSL_PROVIDER_CLASS", JSSEConfig.PROVIDER_CLASS_NAME);
        System.setProperty("JSSE_TRUSTSTORE_LOCATION", store("trust.p12", trust).getPath());
        System.setProperty("JSSE_TRUSTSTORE_TYPE", "pkcs12");
        System.setProperty("JSSE_TRUSTSTORE_PASSWORD", PASSWORD);
        assertEquals("over SSL", roundTrip(url));
        // getSSLImpl returns the implementation the client's socket factory cached, and its class
        // proves the round trip went through JSSE; the fixture's reset clears it afterwards.
        assertEquals(JSSEConfig.PROVIDER_CLASS_NAME, ProgressSslSocketFactory.getSSLImpl().getClass().getName());
    }

    private File store(String name, KeyStore store) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The whole store is written protected by PASSWORD, and the stream is closed so the file
        // is complete before listen reads it.
        store.store(out, PASSWORD.toCharArray());
        out.close();
        return file;
    }

    @Test
    public void clientTrustsOnlyTheBrokersOfItsCAs() throws Exception
    {
        String url = listen(brokerSettings());
        // No client properties are set yet, so this first connect has no CA to check the broker
        // against.
        assertFalse("no CA certificates given", connects(url));
        KeyPair other = keys();
        // A self-signed CA unrelated to the broker's issuer, so no chain to a trusted certificate
        // can be built.
        System.setProperty("SSL_CA_CERTIFICATES", pem("other.pem", "CERTIFICATE",
            cert("CN=Other CA", other.getPublic(), "CN=Other CA", other.getPrivate(), 1, true).getEncoded()).getPath());
        assertFalse("another CA", connects(url));
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        assertTrue(connects(url));
        System.setProperty("SSL_CA_CERTIFICATES", "NONE");
        assertTrue("NONE takes the broker on trust", connects(url));
    }

    @Test
    public void onlyTheCipherSuitesSetAreEnabled() throws Exception
    {
        Properties settings = brokerSettings();
        // The list is comma-separated with spaces; an unknown name next to a known suite stops
        // neither listen nor the handshake.
        settings.setProperty("SSL_CIPHER_SUITES", "NO_SUCH_SUITE, TLS_AES_128_GCM_SHA256");
        String url = listen(settings);
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        assertTrue(connects(url));
        // The client limits itself to one suite the broker does not enable, so negotiation must
        // fail.
        System.setProperty("SSL_CIPHER_SUITES", "TLS_AES_256_GCM_SHA384");
        assertFalse("no suite in common", connects(url));
    }

    @Test
    public void brokerWithClientAuthenticationRefusesClientsWithoutCertificates() throws Exception
    {
        Properties settings = brokerSettings();
        settings.setProperty("SSL_CLIENT_AUTHENTICATION", "true");
        // The CA's own subfolder, which holds only ca.pem, serves as the directory of CAs the
        // broker accepts for client certificates.
        settings.setProperty("SSL_CA_CERTIFICATES_DIR", caFile.getParent());
        String url = listen(settings);
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        // The client trusts the broker but has no certificate of its own yet.
        assertFalse(connects(url));
        // From here the client presents a CA-signed certificate with serial 10 and is accepted.
        clientCertificate(10);
        assertTrue(connects(url));
    }

    @Test
    public void listenFailsOnBadSettings() throws Exception
    {
        Properties settings = brokerSettings();
        settings.setProperty("SSL_CLIENT_AUTHENTICATION", "true");
        // Client authentication without SSL_CA_CERTIFICATES_DIR must be rejected when listen is
        // called.
        assertListenFails("client authentication without CA certificates", settings);
        settings = brokerSettings();
        settings.remove("SSL_PRIVATE_KEY_PASSWORD");
        // A correctly encrypted value, but of the wrong password, so the key cannot be opened.
        settings.setProperty("ESSL_PRIVATE_KEY_PASSWORD", encrypt("not the key's password"));
        assertListenFails("a wrong key password", settings);
        // PASSWORD itself, not Base64 ciphertext, given under the encrypted name.
        settings.setProperty("ESSL_PRIVATE_KEY_PASSWORD", PASSWORD);
        assertListenFails("a password that is not encrypted", settings);
    }

    /**
     * Passes only on IOException; any other exception type propagates and fails the test, and a
     * listen that succeeds fails with the given reason.
     */
    private void assertListenFails(String why, Properties settings)
    {
        try
        {
            listen(settings);
            fail(why);
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void clientTunnelsThroughAProxy() throws Exception
    {
        String url = listen(brokerSettings());
        // Loopback only, on any free port, with a backlog of 5; the thread below serves one tunnel
        // per accepted client.
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Request lines are collected here for the assertion after the round trip; a blocking
        // queue because the proxy thread fills it.
        final LinkedBlockingQueue requests = new LinkedBlockingQueue();
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Socket client = proxy.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                        String request = in.readLine();
                        // Skips header lines up to the blank line that ends the CONNECT request.
                        while (in.readLine().length() > 0)
                            ;
                        requests.add(request);
                        // The second token is host:port; for "CONNECT h:4321 HTTP/1.0" the target
                        // is h and 4321.
                        String[] target = request.split(" ")[1].split(":");
                        Socket broker = new Socket(target[0], Integer.parseInt(target[1]));
                        // After the 200 answer the proxy only copies bytes, so the TLS handshake
                        // runs end to end between client and broker.
                        client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                        // Two pumps, one per direction, so neither blocks the other, and the loop
                        // goes back to accept for the next connection.
                        pump(client.getInputStream(), broker);
                        pump(broker.getInputStream(), client);
                    }
                }
                catch (IOException closed)
                {
                }
            }
        };
        // Daemon, so a proxy thread still blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        try
        {
            System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
            System.setProperty("TUNNELING_PROXY_HOST", "127.0.0.1");
            System.setProperty("TUNNELING_PROXY_PORT", "" + proxy.getLocalPort());
            assertEquals("over SSL", roundTrip(url));
            assertEquals("CONNECT " + url.substring("ssl://".length()) + " HTTP/1.0", requests.poll(1, TimeUnit.SECONDS));
        }
        finally
        {
            // Closing the server socket makes accept throw, which ends the proxy thread.
            proxy.close();
        }
    }

    private static void pump(final InputStream in, final Socket to)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    // Copies until the source reaches end of stream, then closes the destination
                    // so the far side sees the end too; an IOException from either socket ends the
                    // thread quietly.
                    in.transferTo(to.getOutputStream());
                    to.close();
                }
                catch (IOException closed)
                {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
