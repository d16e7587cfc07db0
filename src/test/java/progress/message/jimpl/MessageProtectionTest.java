/*
 * Places a relay between a publishing client and the broker to observe and alter the bytes the
 * client sends to a protected destination. The broker protects topics matching secure.#; the relay
 * parses each frame from the client as an Mgram, records its bytes in sent, may flip a bit in a
 * secure one, and forwards it, while a second thread copies the broker's replies back unchanged.
 * The test checks that protected text never appears in the recorded bytes, and that an altered
 * frame makes the publish fail with EIntegrityCompromised.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.client.EIntegrityCompromised;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;

public class MessageProtectionTest
{
    private Broker broker;
    private ServerSocket relay;
    /** what the client sent through the relay */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /** the relay alters the next secure frame the client sends */
    private volatile boolean alter = false;

    @Before
    public void start() throws Exception
    {
        broker = new Broker(0);
        // secure.# matches secure.news but not plain.news.
        broker.setProtectedDestinations(new String[] {"secure.#"});
        // Only the publishing connection goes through this loopback relay; the receiver connects
        // to the broker directly.
        relay = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        run(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Accepts until relay.close() in stop makes accept throw, which ends the loop;
                    // the exception is dropped.
                    while (true)
                        relay(relay.accept());
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    private static void run(Runnable r)
    {
        Thread t = new Thread(r);
        // Daemon threads, so threads blocked on sockets do not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Relays a link to the broker: its frames to the broker are recorded, and one may be altered.
     */
    private void relay(final Socket client) throws Exception
    {
        URI to = new URI(broker.getURL());
        // One broker connection for each accepted client connection.
        final Socket server = new Socket(to.getHost(), to.getPort());
        run(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Replies pass through unchanged; the copy ends when either socket closes.
                    server.getInputStream().transferTo(client.getOutputStream());
                }
                catch (Exception e)
                {
                }
            }
        });
        run(new Runnable()
        {
            public void run()
            {
                try
                {
                    InputStream in = client.getInputStream();
                    OutputStream out = server.getOutputStream();
                    while (true)
                    {
                        // Reading whole frames tells the relay where each ends and whether it is
                        // secure; the bytes forwarded are the frame as rewritten from the parsed
                        // Mgram.
                        Mgram mg = (Mgram) MgramFactory.getMgramFactory().createMgram(in);
                        ByteArrayOutputStream frame = new ByteArrayOutputStream();
                        mg.writeMgramToStream(frame);
                        byte[] bytes = frame.toByteArray();
                        if (mg.isSecure() && alter)
                        {
                            alter = false;
                            // Flipping the low bit of the last byte changes the frame without
                            // changing its length; alter is cleared first, so only one frame is
                            // touched.
                            bytes[bytes.length - 1] ^= 1;
                        }
                        // Locked because the test thread reads sent while this thread appends.
                        synchronized (sent)
                        {
                            sent.write(bytes);
                        }
                        out.write(bytes);
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @After
    public void stop() throws Exception
    {
        relay.close();
        broker.stop();
    }

    private static String text(javax.jms.Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    public void protectedMessagesTravelEncryptedAndAlteredOnesAreRefused() throws Exception
    {
        TopicConnection receiving = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
        TopicSession subscriberSession = receiving.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber secure = subscriberSession.createSubscriber(subscriberSession.createTopic("secure.news"));
        TopicSubscriber plain = subscriberSession.createSubscriber(subscriberSession.createTopic("plain.news"));
        receiving.start();

        TopicConnection publishing = new TopicConnectionFactory("tcp://127.0.0.1:" + relay.getLocalPort())
            .createTopicConnection();
        TopicSession session = publishing.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        // A publisher with no destination, so each publish names its topic.
        TopicPublisher publisher = session.createPublisher(null);
        publisher.publish(session.createTopic("secure.news"), session.createTextMessage("kept from the wire"));
        publisher.publish(session.createTopic("plain.news"), session.createTextMessage("open to the wire"));
        assertEquals("kept from the wire", text(secure.receive(2000)));
        assertEquals("open to the wire", text(plain.receive(2000)));
        String wire;
        synchronized (sent)
        {
            // ISO-8859-1 maps each byte to one char, so any bytes become a string that can be
            // searched for the ASCII texts.
            wire = sent.toString("ISO-8859-1");
        }
        assertFalse(wire.contains("kept from the wire"));
        assertTrue(wire.contains("open to the wire"));

        alter = true;
        try
        {
            publisher.publish(session.createTopic("secure.news"), session.createTextMessage("altered"));
            fail("an altered message is refused");
        }
        catch (JMSException e)
        {
            // The refusal surfaces as a JMSException whose linked exception is
            // EIntegrityCompromised.
            assertTrue(e.getLinkedException() instanceof EIntegrityCompromised);
        }
        // The altered message must not reach the subscriber.
        assertNull(secure.receive(300));
        publishing.close();
        receiving.close();
    }
}
