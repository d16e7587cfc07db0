package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.zclient.Envelope;

/**
 * Receives the messages of a subscription. Its handler puts what arrives on the received queue;
 * receive() takes from there, or the session's delivery thread hands it to the listener.
 */
public class MessageConsumer implements javax.jms.MessageConsumer, Cloneable
{
    Session session;
    Connection jconnection;
    String selector = null;
    IMessageSelector messageSelector = null;
    progress.message.zclient.MessageHandler zMessageHandler = null;
    progress.message.zclient.Connection zConnection = null;
    boolean listenerMode = false;
    /** closing had to wait for the session's unacknowledged messages of this consumer */
    boolean released = false;

    private volatile boolean closing = false;
    private volatile boolean closed = false;
    private MessageListener listener = null;
    private ReceivedMessages received = new ReceivedMessages();

    public MessageConsumer(Session session)
    {
        this.session = session;
    }

    ReceivedMessages getReceivedMessagesQueue()
    {
        return received;
    }

    /**
     * A message the subscription delivered.
     */
    void received(Message m)
    {
        received.add(m);
        session.incrementReceivedCount();
    }

    // --- synchronous receive

    public javax.jms.Message receive() throws JMSException
    {
        return receive(0);
    }

    public javax.jms.Message receiveNoWait() throws JMSException
    {
        return receive(-1);
    }

    /**
     * Waits up to timeout milliseconds, forever for 0, not at all for a negative one.
     */
    public javax.jms.Message receive(long timeout) throws JMSException
    {
        if (closing)
            throw new javax.jms.IllegalStateException("The consumer is closed");
        session.setDeliveryMode(Session.SYNCHRONOUS);
        Message m = null;
        long end = System.currentTimeMillis() + timeout;
        synchronized (received)
        {
            while (!closing)
            {
                if ((m = received.nextMessageIfAny()) != null)
                    break;
                long left = timeout == 0 ? 0 : end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0)
                    break;
                try
                {
                    received.wait(timeout == 0 ? 1000 : Math.min(left, 1000));
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
        if (m == null)
            return null;
        session.decrementReceivedCount();
        m.setConsumer(this);
        if (session.getAcknowledgeMode() == Session.CLIENT_ACKNOWLEDGE || session.getAcknowledgeMode() == 1004
            || session.getTransactedFlag())
        {
            // as on the listener path, the application gets a copy of what addMessage flags redelivered
            Message queued = m;
            m = (Message) queued.protectedClone();
            m.enableAcknowledge();
            session.unacknowledgedQueue().addMessage(queued);
            if (session.getTransactedFlag())
                acknowledge(queued.getEnvelope());
        }
        else
        {
            session.acknowledgeAndQueue(m);
        }
        return m;
    }

    // --- listener

    public MessageListener getMessageListener() throws JMSException
    {
        if (closing)
            throw new javax.jms.IllegalStateException("The consumer is closed");
        return listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        if (closing)
            throw new javax.jms.IllegalStateException("The consumer is closed");
        jconnection.checkPersistence("setMessageListener");
        // The listener is stored first: the delivery thread that setDeliveryMode starts may take a
        // waiting message at once. A refused mode puts the old listener back.
        MessageListener previous = this.listener;
        this.listener = listener;
        try
        {
            session.setDeliveryMode(Session.ASYNCHRONOUS);
        }
        catch (JMSException e)
        {
            this.listener = previous;
            throw e;
        }
        synchronized (received)
        {
            received.notifyAll();
        }
    }

    public String getMessageSelector() throws JMSException
    {
        if (closing)
            throw new javax.jms.IllegalStateException("The consumer is closed");
        return selector;
    }

    public IMessageSelector getSelector()
    {
        return messageSelector;
    }

    public progress.message.zclient.MessageHandler getZmessageHandler()
    {
        return zMessageHandler;
    }

    // --- acknowledgements

    void acknowledge(Envelope envelope) throws JMSException
    {
        acknowledge(envelope, session.getActiveZSession());
    }

    /**
     * Acknowledges a delivered message on the given session; in dups-ok mode without waiting.
     */
    public void acknowledge(Envelope envelope, progress.message.zclient.Session zSession) throws JMSException
    {
        try
        {
            zSession.acknowledge(envelope, session.getAcknowledgeMode() == Session.DUPS_OK_ACKNOWLEDGE);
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

    void batchAcknowledge(Envelope envelope) throws JMSException
    {
        try
        {
            session.getActiveZSession().batchAck(envelope, zConnection.getClientId());
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void flushAcks(boolean async) throws JMSException
    {
        try
        {
            session.getActiveZSession().sendBatchedAcks(async);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * The delivery thread is done with a message it took from the received queue.
     */
    void release(Message m)
    {
        session.decrementReceivedCount();
    }

    /**
     * Hands back a message that will not be delivered; the broker delivers it again later.
     */
    public void release(Envelope envelope)
    {
        try
        {
            envelope.handlerDone(zMessageHandler.isGuaranteed(), false);
        }
        catch (EGeneralException e)
        {
        }
    }

    // --- starting, stopping and closing

    void startDelivery() throws EGeneralException
    {
        if (zConnection != null)
            zConnection.startDelivery();
    }

    void startConsumer() throws JMSException
    {
        try
        {
            startDelivery();
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void stopConsumer() throws JMSException
    {
        try
        {
            if (zConnection != null && zConnection.isConnected())
                zConnection.stopDelivery();
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Stops what the subscription delivers while the close waits for acknowledgements.
     */
    void closeSubscription()
    {
        try
        {
            stopConsumer();
        }
        catch (JMSException e)
        {
        }
    }

    /**
     * Whether closing has to wait until the session's unacknowledged messages of this session-bound
     * consumer are acknowledged; delivery stops meanwhile, and released tells the close to finish later.
     */
    boolean waitsForAcknowledgements()
    {
        released = !listenerMode && !session.canDeliverTo(this);
        if (released)
            closeSubscription();
        return released;
    }

    /**
     * Ends the subscription; a subclass with one ends it here.
     */
    void releaseSubscription() throws JMSException
    {
    }

    /**
     * Drops this consumer's link after a failed start.
     */
    void cleanUp()
    {
        jconnection.removeZConnection(zConnection);
        if (zConnection != null)
            zConnection.cleanUp();
    }

    boolean isReadyToClose()
    {
        return released && session.canDeliverTo(this);
    }

    public boolean isClosing()
    {
        return closing;
    }

    /**
     * Closes the consumer. Its session may keep unacknowledged messages of it; the subscription then
     * ends once they are acknowledged.
     */
    public void close() throws JMSException
    {
        if (closed)
            return;
        synchronized (session.getCloseLock())
        {
            closing = true;
            session.waitForDeliveringMessage();
        }
        releaseSubscription();
        if (!released)
            finishClose();
    }

    void closeFromSession() throws JMSException
    {
        closing = true;
        releaseSubscription();
        finishClose();
    }

    private void finishClose()
    {
        closed = true;
        synchronized (received)
        {
            received.notifyAll();
        }
    }

    /**
     * A copy of this consumer for one message of a connection consumer.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public void bindSession(Session session)
    {
        this.session = session;
    }
}
