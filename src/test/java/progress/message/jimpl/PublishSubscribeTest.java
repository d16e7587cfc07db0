/*
 * Exercises the client's publish/subscribe path against a broker created fresh for each test.
 * Setup builds the broker and one topic connection from its URL, and teardown closes the
 * connection before stopping the broker. Each test makes its sessions on that shared connection,
 * publishes text messages and checks which messages arrive, in what order and with which
 * redelivery flag. It reads them either with timed receives or from the Listener queue that a
 * delivery thread fills. A null from a short timed wait is taken as proof that nothing came, so
 * those timeouts set how long absence is waited for.
 */
package progress.message.jimpl;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.broker.Broker;
import progress.message.jclient.TopicConnectionFactory;

public class PublishSubscribeTest
{
    private Broker broker;
    private TopicConnection connection;

    @Before
    public void start() throws Exception
    {
        // A new broker per test keeps topics and subscriptions from carrying over between tests;
        // its URL feeds the factory, so the broker must exist before the connection is made.
        broker = new Broker(0);
        connection = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
    }

    @After
    public void stop() throws Exception
    {
        // Teardown runs in the reverse order of setup, so the connection is closed while the
        // broker it talks to is still running.
        connection.close();
        broker.stop();
    }

    /**
     * Returns null for a null message so a timed-out receive can go straight into assertEquals or
     * assertNull; a message that is not a TextMessage would fail the cast.
     */
    private static String text(javax.jms.Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    /** collects what a listener is given */
    static class Listener implements MessageListener
    {
        /**
         * Unbounded queue filled on the delivery thread and drained by the test thread, so it is
         * the hand-off between them; one test also reads its size to see how many have arrived.
         */
        final LinkedBlockingQueue messages = new LinkedBlockingQueue();

        public void onMessage(javax.jms.Message m)
        {
            messages.add(m);
        }

        /**
         * Waits up to millis for the next delivered message and returns null on timeout, the same
         * contract as receive(timeout) on a synchronous subscriber.
         */
        javax.jms.Message next(long millis) throws InterruptedException
        {
            return (javax.jms.Message) messages.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Checks that a stopped connection holds published messages and releases them on start, then
     * that losing the broker reaches the exception listener a single time.
     */
    @Test
    public void connectionStartsStopsAndReportsItsLoss() throws Exception
    {
        assertEquals("1.1", connection.getMetaData().getJMSVersion());
        TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic topic = session.createTopic("state");
        TopicSubscriber subscriber = session.createSubscriber(topic);
        TopicPublisher publisher = session.createPublisher(topic);

        // The subscriber already exists when this is published, so the message is kept and must
        // appear only after start.
        publisher.publish(session.createTextMessage("before start"));
        assertNull("a connection delivers only once started", subscriber.receive(300));
        connection.start();
        assertEquals("before start", text(subscriber.receive(2000)));
        connection.stop();
        publisher.publish(session.createTextMessage("while stopped"));
        // Nothing may arrive in the 300 ms window; the message then comes after the second start,
        // which shows that stop holds messages rather than dropping them.
        assertNull(subscriber.receive(300));
        connection.start();
        assertEquals("while stopped", text(subscriber.receive(2000)));

        final LinkedBlockingQueue errors = new LinkedBlockingQueue();
        connection.setExceptionListener(new ExceptionListener()
        {
            public void onException(JMSException e)
            {
                errors.add(e);
            }
        });
        // The listener and the reconnect timeout of 300 are set before the broker is stopped; the
        // poll below then allows three seconds for the loss to be reported.
        FailoverTest.reconnectQuickly(connection).setReconnectTimeout(300);
        broker.stop();
        assertNotNull("the listener hears of the broker that stays away", errors.poll(3, TimeUnit.SECONDS));
        // The second, half-second poll must stay empty, so a single report of the loss is
        // expected.
        assertNull("once", errors.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * A factory built with a client ID gives that ID to each connection it makes. The broker
     * refuses a second live connection with the same ID and accepts one again after the first
     * closes.
     */
    @Test
    public void aClientIdIsHeldByOneConnection() throws Exception
    {
        TopicConnectionFactory factory = new TopicConnectionFactory(broker.getURL(), "client-1");
        TopicConnection first = factory.createTopicConnection();
        assertEquals("client-1", first.getClientID());
        try
        {
            factory.createTopicConnection();
            fail("a second connection with the same client id");
        }
        catch (InvalidClientIDException expected)
        {
        }
        first.close();
        // Succeeds only because first was closed, freeing the ID; the new connection is closed at
        // once so it does not hold the ID into teardown.
        factory.createTopicConnection().close();
    }

    /**
     * One publish reaches three subscribers in different ways: a plain synchronous one, a listener
     * on a wildcard topic in its own session, and a no-local one that skips this connection's own
     * messages.
     */
    @Test
    public void subscribersReceiveSynchronouslyAndThroughListeners() throws Exception
    {
        TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic topic = session.createTopic("news.sport");
        TopicSubscriber sync = session.createSubscriber(topic);
        // JMS does not allow synchronous receives in a session that also delivers to a listener,
        // so the listener gets its own session while sync and noLocal are read on the test thread.
        TopicSession listenerSession = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        Listener listener = new Listener();
        // The pattern news.* is expected to match the topic news.sport used by the publisher.
        listenerSession.createSubscriber(listenerSession.createTopic("news.*")).setMessageListener(listener);
        // The third argument, true, makes it no-local; the null selector accepts every message.
        TopicSubscriber noLocal = session.createSubscriber(topic, null, true);
        connection.start();

        TopicPublisher publisher = session.createPublisher(topic);
        for (int i = 0; i < 3; i++)
        {
            TextMessage m = session.createTextMessage("m" + i);
            m.setIntProperty("n", i);
            publisher.publish(m);
        }
        // Checks messages in publish order, m0 to m2, on both the synchronous and listener paths,
        // together with the int property n and the destination stamped on them.
        for (int i = 0; i < 3; i++)
        {
            javax.jms.Message m = sync.receive(2000);
            assertEquals("m" + i, text(m));
            assertEquals(i, m.getIntProperty("n"));
            assertEquals(topic, m.getJMSDestination());
            assertNotNull(m.getJMSMessageID());
            assertEquals("m" + i, text(listener.next(2000)));
        }
        assertNull("no-local drops what its own connection published", noLocal.receive(300));

        // A second connection to the same broker publishes to the same topic; noLocal now receives
        // it because the sender is not its own connection.
        TopicConnection other = new TopicConnectionFactory(broker.getURL()).createTopicConnection();
        TopicSession otherSession = other.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        otherSession.createPublisher(topic).publish(otherSession.createTextMessage("from elsewhere"));
        assertEquals("from elsewhere", text(noLocal.receive(2000)));
        other.close();
    }

    /**
     * Three selectors on one topic are fed three messages: price 5 and blue, price 50 and red, and
     * price 7 with no color.
     */
    @Test
    public void selectorsChooseWhatASubscriberGets() throws Exception
    {
        TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic topic = session.createTopic("prices");
        // Messages carry the JMS default priority of 4, so only price decides: 5 and 7 pass, 50
        // does not.
        TopicSubscriber cheap = session.createSubscriber(topic, "price < 10 AND JMSPriority >= 4", false);
        TopicSubscriber notRed = session.createSubscriber(topic, "color <> 'red'", false);
        TopicSubscriber notEqualRed = session.createSubscriber(topic, "NOT (color = 'red')", false);
        connection.start();
        TopicPublisher publisher = session.createPublisher(topic);
        int[] prices = {5, 50, 7};
        String[] colors = {"blue", "red", null};
        for (int i = 0; i < prices.length; i++)
        {
            TextMessage m = session.createTextMessage("p" + prices[i]);
            m.setIntProperty("price", prices[i]);
            if (colors[i] != null)
                m.setStringProperty("color", colors[i]);
            publisher.publish(m);
        }
        assertEquals("p5", text(cheap.receive(2000)));
        assertEquals("p7", text(cheap.receive(2000)));
        assertNull(cheap.receive(300));
        // JMS 1.1: a comparison with a missing property is unknown, and so is its NOT
        assertEquals("p5", text(notRed.receive(2000)));
        assertNull(notRed.receive(300));
        // Traced for NOT (color = 'red'): for p7 the inner test is unknown and so is its negation,
        // so p7 is dropped here as well.
        assertEquals("p5", text(notEqualRed.receive(2000)));
        assertNull(notEqualRed.receive(300));
        try
        {
            // A selector that ends after an operator is rejected when the subscriber is created,
            // before any delivery.
            session.createSubscriber(topic, "price <", false);
            fail("a selector that does not parse");
        }
        catch (javax.jms.InvalidSelectorException expected)
        {
        }
    }

    /**
     * In client-acknowledge mode, received but unacknowledged messages stay pending. Recover
     * redelivers all of them in order, flagged as redelivered, and acknowledging the last message
     * also covers those received before it.
     */
    @Test
    public void clientAcknowledgeAndRecover() throws Exception
    {
        TopicSession session = connection.createTopicSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE);
        javax.jms.Topic topic = session.createTopic("orders");
        TopicSubscriber subscriber = session.createSubscriber(topic);
        connection.start();
        TopicPublisher publisher = session.createPublisher(topic);
        String[] texts = {"a", "b", "c"};
        for (int i = 0; i < texts.length; i++)
            publisher.publish(session.createTextMessage(texts[i]));

        for (int i = 0; i < texts.length; i++)
        {
            javax.jms.Message m = subscriber.receive(2000);
            assertEquals("several are received before an acknowledgement", texts[i], text(m));
            assertFalse("a first delivery", m.getJMSRedelivered());
        }
        // Nothing has been acknowledged, so recover puts a, b and c back for this session in their
        // original order.
        session.recover();
        javax.jms.Message last = null;
        for (int i = 0; i < texts.length; i++)
        {
            last = subscriber.receive(2000);
            assertEquals(texts[i], text(last));
            assertTrue(last.getJMSRedelivered());
        }
        // Acknowledging c acknowledges every message the session has consumed so far, so the next
        // recover has nothing to send again.
        last.acknowledge();
        session.recover();
        assertNull("one call acknowledged all three", subscriber.receive(300));
    }

    /**
     * Repeats recover twenty times while the listener's thread may still be delivering, and checks
     * that the redelivered run follows the first run in order, with no gaps or repeats.
     */
    @Test
    public void recoverWithAListenerRedeliversInOrder() throws Exception
    {
        TopicSession session = connection.createTopicSession(false, javax.jms.Session.CLIENT_ACKNOWLEDGE);
        javax.jms.Topic topic = session.createTopic("again");
        Listener listener = new Listener();
        session.createSubscriber(topic).setMessageListener(listener);
        connection.start();
        TopicPublisher publisher = session.createPublisher(topic);
        for (int run = 0; run < 20; run++)
        {
            for (int i = 0; i < 3; i++)
                publisher.publish(session.createTextMessage("x" + i));
            // recover while the delivery thread is still busy with the last one
            long end = System.currentTimeMillis() + 2000;
            // The two-second deadline keeps the spin from running forever if fewer than three
            // messages arrive; in that case the assertions below fail instead.
            while (listener.messages.size() < 3 && System.currentTimeMillis() < end)
                Thread.onSpinWait();
            session.recover();
            // The first three queue entries are the original deliveries; the next three must be
            // the redelivered copies.
            for (int i = 0; i < 3; i++)
                assertEquals("x" + i, text(listener.next(2000)));
            javax.jms.Message m = null;
            for (int i = 0; i < 3; i++)
            {
                m = listener.next(2000);
                assertEquals("run " + run, "x" + i, text(m));
            }
            // Acknowledging x2 clears all three messages, so the recover in the next run sees only
            // that run's messages.
            m.acknowledge();
        }
    }

    /**
     * Runs the same two-message exchange under AUTO_ACKNOWLEDGE, DUPS_OK_ACKNOWLEDGE and mode
     * 1004, then checks that session creation refuses mode 99.
     */
    @Test
    public void autoDupsOkAndSingleMessageAcknowledgeModes() throws Exception
    {
        int[] modes = {javax.jms.Session.AUTO_ACKNOWLEDGE, javax.jms.Session.DUPS_OK_ACKNOWLEDGE, 1004};
        for (int i = 0; i < modes.length; i++)
        {
            TopicSession session = connection.createTopicSession(false, modes[i]);
            javax.jms.Topic topic = session.createTopic("mode" + i);
            Listener listener = new Listener();
            session.createSubscriber(topic).setMessageListener(listener);
            // Needed on the first pass because setup does not start the connection; later passes
            // call start on a connection that is already running.
            connection.start();
            TopicPublisher publisher = session.createPublisher(topic);
            publisher.publish(session.createTextMessage("x"));
            publisher.publish(session.createTextMessage("y"));
            assertEquals("x", text(listener.next(2000)));
            javax.jms.Message y = listener.next(2000);
            assertEquals("y", text(y));
            // Only in mode 1004 are messages left pending after the listener returns.
            // Acknowledging y must not also acknowledge x, so recover sends x again, flagged
            // redelivered.
            if (modes[i] == 1004)
            {
                y.acknowledge();
                session.recover();
                javax.jms.Message x = listener.next(2000);
                assertEquals("only the acknowledged message stays acknowledged", "x", text(x));
                assertTrue(x.getJMSRedelivered());
                x.acknowledge();
            }
            // In every mode the test expects this recover to send nothing: the automatic modes
            // acknowledged after delivery, and in mode 1004 y and x were acknowledged one by one.
            session.recover();
            assertNull(listener.next(300));
            session.close();
        }
        try
        {
            // 99 is not an accepted acknowledge mode, so creating the session throws.
            connection.createTopicSession(false, 99);
            fail("an unknown acknowledge mode");
        }
        catch (JMSException expected)
        {
        }
    }
}
