package progress.message.jimpl;

import static org.junit.Assert.*;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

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
    private Broker broker;

    @Before
    public void start() throws Exception
    {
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
        ConnectionManager manager = ((Connection) c).manager;
        manager.setReconnectInterval(100);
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
        for (int i = 0; i < 100 && connection.mainZConnection.isConnected(); i++)
            Thread.sleep(20);
        reconnectQuickly(c);
        for (int i = 0; i < 100 && !connection.mainZConnection.isConnected(); i++)
            Thread.sleep(50);
        synchronized (connection.manager)
        {
            assertTrue(connection.mainZConnection.isConnected());
        }
    }

    private static String text(javax.jms.Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    /**
     * A broker on the port, once the port is free: a stopped broker's acceptor lets it go a moment
     * after stop returns.
     */
    private static Broker brokerOn(int port) throws Exception
    {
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
        int port = new URI(broker.getURL()).getPort();
        TopicConnection connection = new TopicConnectionFactory(broker.getURL(), "failover").createTopicConnection();
        TopicSession publishing = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSession receiving = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic topic = receiving.createTopic("restart");
        TopicSubscriber subscriber = receiving.createSubscriber(topic);
        TopicSubscriber durable = receiving.createDurableSubscriber(topic, "kept");
        TopicPublisher publisher = publishing.createPublisher(topic);
        connection.start();

        broker.stop();
        broker = brokerOn(port);
        awaitReconnect(connection);
        publisher.publish(publishing.createTextMessage("after"));
        assertEquals("after", text(subscriber.receive(2000)));
        assertEquals("after", text(durable.receive(2000)));
        connection.close();
    }

    @Test
    public void theLocalStoreKeepsWhatIsSentWhileTheBrokerIsAwayAndSendsItWhenItIsBack() throws Exception
    {
        int port = new URI(broker.getURL()).getPort();
        File store = new File("localstore-storing");
        ConnectionFactory factory = new ConnectionFactory(broker.getURL(), "storing");
        factory.setProperty("EnableLocalStore", Boolean.TRUE);
        javax.jms.Connection connection = factory.createConnection();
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
            assertEquals(0, store.list().length);

            broker.stop();
            for (int i = 0; i < 100 && ((Connection) connection).mainZConnection.isConnected(); i++)
                Thread.sleep(20);
            for (int i = 0; i < 3; i++)
                sender.send(session.createTextMessage("kept " + i));
            assertEquals(3, store.list().length);
            try
            {
                session.createConsumer(queue);
                fail("a consumer needs the broker");
            }
            catch (javax.jms.IllegalStateException expected)
            {
            }

            broker = brokerOn(port);
            awaitReconnect(connection);
            awaitReconnect(other);
            for (int i = 0; i < 3; i++)
                assertEquals("kept " + i, text(receiver.receive(2000)));
            assertEquals(0, store.list().length);
        }
        finally
        {
            connection.close();
            other.close();
            for (File f : store.listFiles())
                f.delete();
            store.delete();
        }
    }

    @Test
    public void theFirstBrokerThatAnswersIsReached() throws Exception
    {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        TopicConnection connection = new TopicConnectionFactory("tcp://127.0.0.1:" + closed.getLocalPort() + ", "
            + broker.getURL()).createTopicConnection();
        assertEquals(broker.getURL(), ((Connection) connection).mainZConnection.localURL);
        connection.close();
    }

    @Test
    public void aClientReachesTheStandbyItWasToldOf() throws Exception
    {
        Broker standby = new Broker(0);
        broker.setStandbyURLs(new String[] {standby.getURL()});
        TopicConnection connection = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
        progress.message.zclient.Connection link = ((Connection) connection).mainZConnection;
        ConnectionFailoverStatus status = null;
        for (int i = 0; i < 100 && status == null; i++, Thread.sleep(20))
            status = link.getConnectionFailoverStateManager().getConnectionFailoverStatus();
        assertEquals(Arrays.asList(standby.getURL()), Arrays.asList(status.getStandbyURLs()));
        assertEquals(Arrays.asList(broker.getURL()), Arrays.asList(status.getLocalURLs()));

        TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(session.createTopic("moved"));
        connection.start();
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

        Message m = (Message) sessionA.createTextMessage("for a");
        m.marshalAll();
        m.getEnvelope().syncEnvelopeData();
        broker.direct(((Connection) a).getBrokerID(), "directed.news", (Mgram) m.getEnvelope().getMgram());
        assertEquals("for a", text(subscriberA.receive(2000)));
        assertNull(subscriberB.receive(300));
        a.close();
        b.close();
    }
}
