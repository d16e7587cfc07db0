/*
 * Uses the broker field, key material, CA file and the helpers brokerSettings and roundTrip that
 * it inherits from SslFixture. The tunnel tests start the broker on HTTPS and connect to it in
 * three ways: through JMS, directly through HttpsClientSocket, and through the socket factory with
 * explicit settings. The URL tests start a JDK HttpsServer that echoes each request and redirects
 * three paths. Through it they check posting a body, a relative redirect, a redirect to a closed
 * port, and a redirect without a port, which is followed through a small CONNECT proxy running on
 * a thread.
 */
package progress.message.net.https;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import progress.message.broker.Broker;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.client.HTTPSURLConnection;
import progress.message.net.https.client.HTTPSURLStreamHandlerFactory;
import progress.message.net.https.client.tunnel.HttpsClientSocket;
import progress.message.net.ssl.SslFixture;

/**
 * The HTTPS tunnel to the stand-in broker, and https: URLs fetched with the bundled handler from the
 * JDK's HTTPS server; both run over the SSL sockets of the default provider.
 */
public class HttpsTransportTest extends SslFixture
{
    /**
     * Both are created only by some tests and stopped in stopServers when present.
     */
    private HttpsServer server;
    private ServerSocket proxy;
    /** where the local HTTPS server redirects /away */
    private String away;

    @After
    public void stopServers() throws IOException
    {
        if (server != null)
            server.stop(0);
        if (proxy != null)
            proxy.close();
    }

    private String listen() throws IOException
    {
        // Sets the inherited broker field and starts it on a free HTTPS port with the fixture's
        // SSL settings.
        broker = new Broker();
        return broker.listen(ProgressSocketFactory.HTTPS, 0, brokerSettings());
    }

    @Test
    public void aJmsClientPublishesAndReceivesThroughTheHttpsTunnel() throws Exception
    {
        String url = listen();
        assertTrue(url, url.startsWith("https://127.0.0.1:"));
        // Points the client at the CA file, so it can check the broker's certificate.
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        assertEquals("over SSL", roundTrip(url));
    }

    @Test
    public void theTunnelReadsAFrameLengthThatArrivesAByteAtATime() throws Exception
    {
        String url = listen();
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        // The port is the text after the last colon of the broker's URL.
        HttpsClientSocket socket = new HttpsClientSocket("127.0.0.1", Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), System.getProperties());
        // This stream returns at most one byte per read call, so the socket's length reads only
        // succeed if they collect bytes across several partial reads.
        final InputStream in = new ByteArrayInputStream(new byte[] {0, 0, 1, 0, 0, 0, 0, 2})
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // A connection that never touches the network: connect does nothing and getInputStream
        // returns the one-byte-at-a-time stream.
        URLConnection data = new URLConnection(new URL(url + "/SC/ReqData"))
        {
            public void connect()
            {
            }

            public InputStream getInputStream()
            {
                return in;
            }
        };
        // Both methods are private, so they are called by reflection after setAccessible.
        Method length = HttpsClientSocket.class.getDeclaredMethod("getContentLength", URLConnection.class);
        Method frame = HttpsClientSocket.class.getDeclaredMethod("readFrameLength", URLConnection.class);
        length.setAccessible(true);
        frame.setAccessible(true);
        // The two calls read the same stream, so their order matters. The first takes bytes
        // 0,0,1,0, which is 0x00000100 = 256, and the second takes 0,0,0,2 = 2.
        assertEquals(256, length.invoke(socket, data));
        assertEquals(2, frame.invoke(socket, data));
        socket.close();
    }

    @Test
    public void sslSettingsGivenToTheFactoryReachTheTunnelsSslSockets() throws Exception
    {
        String url = listen();
        // Here the CA path travels in the settings passed to the factory rather than in a system
        // property. The test passes if the socket opens and closes without an exception.
        Properties settings = new Properties();
        settings.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        ProgressSocketFactory.getFactory(ProgressSocketFactory.HTTPS).createProgressSocket(null, "127.0.0.1",
            Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), settings).close();
    }

    /**
     * A local HTTPS server with the broker's certificate. It answers with the method, path and body of
     * the request, except /old, which it redirects to /new on the default port, /moved, which it
     * redirects to /New by a relative location, and /away, which it redirects to {@link #away}.
     */
    private String serve() throws Exception
    {
        // An in-memory PKCS12 store with one entry: the broker's private key under the password
        // "x", with its chain of the broker certificate followed by the CA.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", brokerKeys.getPrivate(), "x".toCharArray(), new Certificate[] {brokerCert, ca});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "x".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source make SSLContext use its defaults; the server does
        // not ask for client certificates.
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                byte[] answer = (exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
                // The three redirecting paths answer 302 with a Location and no body. Every other
                // path echoes "method path body", for example "POST / hello".
                if (path.equals("/old") || path.equals("/moved") || path.equals("/away"))
                {
                    exchange.getResponseHeaders().add("Location",
                        path.equals("/old") ? "https://127.0.0.1/new" : path.equals("/away") ? away : "/New");
                    exchange.sendResponseHeaders(302, -1);
                }
                else
                {
                    exchange.sendResponseHeaders(200, answer.length);
                    exchange.getResponseBody().write(answer);
                }
                exchange.close();
            }
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String read(URLConnection connection) throws IOException
    {
        InputStream in = connection.getInputStream();
        // Reads exactly the number of bytes in Content-Length, which the echo handler always sets.
        return new String(in.readNBytes(connection.getContentLength()));
    }

    @Test
    public void theBundledHandlerPostsABody() throws Exception
    {
        // A URL bound to the stream handler from HTTPSURLStreamHandlerFactory. The CA location is
        // given as a directory through the request property rather than as a file.
        URL url = new URL(null, serve(), new HTTPSURLStreamHandlerFactory().createURLStreamHandler("https"));
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("X-HTTPS-CACertificatePath", caFile.getParent());
        connection.setRequestProperty("Content-Length", "5");
        connection.setDoOutput(true);
        // setDoOutput with a body makes this a POST; the echo "POST / hello" confirms both the
        // method and the body.
        connection.getOutputStream().write("hello".getBytes());
        assertEquals("POST / hello", read(connection));
    }

    @Test
    public void aRelativeRedirectPostsTheBodyAgainToThatPathOnTheSameServer() throws Exception
    {
        // /moved redirects to the relative location /New, and the echo "POST /New hello" shows the
        // same body was posted again to the new path on the same server.
        URL url = new URL(null, serve() + "/moved", new Handler());
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        HTTPSURLConnection connection = (HTTPSURLConnection) url.openConnection();
        connection.setRequestProperty("Content-Length", "5");
        connection.setDoOutput(true);
        connection.getOutputStream().write("hello".getBytes());
        assertEquals("POST /New hello", read(connection));
    }

    @Test
    public void aRedirectToAServerThatIsNotThereFails() throws Exception
    {
        // Binding a free port and closing it at once leaves a port where nothing listens, and
        // /away redirects there.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        away = "https://127.0.0.1:" + gone.getLocalPort() + "/new";
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        HTTPSURLConnection connection = (HTTPSURLConnection) new URL(null, serve() + "/away", new Handler()).openConnection();
        connection.setRequestMethod("GET");
        try
        {
            connection.getInputStream();
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void aRedirectWithoutAPortGoesToTheDefaultPort() throws Exception
    {
        String url = serve();
        // Final so the proxy thread can reach it. The proxy sends every tunnel to this server,
        // whatever host and port the CONNECT line names.
        final int port = server.getAddress().getPort();
        final LinkedBlockingQueue requests = new LinkedBlockingQueue();
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread()
        {
            // a web proxy that takes every tunnel to the local server and notes where it was asked to go
            public void run()
            {
                try
                {
                    // Each client's CONNECT line is recorded and its header lines are skipped up
                    // to the blank line. A socket to the local server is then opened, 200 is sent,
                    // and bytes are pumped both ways. The loop ends when stopServers closes
                    // `proxy` and accept throws.
                    while (true)
                    {
                        Socket client = proxy.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                        requests.add(in.readLine());
                        while (in.readLine().length() > 0)
                            ;
                        Socket target = new Socket(InetAddress.getLoopbackAddress(), port);
                        client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                        pump(client.getInputStream(), target.getOutputStream());
                        pump(target.getInputStream(), client.getOutputStream());
                    }
                }
                catch (IOException closed)
                {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        System.setProperty("SSL_CA_CERTIFICATES", caFile.getPath());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
        HTTPSURLConnection connection = (HTTPSURLConnection) new URL(null, url + "/old", new Handler()).openConnection();
        connection.setRequestMethod("GET");
        assertEquals("GET /new ", read(connection));
        assertEquals("CONNECT " + url.substring("https://".length()) + " HTTP/1.0", requests.poll(1, TimeUnit.SECONDS));
        assertEquals("CONNECT 127.0.0.1:443 HTTP/1.0", requests.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Copies until end of stream on a daemon thread, then closes the output so the far side also
     * sees end of stream; an IOException ends the copy silently.
     */
    private static void pump(final InputStream in, final OutputStream out)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    in.transferTo(out);
                    out.close();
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
