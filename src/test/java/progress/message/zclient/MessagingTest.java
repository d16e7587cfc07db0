/*
 * Starts a Broker and a publishing Connection for each test, then checks what subscribers receive.
 * The tests cover subject matching with a wildcard and the order of delivery, stopping and
 * starting delivery, cancelled subscriptions, and binding and unbinding handlers under a
 * node-qualified subject. They also check that unacknowledged messages are redelivered to a
 * durable subscriber that comes back. Each Received handler queues what it is given, so the test
 * thread can wait a set time for the next envelope. A null from next means nothing arrived in that
 * time.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import progress.message.broker.Broker;

public class MessagingTest
{
    private Broker broker;
    private Connection publisher;

    /** records what a handler is given */
    static class Received implements IMessageHandler
    {
        /**
         * Handlers are called on a delivery thread while the test thread polls, so a blocking
         * queue passes envelopes between the two threads.
         */
        final LinkedBlockingQueue envelopes = new LinkedBlockingQueue();
        Session session;

        public void handleMessage(Session session, Envelope envelope)
        {
            // The session is kept so the test can acknowledge a message through the session that
            // delivered it.
            this.session = session;
            envelopes.add(envelope);
        }

        Envelope next(long millis) throws InterruptedException
        {
            return (Envelope) envelopes.poll(millis, TimeUnit.MILLISECONDS);
        }
    }

    @Before
    public void start() throws Exception
    {
        broker = new Broker(0);
        publisher = ConnectionTest.connection("$PUB$");
        publisher.connect(broker.getURL());
    }

    @After
    public void stop()
    {
        broker.stop();
    }

    private void publish(String subject, String text) throws Exception
    {
        Envelope env = new Envelope(new Message());
        env.getMessage().setSubject(subject);
        env.getMessage().writeUTF(text);
        publisher.getMessageHandler().getSession().publish(env, -1, false, false);
    }

    private static String text(Envelope env) throws Exception
    {
        // Each call reads the next UTF string from the body, so a second call on the same envelope
        // would read past the first text.
        return env.getMessage().readUTF();
    }

    /**
     * The MessageHandler gets no default handler, so messages reach the given handler only through
     * bind. The steps run in order: connect, subscribe, bind, then startDelivery, so no message
     * arrives before the handler is bound.
     */
    private Connection subscriber(String appId, String subject, boolean durable, Received handler) throws Exception
    {
        MessageHandler mh = new MessageHandler(null, true, true);
        mh.setGuaranteed(true);
        Connection c = new Connection(appId, null, mh);
        c.connect(broker.getURL());
        mh.getSession().subscribe(subject, null, durable, 0);
        mh.bind(subject, handler);
        c.startDelivery();
        return c;
    }

    @Test
    public void subscribersGetWhatIsPublishedInOrder() throws Exception
    {
        Received exact = new Received();
        Received wild = new Received();
        Connection a = subscriber("$A$", "news.sport", false, exact);
        Connection b = subscriber("$B$", "news.*", false, wild);

        // Expected routing: "news.sport" gets one and three, "news.*" gets one, two and three, and
        // "four" on other.sport matches neither.
        publish("news.sport", "one");
        publish("news.weather", "two");
        publish("news.sport", "three");
        publish("other.sport", "four");

        Envelope e = exact.next(2000);
        assertEquals("news.sport", e.getMessage().getSubject());
        assertEquals("one", text(e));
        // Acknowledging the first message does not stop the next one, three, from being delivered.
        exact.session.acknowledge(e, false);
        assertEquals("three", text(exact.next(2000)));
        assertEquals("one", text(wild.next(2000)));
        assertEquals("news.weather", wild.next(2000).getMessage().getSubject());
        assertEquals("three", text(wild.next(2000)));
        // A short wait with no envelope shows that other.sport did not match news.*.
        assertNull(wild.next(200));
        // The raw ids are not compared. Both are turned into uids, and the check expects the
        // sender id on the envelope to map to the publisher's uid.
        assertEquals(DirectedAddressUtil.clientIdToUid(publisher.getClientId()),
            DirectedAddressUtil.clientIdToUid(e.getSenderClientId()));
        a.disconnect(false);
        b.disconnect(false);
    }

    @Test
    public void stoppedDeliveryWaitsAndACancelledSubscriptionGetsNothing() throws Exception
    {
        Received handler = new Received();
        MessageHandler mh = new MessageHandler(handler, true, true);
        mh.setGuaranteed(true);
        Connection c = new Connection("$S$", null, mh);
        c.connect(broker.getURL());
        Subscription s = mh.getSession().subscribe("t", null, false, 0);

        publish("t", "held");
        // The subscription exists, but nothing is handed over before startDelivery. The message is
        // held and given once delivery starts.
        assertNull("delivery has not started", handler.next(200));
        c.startDelivery();
        assertEquals("held", text(handler.next(2000)));
        c.stopDelivery();
        publish("t", "later");
        // After stopDelivery, "later" is held in the same way until delivery is started again.
        assertNull(handler.next(200));
        c.startDelivery();
        assertEquals("later", text(handler.next(2000)));

        s.cancel();
        publish("t", "gone");
        // After cancel, "gone" is published but never reaches the handler.
        assertNull(handler.next(200));
    }

    @Test
    public void unbindingUnderTheNodeQualifiedSubjectRemovesTheHandler() throws Exception
    {
        Received fallback = new Received();
        Received bound = new Received();
        MessageHandler mh = new MessageHandler(fallback, true, true);
        Connection c = new Connection("$N$", null, mh);
        c.connect(broker.getURL());
        mh.getSession().subscribe("node::x", null, false, 0);
        // The subscription is node-qualified, but the handler is bound under the topic part only.
        // Publishing on plain "x" then reaches it.
        mh.bind(SubjectUtil.getSubjectTopic("node::x"), bound);
        c.startDelivery();
        publish("x", "bound");
        assertEquals("bound", text(bound.next(2000)));
        // Unbinding with the full node-qualified subject removes that binding, so the next message
        // falls back to the handler passed to the constructor.
        mh.unbind("node::x", bound);
        publish("x", "fallback");
        assertEquals("fallback", text(fallback.next(2000)));
        assertNull(bound.next(200));
    }

    @Test
    public void unacknowledgedMessagesComeAgainAfterTheSubscriberLeft() throws Exception
    {
        Received first = new Received();
        // The subscription is durable and keyed by the app id "durable-sub". Reconnecting under
        // the same id and subject later expects to find the same subscription.
        Connection c = subscriber("durable-sub", "orders", true, first);
        publish("orders", "acked");
        publish("orders", "not acked");
        Envelope acked = first.next(2000);
        assertEquals("acked", text(acked));
        first.session.acknowledge(acked, false);
        Envelope notAcked = first.next(2000);
        assertFalse(notAcked.isRedelivered());
        // The connection leaves with "not acked" delivered but never acknowledged.
        c.disconnect(false);

        publish("orders", "while away");
        Received second = new Received();
        Connection again = subscriber("durable-sub", "orders", true, second);
        // On return, the unacknowledged message comes first and is flagged as redelivered. It is
        // followed by the message published while away, and the acknowledged one is not sent
        // again.
        Envelope redelivered = second.next(2000);
        assertEquals("not acked", text(redelivered));
        assertTrue(redelivered.isRedelivered());
        assertEquals("while away", text(second.next(2000)));
        assertNull("the acknowledged message stays acknowledged", second.next(200));
        // The "#" pattern is expected to list the single durable subscription. Cancelling it
        // leaves none.
        assertEquals(1, again.getSubscriptions("#").length);
        again.getSubscriptions("#")[0].cancel();
        assertEquals(0, again.getSubscriptions("#").length);
    }
}
