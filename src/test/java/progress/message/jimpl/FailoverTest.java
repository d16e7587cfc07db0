/*
 * Starts an in-process broker per test, connects clients to it, then stops or restarts it and
 * checks that the client's connection manager reconnects, registers its consumers again, sends
 * what the local store kept and moves to a standby. The tests read client internals such as
 * manager, mainZConnection and localURL directly. reconnectQuickly and awaitReconnect shorten and
 * wait out the manager's retry sleep, and brokerOn waits for the old port to free, so a restarted
 * broker answers at the URL clients already know. Tests assign each restarted broker to the field,
 * so the @After method stops the latest one.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import progress.message.jclient.ConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.msg.v25.Mgram;
import progress.message.zclient.ConnectionFailoverStatus;
import progress.message.zclient.ConnectionManager;

public class FailoverTest
{
    /**
     * Reassigned when a test restarts the broker, so stop() acts on the live instance.
     */
    private Broker broker;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system choose a free port; tests read it back from getURL().
        broker = new Broker(0);
    }

    @After
    public void stop()
    {
        broker.stop();
    }

    /**
     * The connection's manager, trying every 100 ms from now on instead of its default interval.
     */
    static ConnectionManager reconnectQuickly(javax.jms.Connection c)
    {
        // Casts to this package's Connection to reach its manager.
        ConnectionManager manager = ((Connection) c).manager;
        manager.setReconnectInterval(100);
        // The interrupt cuts short a sleep already under way at the old interval.
        manager.interrupt();
        return manager;
    }

    /**
     * Waits until the main link is lost (the manager sleeps its default interval meanwhile), then
     * until the manager has connected it again and has ended the pass that connected it, which also
     * connected every other link and registered again what it had.
     */
    private static void awaitReconnect(javax.jms.Connection c) throws Exception
    {
        Connection connection = (Connection) c;
        // Up to 100 × 20 ms = 2 s for the client to notice the loss; the loop ends early once
        // isConnected turns false.
        for (int i = 0; i < 100 && connection.mainZConnection.isConnected(); i++)
            Thread.sleep(20);
        reconnectQuickly(c);
        // Up to 100 × 50 ms = 5 s for the main link to come back.
        for (int i = 0; i < 100 && !connection.mainZConnection.isConnected(); i++)
            Thread.sleep(50);
        // Taking the manager's monitor blocks while the manager holds it for its pass; the
        // assertion fails the test if the 5 s ran out first.
        synchronized (connection.manager)
        {
            assertTrue(connection.mainZConnection.isConnected());
        }
    }

    private static String text(javax.jms.Message m) throws JMSException
    {
        // A timed-out receive gives null, passed on so assertEquals reports null instead of
        // throwing.
        return m == null ? null : ((TextMessage) m).getText();
    }

    /**
     * A broker on the port, once the port is free: a stopped broker's acceptor lets it go a moment
     * after stop returns.
     */
    private static Broker brokerOn(int port) throws Exception
    {
        // Up to 51 attempts, 100 ms apart, about 5 s in all, before the BindException is rethrown.
        for (int i = 0;; i++)
        {
            try
            {
                return new Broker(port);
            }
            catch (BindException e)
            {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void subscribersGoOnReceivingWhenTheBrokerIsBack() throws Exception
    {
        // The restarted broker must reuse this port, because the client knows only this URL.
        int port = new URI(broker.getURL()).getPort();
        TopicConnection connection = new TopicConnectionFactory(broker.getURL(), "failover").createTopicConnection();
        TopicSession publishing = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSession receiving = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic topic = receiving.createTopic("restart");
        TopicSubscriber subscriber = receiving.createSubscriber(topic);
        // A durable subscriber alongside a plain one, so both kinds of registration are checked
        // after the restart.
        TopicSubscriber durable = receiving.createDurableSubscriber(topic, "kept");
        TopicPublisher publisher = publishing.createPublisher(topic);
        connection.start();

        // Nothing is published during the outage, so this test checks only that both subscriptions
        // are registered again.
        broker.stop();
        broker = brokerOn(port);
        awaitReconnect(connection);
        publisher.publish(publishing.createTextMessage("after"));
        assertEquals("after", text(subscriber.receive(2000)));
        assertEquals("after", text(durable.receive(2000)));
        connection.close();
    }

    /**
     * Collects the texts a consumer gets once they are acknowledged: those its listener got, or
     * those a loop of receive(500) got until it is told to stop. What a receive throws goes to the
     * exceptions.
     */
    private static class Collector extends Thread implements javax.jms.MessageListener, IAfterDeliveryListener
    {
        /**
         * Synchronized because the listener callbacks or the receive thread add while the test
         * thread polls size().
         */
        final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
        private final javax.jms.MessageConsumer consumer;
        private final List<Object> exceptions;
        /**
         * volatile so the receive loop sees the test thread's request to stop.
         */
        volatile boolean stopped = false;

        Collector(javax.jms.Session session, javax.jms.MessageConsumer consumer, boolean listener,
            List<Object> exceptions) throws JMSException
        {
            this.consumer = consumer;
            this.exceptions = exceptions;
            // In listener mode onMessage does nothing and afterDelivery, called by the session,
            // records the text; otherwise the thread starts from the constructor, which is why
            // consumer and exceptions are assigned before it.
            if (listener)
            {
                ((Session) session).setAfterDeliveryListener(this);
                consumer.setMessageListener(this);
            }
            else
            {
                start();
            }
        }

        public void onMessage(javax.jms.Message m)
        {
        }

        public void afterDelivery(Session session, Message m)
        {
            add(m);
        }

        private void add(javax.jms.Message m)
        {
            try
            {
                texts.add(text(m));
            }
            catch (JMSException e)
            {
                exceptions.add(e);
            }
        }

        public void run()
        {
            while (!stopped)
            {
                try
                {
                    // The 500 ms timeout bounds how long the loop takes to notice stopped.
                    javax.jms.Message m = consumer.receive(500);
                    if (m != null)
                        add(m);
                }
                catch (JMSException e)
                {
                    exceptions.add(e);
                }
            }
        }
    }

    /**
     * Sends through a separate connection opened and closed per call, so the sends do not depend
     * on the connection under test.
     */
    private static void send(String url, boolean toQueue, String name, String... texts) throws JMSException
    {
        javax.jms.Connection sending = new ConnectionFactory(url).createConnection();
        javax.jms.Session session = sending.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.MessageProducer producer = session.createProducer(toQueue ? session.createQueue(name)
            : session.createTopic(name));
        for (String t : texts)
            producer.send(session.createTextMessage(t));
        sending.close();
    }

    /**
     * A topic listener, a synchronous durable subscriber and a queue receiver, each on a session of
     * its own, get every message sent after the broker is lost, in order, and nothing is thrown or
     * reported, whichever link the manager connects first.
     */
    private void consumersMissNothing(boolean queueListener) throws Exception
    {
        int port = new URI(broker.getURL()).getPort();
        // The flag is part of the name, so the two runs in one test use distinct client, topic,
        // queue and durable names and cannot see each other's leftover queue messages.
        String name = "restarted" + queueListener;
        javax.jms.Connection connection = new ConnectionFactory(broker.getURL(), name).createConnection();
        List<Object> exceptions = Collections.synchronizedList(new ArrayList<Object>());
        // Exceptions the connection reports are collected together with those from receives; the
        // test expects none.
        connection.setExceptionListener(exceptions::add);
        javax.jms.Session first = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Session second = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Session third = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        Collector topicListener = new Collector(first, first.createConsumer(first.createTopic(name)), true,
            exceptions);
        Collector durable = new Collector(second, second.createDurableSubscriber(second.createTopic(name), name),
            false, exceptions);
        Collector queue = new Collector(third, third.createConsumer(third.createQueue(name)), queueListener,
            exceptions);
        connection.start();
        // One message to the queue and one to the topic make three deliveries, since the topic
        // reaches both the listener and the durable subscriber.
        send(broker.getURL(), true, name, "before");
        send(broker.getURL(), false, name, "before");
        // Waits up to 2 s for those three.
        for (int i = 0; i < 100 && queue.texts.size() + durable.texts.size() + topicListener.texts.size() < 3; i++)
            Thread.sleep(20);

        broker.stop();
        broker = brokerOn(port);
        // the queue's messages wait for the receiver, which gets them as soon as it is registered again
        send(broker.getURL(), true, name, "one", "two", "three");
        awaitReconnect(connection);
        // Topic messages go out only after the reconnect, since the non-durable listener gets only
        // what is published while it is registered.
        send(broker.getURL(), false, name, "one", "two", "three");
        // 12 = 4 texts × 3 consumers, waited for up to 2 s.
        for (int i = 0; i < 100 && queue.texts.size() + durable.texts.size() + topicListener.texts.size() < 12; i++)
            Thread.sleep(20);
        // Stops and joins the receive loops so texts no longer change while compared; each ends
        // within one 500 ms receive, and join returns at once for a Collector in listener mode,
        // whose thread never started.
        durable.stopped = queue.stopped = true;
        durable.join();
        queue.join();
        connection.close();
        List<String> expected = Arrays.asList("before", "one", "two", "three");
        assertEquals(expected, topicListener.texts);
        assertEquals(expected, durable.texts);
        assertEquals(expected, queue.texts);
        assertEquals(Collections.emptyList(), exceptions);
    }

    @Test
    public void consumersMissNothingSentWhileTheBrokerWasAway() throws Exception
    {
        // First with the queue read by a receive loop, then by a listener.
        consumersMissNothing(false);
        consumersMissNothing(true);
    }

    @Test
    public void theLocalStoreKeepsWhatIsSentWhileTheBrokerIsAwayAndSendsItWhenItIsBack() throws Exception
    {
        int port = new URI(broker.getURL()).getPort();
        // Relative to the working directory; the test counts its files to see what the client
        // stored.
        File store = new File("localstore-storing");
        ConnectionFactory factory = new ConnectionFactory(broker.getURL(), "storing");
        factory.setProperty("EnableLocalStore", Boolean.TRUE);
        javax.jms.Connection connection = factory.createConnection();
        // A second connection without a local store, which holds the receiver.
        javax.jms.Connection other = new ConnectionFactory(broker.getURL()).createConnection();
        try
        {
            javax.jms.Session session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue queue = session.createQueue("stored");
            javax.jms.MessageProducer sender = session.createProducer(queue);
            javax.jms.MessageConsumer receiver = other.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE)
                .createConsumer(queue);
            other.start();
            sender.send(session.createTextMessage("while up"));
            assertEquals("while up", text(receiver.receive(2000)));
            // A send while the broker is up goes straight through and leaves nothing in the store.
            assertEquals(0, store.list().length);

            broker.stop();
            // Waits up to 2 s for the client to see the loss, so the sends below happen while the
            // link is known to be down.
            for (int i = 0; i < 100 && ((Connection) connection).mainZConnection.isConnected(); i++)
                Thread.sleep(20);
            for (int i = 0; i < 3; i++)
                sender.send(session.createTextMessage("kept " + i));
            // Each stored send is expected as one file: 3 sends, 3 files.
            assertEquals(3, store.list().length);
            try
            {
                // Creating a consumer is expected to throw IllegalStateException during the outage
                // instead of being stored.
                session.createConsumer(queue);
                fail("a consumer needs the broker");
            }
            catch (javax.jms.IllegalStateException expected)
            {
            }

            broker = brokerOn(port);
            awaitReconnect(connection);
            // Both connections lost the broker; the receiver's must be back before it can get what
            // is sent from the store.
            awaitReconnect(other);
            for (int i = 0; i < 3; i++)
                assertEquals("kept " + i, text(receiver.receive(2000)));
            // The stored messages arrive in the order sent, and the store is emptied afterwards.
            assertEquals(0, store.list().length);
        }
        finally
        {
            connection.close();
            other.close();
            // Clearing the store lets the next run start its first zero count on an empty
            // directory.
            for (File f : store.listFiles())
                f.delete();
            store.delete();
        }
    }

    @Test
    public void theFirstBrokerThatAnswersIsReached() throws Exception
    {
        // Binds and closes a loopback socket to get a port with nothing listening, so connecting
        // there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // A comma-separated URL list: the client is expected to pass over the refused first entry
        // and settle on the broker.
        TopicConnection connection = new TopicConnectionFactory("tcp://127.0.0.1:" + closed.getLocalPort() + ", "
            + broker.getURL()).createTopicConnection();
        assertEquals(broker.getURL(), ((Connection) connection).mainZConnection.localURL);
        connection.close();
    }

    @Test
    public void aClientReachesTheStandbyItWasToldOf() throws Exception
    {
        Broker standby = new Broker(0);
        // The broker tells its clients of the standby; the standby is a local broker, so the test
        // stops it itself.
        broker.setStandbyURLs(new String[] {standby.getURL()});
        TopicConnection connection = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
        progress.message.zclient.Connection link = ((Connection) connection).mainZConnection;
        ConnectionFailoverStatus status = null;
        // Polls for up to about 2 s, since the status arrives only after the connection is made.
        for (int i = 0; i < 100 && status == null; i++, Thread.sleep(20))
            status = link.getConnectionFailoverStateManager().getConnectionFailoverStatus();
        assertEquals(Arrays.asList(standby.getURL()), Arrays.asList(status.getStandbyURLs()));
        assertEquals(Arrays.asList(broker.getURL()), Arrays.asList(status.getLocalURLs()));

        TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(session.createTopic("moved"));
        connection.start();
        // The primary is not restarted, so the only broker left to reconnect to is the standby.
        broker.stop();
        awaitReconnect(connection);
        assertEquals(standby.getURL(), link.localURL);
        session.createPublisher(session.createTopic("moved")).publish(session.createTextMessage("on the standby"));
        assertEquals("on the standby", text(subscriber.receive(2000)));
        connection.close();
        standby.stop();
    }

    @Test
    public void aDirectedMessageReachesOnlyItsClient() throws Exception
    {
        TopicConnectionFactory factory = new TopicConnectionFactory(broker.getURL());
        TopicConnection a = factory.createTopicConnection();
        TopicConnection b = factory.createTopicConnection();
        TopicSession sessionA = a.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSession sessionB = b.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriberA = sessionA.createSubscriber(sessionA.createTopic("directed.news"));
        TopicSubscriber subscriberB = sessionB.createSubscriber(sessionB.createTopic("directed.news"));
        a.start();
        b.start();

        // Built through the session, then marshalled and its envelope synced so the raw Mgram
        // handed to the broker carries the text.
        Message m = (Message) sessionA.createTextMessage("for a");
        m.marshalAll();
        m.getEnvelope().syncEnvelopeData();
        // Directed at a's broker ID, so b, subscribed to the same topic, is expected to get
        // nothing within 300 ms.
        broker.direct(((Connection) a).getBrokerID(), "directed.news", (Mgram) m.getEnvelope().getMgram());
        assertEquals("for a", text(subscriberA.receive(2000)));
        assertNull(subscriberB.receive(300));
        a.close();
        b.close();
    }
}
