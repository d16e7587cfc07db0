/*
 * Each test runs against a new broker and a started topic connection with the client ID jobs. A
 * non-transacted session from setup serves as watcher and publisher, and tests add transacted,
 * queue or second-connection sessions as they need. Results are judged by timed receives or by a
 * queue that server sessions fill from their own threads; a null after a short wait means nothing
 * came. The pool helper creates its server sessions on the shared connection, so stopping and
 * starting that connection also governs the connection consumers.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionConsumer;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Transactions, durable subscriptions, temporary topics, queues, connection consumers and XML and
 * multipart messages, each through the client's factory and the stand-in broker.
 */
public class SessionJobsTest
{
    private Broker broker;
    private TopicConnection connection;
    private TopicSession session;

    @Before
    public void start() throws Exception
    {
        broker = new Broker(0);
        // Durable subscriptions and durable connection consumers below need a client ID on their
        // connection, which this factory argument supplies.
        connection = new TopicConnectionFactory(broker.getURL(), "jobs").createTopicConnection();
        session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        // Started in setup so receives work at once; tests that need a stopped connection stop it
        // themselves.
        connection.start();
    }

    @After
    public void stop() throws Exception
    {
        connection.close();
        broker.stop();
    }

    private static String text(javax.jms.Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    public void transactionsCommitAndRollBackSendsAndReceives() throws Exception
    {
        // Creates a transacted session; JMS ignores the acknowledge mode argument, here 0, when
        // the session is transacted.
        TopicSession tx = connection.createTopicSession(true, 0);
        javax.jms.Topic topic = tx.createTopic("tx");
        // watcher is outside the transaction and shows when the transacted publishes become
        // visible; inTx receives inside the transaction.
        TopicSubscriber watcher = session.createSubscriber(topic);
        TopicSubscriber inTx = tx.createSubscriber(topic);
        javax.jms.TopicPublisher publisher = tx.createPublisher(topic);

        publisher.publish(tx.createTextMessage("sent"));
        assertNull("held until the commit", watcher.receive(300));
        tx.commit();
        assertEquals("sent", text(watcher.receive(2000)));
        // This receive belongs to the open transaction, which the rollback below undoes.
        assertEquals("sent", text(inTx.receive(2000)));
        publisher.publish(tx.createTextMessage("dropped"));
        // Undoes both the pending publish of dropped and the receive of sent, so dropped never
        // reaches watcher and sent is delivered again.
        tx.rollback();
        assertNull(watcher.receive(300));
        javax.jms.Message again = inTx.receive(2000);
        assertEquals("a rolled back receive comes again", "sent", text(again));
        assertTrue(again.getJMSRedelivered());
        // Committing the redelivered receive consumes the message for good.
        tx.commit();
        assertNull("it comes once again, not twice", inTx.receive(300));

        ((Session) tx).setTxnBatchSize(1000);
        publisher.publish(tx.createTextMessage("b1"));
        publisher.publish(tx.createTextMessage("b2"));
        assertNull("a batch waits for the commit", watcher.receive(300));
        tx.commit();
        assertEquals("b1", text(watcher.receive(2000)));
        assertEquals("b2", text(watcher.receive(2000)));
    }

    /**
     * A durable subscription keeps messages published while no subscriber is open and allows one
     * active subscriber per name. Unsubscribe removes it, so a second unsubscribe fails.
     */
    @Test
    public void durableSubscriptionsKeepMessagesUntilUnsubscribed() throws Exception
    {
        javax.jms.Topic topic = session.createTopic("durable");
        // Creating and closing at once registers the subscription named keep for client ID jobs
        // without leaving a subscriber open.
        session.createDurableSubscriber(topic, "keep").close();
        session.createPublisher(topic).publish(session.createTextMessage("while away"));
        TopicSubscriber back = session.createDurableSubscriber(topic, "keep");
        try
        {
            session.createDurableSubscriber(topic, "keep");
            fail("one subscriber at a time");
        }
        catch (JMSException expected)
        {
        }
        assertEquals("while away", text(back.receive(2000)));
        back.close();
        // back is closed first because JMS refuses to unsubscribe a durable subscription that
        // still has an active subscriber.
        session.unsubscribe("keep");
        try
        {
            session.unsubscribe("keep");
            fail("the subscription is gone");
        }
        catch (InvalidDestinationException expected)
        {
        }
    }

    /**
     * A temporary topic works within its own connection. A subscriber from another connection is
     * refused with a security error, and the topic cannot be deleted while its own subscriber is
     * open.
     */
    @Test
    public void temporaryTopicsBelongToTheirConnection() throws Exception
    {
        javax.jms.TemporaryTopic temporary = session.createTemporaryTopic();
        TopicSubscriber subscriber = session.createSubscriber(temporary);
        session.createPublisher(temporary).publish(session.createTextMessage("temporary"));
        assertEquals("temporary", text(subscriber.receive(2000)));
        TopicConnection other = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
        try
        {
            other.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).createSubscriber(temporary);
            fail("another connection's temporary topic");
        }
        catch (javax.jms.JMSSecurityException expected)
        {
        }
        finally
        {
            // Closed in finally so the second connection does not outlive the test if the expected
            // exception does not come.
            other.close();
        }
        try
        {
            temporary.delete();
            fail("a subscriber still uses it");
        }
        catch (JMSException expected)
        {
        }
        subscriber.close();
        temporary.delete();
    }

    /**
     * Four messages sent to a queue are counted by a browser without being consumed. They are then
     * shared out between two consumers for a total of four, after which a browser finds the queue
     * empty.
     */
    @Test
    public void queuesHandEachMessageToOneReceiver() throws Exception
    {
        // A separate generic connection is used for queue work; it is started only after both
        // consumers exist, so sending and browsing happen on an unstarted connection.
        javax.jms.Connection c = new ConnectionFactory(broker.getURL()).createConnection();
        javax.jms.Session s = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue queue = s.createQueue("work");
        javax.jms.MessageProducer producer = s.createProducer(queue);
        for (int i = 0; i < 4; i++)
            producer.send(s.createTextMessage("q" + i));
        int browsed = 0;
        for (Enumeration e = s.createBrowser(queue).getEnumeration(); e.hasMoreElements(); e.nextElement())
            browsed++;
        assertEquals(4, browsed);

        javax.jms.MessageConsumer first = s.createConsumer(queue);
        javax.jms.Session s2 = c.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.MessageConsumer second = s2.createConsumer(queue);
        c.start();
        int received = 0;
        // first drains until a 300 ms gap, and second gets whatever first did not take; only the
        // sum is checked, not the split.
        while (first.receive(300) != null)
            received++;
        while (second.receive(300) != null)
            received++;
        assertEquals(4, received);
        assertFalse(s.createBrowser(queue).getEnumeration().hasMoreElements());
        c.close();
    }

    /** a pool that hands out a fresh session of the connection for each message */
    private ServerSessionPool pool(final LinkedBlockingQueue delivered)
    {
        // One listener is shared by every server session and adds whatever it is given to the
        // caller's queue.
        final MessageListener listener = new MessageListener()
        {
            public void onMessage(javax.jms.Message m)
            {
                delivered.add(m);
            }
        };
        return new ServerSessionPool()
        {
            public ServerSession getServerSession() throws JMSException
            {
                // Each call makes a new session on the shared connection with the listener set, so
                // no session is reused between messages.
                final javax.jms.Session s = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
                s.setMessageListener(listener);
                return new ServerSession()
                {
                    public javax.jms.Session getSession()
                    {
                        return s;
                    }

                    public void start()
                    {
                        // javax.jms.Session is Runnable, and running it on a new thread hands the
                        // messages the connection consumer loaded into it to the listener.
                        new Thread(s).start();
                    }
                };
            }
        };
    }

    /**
     * Returns the text of the next delivered message, or null if none comes within millis.
     */
    private static String next(LinkedBlockingQueue delivered, long millis) throws Exception
    {
        return text((javax.jms.Message) delivered.poll(millis, TimeUnit.MILLISECONDS));
    }

    /**
     * A connection consumer delivers through the pool in publish order and, like ordinary
     * consumers, holds messages while the connection is stopped.
     */
    @Test
    public void connectionConsumersHandMessagesToServerSessions() throws Exception
    {
        LinkedBlockingQueue delivered = new LinkedBlockingQueue();
        javax.jms.Topic topic = session.createTopic("cc");
        // The null selector takes every message; the final argument is the JMS maxMessages count
        // loaded into a server session at a time.
        ConnectionConsumer consumer = connection.createConnectionConsumer(topic, null, pool(delivered), 1);
        javax.jms.TopicPublisher publisher = session.createPublisher(topic);
        for (int i = 0; i < 2; i++)
            publisher.publish(session.createTextMessage("cc" + i));
        assertEquals("cc0", next(delivered, 2000));
        assertEquals("cc1", next(delivered, 2000));
        connection.stop();
        publisher.publish(session.createTextMessage("while stopped"));
        assertNull("a stopped connection delivers nothing", next(delivered, 300));
        connection.start();
        assertEquals("while stopped", next(delivered, 2000));
        consumer.close();
    }

    /**
     * A durable connection consumer gets a message published while it was closed. A queue
     * connection consumer takes each of three queued messages once and in order.
     */
    @Test
    public void durableAndQueueConnectionConsumersDeliver() throws Exception
    {
        LinkedBlockingQueue delivered = new LinkedBlockingQueue();
        javax.jms.Topic topic = session.createTopic("dcc");
        // Created and closed right away only to register the durable subscription dcc before the
        // publish.
        connection.createDurableConnectionConsumer(topic, "dcc", null, pool(delivered), 1).close();
        session.createPublisher(topic).publish(session.createTextMessage("while away"));
        ConnectionConsumer durable = connection.createDurableConnectionConsumer(topic, "dcc", null, pool(delivered), 1);
        assertEquals("while away", next(delivered, 2000));
        durable.close();

        javax.jms.Session s = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue queue = s.createQueue("ccq");
        javax.jms.MessageProducer producer = s.createProducer(queue);
        for (int i = 0; i < 3; i++)
            producer.send(s.createTextMessage("q" + i));
        // The consumer is created on a stopped connection, and the three queued messages must
        // arrive once start is called.
        connection.stop();
        ConnectionConsumer receiver = connection.createConnectionConsumer(queue, null, pool(delivered), 1);
        connection.start();
        for (int i = 0; i < 3; i++)
            assertEquals("q" + i, next(delivered, 2000));
        assertNull("each queued message once", next(delivered, 300));
        receiver.close();
    }

    @Test
    public void xmlAndMultipartMessagesCrossTheBroker() throws Exception
    {
        // Cast to the library's Session to reach createXMLMessage and createMultipartMessage,
        // which plain JMS sessions lack.
        Session s = (Session) session;
        javax.jms.Topic topic = s.createTopic("x");
        TopicSubscriber subscriber = session.createSubscriber(topic);
        javax.jms.TopicPublisher publisher = session.createPublisher(topic);

        publisher.publish(s.createXMLMessage("<order><item>1</item></order>"));
        progress.message.jclient.MultipartMessage multipart = s.createMultipartMessage();
        multipart.addPart(multipart.createPart("plain part", "text/plain"));
        TextMessage inner = session.createTextMessage("inner");
        multipart.addPart(multipart.createMessagePart(inner));
        publisher.publish(multipart);
        // Changed between the two publishes: the second received copy must show round 2, so a
        // change to inner after addPart is seen by the later publish.
        inner.setStringProperty("round", "2");
        publisher.publish(multipart);

        // Received in publish order: the XML message first, then the multipart as first sent, then
        // the multipart as resent.
        progress.message.jclient.XMLMessage xml = (progress.message.jclient.XMLMessage) subscriber.receive(2000);
        assertEquals("order", xml.getDocument().getDocumentElement().getTagName());
        progress.message.jclient.MultipartMessage parts =
            (progress.message.jclient.MultipartMessage) subscriber.receive(2000);
        assertEquals(2, parts.getPartCount());
        assertEquals("plain part", parts.getPart(0).getContent());
        assertEquals("inner", text(parts.getMessageFromPart(1)));
        // A name with no part behind it must yield false rather than an exception.
        assertFalse(parts.doesPartExist("absent"));
        parts = (progress.message.jclient.MultipartMessage) subscriber.receive(2000);
        assertEquals("2", parts.getMessageFromPart(1).getStringProperty("round"));
    }
}
