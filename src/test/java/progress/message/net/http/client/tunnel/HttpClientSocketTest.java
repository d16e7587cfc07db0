/*
 * Tests the HTTP tunnel socket against a scripted JDK HttpServer on the loopback address, plus a
 * JMS publish and subscribe through a Broker that listens on HTTP. The handler records every
 * request except data requests in `requests`, and answers each data request from the `answers`
 * queue, blocking until a test supplies an answer. Tests therefore queue their answers before
 * connecting and reading, then use next() to check, in order, the requests the socket sent. The
 * `failures` and `pingInterval` fields let a test make the server refuse existing-connection
 * posts, or hand out a ping interval.
 */
package progress.message.net.http.client.tunnel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import progress.message.broker.Broker;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.net.ProgressSocketFactory;

public class HttpClientSocketTest
{
    /** a scripted tunnel endpoint: /SC/New and /SC/Exist get 200 (after `failures` 500s), /SC/ReqData the queued answers */
    private HttpServer server;
    /**
     * A cached pool, so a handler blocked in answers.take() does not hold up the other requests.
     * shutdownNow in stop interrupts such handlers, and they then return without answering.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** the requests other than data requests, as {path, exchange headers, body} */
    private final LinkedBlockingQueue requests = new LinkedBlockingQueue();
    /** answers to data requests, as {status, sequence number, body}; a data request waits for one */
    private final LinkedBlockingQueue answers = new LinkedBlockingQueue();
    /**
     * Both fields are volatile because the test thread writes them and the server's handler
     * threads read them.
     */
    private volatile int pingInterval = 0;
    private volatile int failures = 0;

    @Before
    public void start() throws IOException
    {
        // Port 0 lets the system pick a free port; tests read it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        server.setExecutor(threads);
        server.createContext("/SC/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String path = exchange.getRequestURI().getPath();
                String status = "200", sequence = null, data = "";
                if (path.equals(HttpClientSocket.REQUEST_DATA_URI))
                {
                    try
                    {
                        // Each answer is {status, sequence number or null, body}; take blocks
                        // until the test queues one.
                        String[] answer = (String[]) answers.take();
                        status = answer[0];
                        sequence = answer[1];
                        data = answer[2];
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                else
                {
                    // Requests are recorded before the answer is chosen, so a post that is refused
                    // with 500 still shows up in `requests`.
                    requests.add(new Object[] {path, exchange.getRequestHeaders(), new String(body)});
                    if (path.equals(HttpClientSocket.NEW_CONNECTION_URI))
                    {
                        // Every new connection gets connection id 7, which the tests then expect
                        // in the connection-id header of later posts and of the close request.
                        exchange.getResponseHeaders().add(HttpClientSocket.SONIC_HEADER_CONNECTION_ID, "7");
                        exchange.getResponseHeaders().add(HttpClientSocket.SONIC_HEADER_PING_INTERVAL, "" + pingInterval);
                    }
                    else if (path.equals(HttpClientSocket.EXISTIN_CONNECTION_URI) && failures > 0)
                    {
                        failures--;
                        status = "500";
                    }
                }
                if (sequence != null)
                    exchange.getResponseHeaders().add(HttpClientSocket.SONIC_HEADER_SEQUENCE_NUMBER, sequence);
                // A length of -1 tells HttpServer there is no body. Otherwise data.length() is
                // used, which equals the byte count because the tests' answers are ASCII.
                exchange.sendResponseHeaders(Integer.parseInt(status), data.length() == 0 ? -1 : data.length());
                exchange.getResponseBody().write(data.getBytes());
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stop()
    {
        server.stop(0);
        threads.shutdownNow();
    }

    private HttpClientSocket connect() throws Exception
    {
        // The constructor must send its new-connection request first; connect checks that before
        // handing the socket over.
        HttpClientSocket socket = new HttpClientSocket("127.0.0.1", server.getAddress().getPort(), new Hashtable());
        assertEquals(HttpClientSocket.NEW_CONNECTION_URI, next()[0]);
        return socket;
    }

    private Object[] next() throws InterruptedException
    {
        // Returns null if no request arrives within five seconds, and the caller's indexing of
        // that null then fails the test.
        return (Object[]) requests.poll(5, TimeUnit.SECONDS);
    }

    private static String header(Object[] request, String name)
    {
        // Element 1 of a recorded request is the request's Headers; getFirst returns null when the
        // header was not sent.
        return ((com.sun.net.httpserver.Headers) request[1]).getFirst(name);
    }

    @Test(timeout = 20000)
    public void aJmsClientPublishesAndReceivesThroughTheStandInBroker() throws Exception
    {
        Broker broker = new Broker();
        try
        {
            // Port 0 again; the broker returns the URL it actually listens on.
            String url = broker.listen(ProgressSocketFactory.HTTP, 0, null);
            assertTrue(url, url.startsWith("http://127.0.0.1:"));
            TopicConnection connection = new TopicConnectionFactory(url).createTopicConnection();
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("tunnel.news");
            TopicSubscriber subscriber = session.createSubscriber(topic);
            connection.start();
            // Three messages published in order must arrive in the same order, with at most five
            // seconds' wait for each.
            for (int i = 1; i <= 3; i++)
                session.createPublisher(topic).publish(session.createTextMessage("over http " + i));
            for (int i = 1; i <= 3; i++)
                assertEquals("over http " + i, ((TextMessage) subscriber.receive(5000)).getText());
            connection.close();
        }
        finally
        {
            broker.stop();
        }
    }

    @Test(timeout = 20000)
    public void aBadSettingIsReportedUnderItsNameAndABadPortAsABadPort() throws Exception
    {
        // HTTP_REQUEST_SIZE is set to a non-number. The failure message must name that setting and
        // must not mention a port, and the property is cleared afterwards so later tests do not
        // see it.
        System.setProperty("HTTP_REQUEST_SIZE", "abc");
        try
        {
            String message = connectFailure("http://127.0.0.1:" + server.getAddress().getPort());
            assertTrue(message, message.contains("HTTP_REQUEST_SIZE") && !message.contains("port"));
        }
        finally
        {
            System.clearProperty("HTTP_REQUEST_SIZE");
        }
        // A URL whose port is not a number must fail with a message containing "Bad port".
        assertTrue(connectFailure("http://127.0.0.1:x").contains("Bad port"));
    }

    /**
     * Returns the JMSException text. If the connection succeeds, fail throws an AssertionError,
     * which this catch does not take, so the test fails.
     */
    private static String connectFailure(String url)
    {
        try
        {
            new TopicConnectionFactory(url).createTopicConnection().close();
            fail(url);
            return null;
        }
        catch (JMSException e)
        {
            return e.getMessage();
        }
    }

    @Test(timeout = 20000)
    public void aRepeatedNumberIsSkippedAndAGapOrAnUnknownConnectionEndsTheStream() throws Exception
    {
        // First stream: a and b both have number 1, so b is skipped as a repeat. The 204 carries
        // no data, c has number 2, and the 404 ends the stream, giving "ac".
        answers.add(new String[] {"200", "1", "a"});
        answers.add(new String[] {"200", "1", "b"});
        answers.add(new String[] {"204", null, ""});
        answers.add(new String[] {"200", "2", "c"});
        answers.add(new String[] {"404", null, ""});
        assertEquals("ac", readAll());
        // Second stream: x has number 1, then y has number 3. The missing number 2 ends the stream
        // at once, so the read gives only "x".
        answers.add(new String[] {"200", "1", "x"});
        answers.add(new String[] {"200", "3", "y"});
        answers.add(new String[] {"200", "2", "z"});
        answers.add(new String[] {"404", null, ""});
        assertEquals("a lost message ends the stream", "x", readAll());
    }

    /**
     * Reads bytes until -1, then closes the socket; closing must send a request to the
     * close-connection path.
     */
    private String readAll() throws Exception
    {
        HttpClientSocket socket = connect();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0; c = in.read())
            read.write(c);
        socket.close();
        assertEquals(HttpClientSocket.CLOSE_CONNECTION_URI, next()[0]);
        return read.toString();
    }

    @Test(timeout = 20000)
    public void writesArePostedInOrderARetryKeepsItsNumberAndCloseEndsTheStreams() throws Exception
    {
        // One refusal: the first post of "one" gets 500 and is sent again under the same number 1,
        // then "two" follows as number 2. That gives the three {number, body} pairs in `expected`.
        failures = 1;
        HttpClientSocket socket = connect();
        OutputStream out = socket.getOutputStream();
        out.write("one".getBytes());
        out.flush();
        out.write("two".getBytes());
        out.flush();
        String[] expected = {"1", "one", "1", "one", "2", "two"};
        for (int i = 0; i < expected.length; i += 2)
        {
            Object[] post = next();
            assertEquals(HttpClientSocket.EXISTIN_CONNECTION_URI, post[0]);
            assertEquals("7", header(post, HttpClientSocket.SONIC_HEADER_CONNECTION_ID));
            assertEquals(expected[i], header(post, HttpClientSocket.SONIC_HEADER_SEQUENCE_NUMBER));
            assertEquals(expected[i + 1], post[2]);
        }

        socket.close();
        Object[] close = next();
        assertEquals(HttpClientSocket.CLOSE_CONNECTION_URI, close[0]);
        assertEquals("7", header(close, HttpClientSocket.SONIC_HEADER_CONNECTION_ID));
        // After close, the input stream reports end of stream, the socket has no address, and
        // writing to the old output stream throws IOException.
        assertEquals(-1, socket.getInputStream().read());
        assertNull(socket.getInetAddress());
        try
        {
            out.write(1);
            fail("a closed tunnel takes no more bytes");
        }
        catch (IOException expectedFailure)
        {
        }
    }

    @Test(timeout = 20000)
    public void anIdleTunnelPings() throws Exception
    {
        // With a ping interval handed out and nothing written, the next request after connecting
        // must be a ping: it goes to the existing-connection path, carries the ping header, and
        // has no sequence number.
        pingInterval = 1;
        HttpClientSocket socket = connect();
        Object[] ping = next();
        assertEquals(HttpClientSocket.EXISTIN_CONNECTION_URI, ping[0]);
        assertEquals("7", header(ping, HttpClientSocket.SONIC_HEADER_CONNECTION_ID));
        assertNotNull(header(ping, HttpClientSocket.PING_REQUEST_HDR));
        assertNull("a ping carries no data", header(ping, HttpClientSocket.SONIC_HEADER_SEQUENCE_NUMBER));
        socket.close();
    }
}
