/*
 * Sends JMS messages through the owning session, stamping the header fields on each one and
 * handing a cloned envelope either to the session's transaction batch or straight to the session's
 * active zclient session. Every call except close first checks that neither the producer nor its
 * session is closing. The values stored by the setters are the defaults used by the shorter send
 * overloads. A producer built with a destination may send only there, and one built with a null
 * destination needs a destination on every send. The constructor registers the producer with its
 * session, and close removes it.
 */
package progress.message.jimpl;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;

/**
 * Sends messages through its session: one at a time, or batched while a transacted session has a
 * batch size.
 */
public class MessageProducer implements javax.jms.MessageProducer
{
    /**
     * Shared by every producer in the JVM. nextId increments it under the class lock, so each send
     * gets a distinct counter value for its message ID.
     */
    private static long sent = 0;

    final Session session;
    private final Destination destination;
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private int priority = javax.jms.Message.DEFAULT_PRIORITY;
    private long timeToLive = 0;
    private boolean disableMessageID = false;
    private boolean disableMessageTimestamp = false;
    private boolean closed = false;

    public MessageProducer(Session session, Destination destination)
    {
        this.session = session;
        this.destination = destination;
        // Registration lets the session's closeResources close this producer along with the
        // session.
        session.addProducer(this);
    }

    private void checkOpen() throws JMSException
    {
        // A producer also counts as closed once its session starts closing, even before the
        // session has called close on it.
        if (closed || session.isClosing())
            throw new IllegalStateException("The producer is closed");
    }

    public Destination getDestination() throws JMSException
    {
        checkOpen();
        return destination;
    }

    public void setDeliveryMode(int mode) throws JMSException
    {
        checkOpen();
        // Only the default mode is checked here. The send overloads that take a mode pass it on
        // unchecked.
        if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT)
            throw new JMSException("Unknown delivery mode " + mode);
        deliveryMode = mode;
    }

    public int getDeliveryMode() throws JMSException
    {
        checkOpen();
        return deliveryMode;
    }

    public void setPriority(int priority) throws JMSException
    {
        checkOpen();
        // As with the delivery mode, only the stored default is range-checked, not a priority
        // passed to send.
        if (priority < 0 || priority > 9)
            throw new JMSException("A priority is 0 to 9, not " + priority);
        this.priority = priority;
    }

    public int getPriority() throws JMSException
    {
        checkOpen();
        return priority;
    }

    public void setTimeToLive(long timeToLive) throws JMSException
    {
        checkOpen();
        // Any value is stored. send0 turns zero or a negative value into an expiration of 0.
        this.timeToLive = timeToLive;
    }

    public long getTimeToLive() throws JMSException
    {
        checkOpen();
        return timeToLive;
    }

    public void setDisableMessageID(boolean disable) throws JMSException
    {
        checkOpen();
        disableMessageID = disable;
    }

    public boolean getDisableMessageID() throws JMSException
    {
        checkOpen();
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean disable) throws JMSException
    {
        checkOpen();
        disableMessageTimestamp = disable;
    }

    public boolean getDisableMessageTimestamp() throws JMSException
    {
        checkOpen();
        return disableMessageTimestamp;
    }

    public void close() throws JMSException
    {
        // close skips checkOpen, so a second call only sets the flag again and removes nothing.
        closed = true;
        session.removeProducer(this);
    }

    public void send(javax.jms.Message message) throws JMSException
    {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void send(javax.jms.Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        checkOpen();
        // This is an UnsupportedOperationException, not a JMSException.
        if (destination == null)
            throw new UnsupportedOperationException("This producer has no destination");
        send0(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, javax.jms.Message message) throws JMSException
    {
        send(destination, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, javax.jms.Message message, int deliveryMode, int priority,
        long timeToLive) throws JMSException
    {
        checkOpen();
        // The reverse rule applies: a producer with its own destination refuses an explicit one.
        if (this.destination != null)
            throw new UnsupportedOperationException("This producer sends to its own destination");
        send0(destination, message, deliveryMode, priority, timeToLive);
    }

    private static synchronized long nextId()
    {
        // Pre-increment, so the first message ID ends in 1.
        return ++sent;
    }

    /**
     * Stamps the message's header fields, marshals it and hands a copy of its envelope to the
     * session's link.
     */
    private void send0(Destination to, javax.jms.Message message, int mode, int prio, long ttl) throws JMSException
    {
        // A null per-send destination fails here, after the overloads have already passed
        // checkOpen.
        if (to == null)
            throw new InvalidDestinationException("No destination");
        // Only this package's Message class can be marshaled, so messages from other JMS
        // implementations are refused.
        if (!(message instanceof Message))
            throw new MessageFormatException("Not a message of this client: " + message);
        Message m = (Message) message;
        long now = System.currentTimeMillis();
        m.setJMSDestination(to);
        m.setJMSDeliveryMode(mode);
        m.setJMSPriority(prio);
        // Example: a ttl of 5000 at now = 1000000 gives an expiration of 1005000, while a ttl of 0
        // gives 0.
        m.setJMSExpiration(ttl > 0 ? now + ttl : 0);
        m.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
        // The ID is "ID:", the client id in hex, "-" and the counter. For example, client id 255
        // and counter 7 give "ID:ff-7".
        m.setJMSMessageID(disableMessageID ? null
            : "ID:" + Long.toHexString(session.getZConnection().getClientId()) + "-" + nextId());
        // Marshaling must come before the clone so that the envelope carries the header values
        // just set.
        m.marshalAll();
        // The queue flag and subject are set on this clone, not on the message's own envelope.
        Envelope envelope = (Envelope) m.getEnvelope().protectedClone();
        boolean queue = to instanceof javax.jms.Queue;
        envelope.setQueue(queue);
        // A queue's subject is its name, and a topic's comes from DestinationUtil. A destination
        // that is neither fails the cast with a ClassCastException.
        envelope.getMessage().setSubject(queue ? ((javax.jms.Queue) to).getQueueName()
            : DestinationUtil.getTopicSubject((javax.jms.Topic) to));
        progress.message.zclient.Session zSession = session.getActiveZSession();
        try
        {
            // Envelopes are batched only in a transacted session with a batch size above 0. The
            // session's flushBatch publishes them later.
            if (session.getTransactedFlag() && session.isTxnBatchable())
                session.batchEnvelope(to, envelope);
            else
                zSession.publish(envelope, prio, mode == DeliveryMode.NON_PERSISTENT && !session.getTransactedFlag(),
                    zSession.isTxnMgrUsed());
        }
        catch (EFlowControlException e)
        {
            // Flow-control failures carry error code -16, as they do in Session.
            throw JMSExceptionUtil.createJMSException(e.getMessage(), String.valueOf(-16), e);
        }
        catch (ESecurityPolicyViolation e)
        {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
}
