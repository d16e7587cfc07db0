/*
 * Receives from a queue over a zclient connection of its own, connected under the connection's
 * main zclient connection. The number of messages is controlled by credit: outstanding counts
 * messages requested but not yet arrived, and makeGetRequest tops outstanding plus locally queued
 * messages up to a requested count. Credit is first requested when delivery starts, goes down as
 * each message arrives, and is topped up after each synchronous receive and, in the session's
 * delivery loop, after each delivery attempt. releaseSubscription cancels the broker-side receive
 * and tears down the connection, unless acknowledgements are still awaited.
 */
package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subscription;

/**
 * Receives from a queue over a link of its own. The broker sends only the messages it asks for:
 * it keeps up to PREFETCH requested and asks again as they are taken.
 */
public class QueueReceiver extends MessageConsumer implements javax.jms.QueueReceiver
{
    /**
     * The default credit window.
     */
    static final int PREFETCH = 10;

    private final javax.jms.Queue queue;
    private Subscription receiver = null;
    /**
     * Read and written only in the synchronized makeGetRequest and decrementOutstandingRequested.
     */
    private int outstanding = 0;

    public QueueReceiver(Session session, javax.jms.Queue queue) throws JMSException
    {
        this(session, queue, null);
    }

    public QueueReceiver(Session session, javax.jms.Queue queue, String selector) throws JMSException
    {
        // Only this path registers the receiver with the session and starts it at once on a
        // started connection.
        this(session.jconnection, session, queue, selector, null);
        session.addConsumer(this);
        if (jconnection.isStarted())
            startConsumer();
    }

    /**
     * A receiver that hands its messages to the given handler (a connection consumer's).
     */
    public QueueReceiver(Connection connection, Session session, javax.jms.Queue queue, String selector,
        IMessageHandler handler) throws JMSException
    {
        super(session);
        if (queue == null)
            throw new InvalidDestinationException("No queue");
        jconnection = connection;
        this.queue = queue;
        this.selector = selector;
        // The receiver is in listener mode exactly when a handler is given.
        listenerMode = handler != null;
        messageSelector = DestinationUtil.createSelector(selector);
        try
        {
            // Without a handler, arriving messages go to a SubscriberMessageHandler for this
            // receiver.
            zMessageHandler = new MessageHandler(handler != null ? handler : new SubscriberMessageHandler(this, null),
                true, !listenerMode);
            zMessageHandler.setGuaranteed(true);
            zConnection = new progress.message.zclient.Connection("$QUEUE$", null, zMessageHandler);
            jconnection.addZConnection(zConnection);
            zConnection.setAckMode(session.getZAckMode());
            zConnection.connect(jconnection.mainZConnection, jconnection.mainZConnection.getClientId());
            // The returned subscription is the handle that requestMessages and cancel use later.
            receiver = zMessageHandler.getSession().receive(queue.getQueueName(), selector);
            if (handler != null)
                jconnection.addTopicSubscriber(this);
        }
        catch (JMSException e)
        {
            // On any failure the partly connected zclient connection is cleaned up before the
            // exception is rethrown.
            cleanUp();
            throw e;
        }
        catch (EGeneralException e)
        {
            cleanUp();
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public javax.jms.Queue getQueue() throws JMSException
    {
        // After closing this throws IllegalStateException, which Session.checkDestinationInUse
        // catches in order to skip the receiver.
        if (isClosing())
            throw new javax.jms.IllegalStateException("The receiver is closed");
        return queue;
    }

    void startDelivery() throws EGeneralException
    {
        super.startDelivery();
        // This sends the first credit request once delivery starts.
        makeGetRequest(PREFETCH);
    }

    void received(Message m)
    {
        // Credit is decremented before the message is handed on, after which the message counts in
        // the received queue's size instead.
        decrementOutstandingRequested();
        super.received(m);
    }

    public javax.jms.Message receive(long timeout) throws JMSException
    {
        javax.jms.Message m = super.receive(timeout);
        try
        {
            // Credit is topped up after every receive, including one that timed out and returned
            // null.
            makeGetRequest();
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        return m;
    }

    public void makeGetRequest() throws EGeneralException
    {
        makeGetRequest(PREFETCH);
    }

    /**
     * Asks the broker for as many messages as bring those requested up to count.
     */
    public synchronized void makeGetRequest(int count) throws EGeneralException
    {
        // Example: with a count of 10, outstanding at 3 and 4 messages queued, 3 more are
        // requested and outstanding becomes 6. A result of 0 or less sends nothing.
        int more = count - outstanding - getReceivedMessagesQueue().size();
        if (more <= 0 || receiver == null)
            return;
        zMessageHandler.getSession().requestMessages(receiver, more);
        outstanding += more;
    }

    public synchronized void decrementOutstandingRequested()
    {
        // The count never drops below zero.
        if (outstanding > 0)
            outstanding--;
    }

    void releaseSubscription() throws JMSException
    {
        // A receiver still waiting for acknowledgements keeps its registration and subscription.
        if (waitsForAcknowledgements())
            return;
        try
        {
            session.removeConsumer(this);
            jconnection.removeZConnection(zConnection);
            jconnection.removeTopicSubscriber(this);
            // Cancel and disconnect happen only while still connected. The cleanUp in finally runs
            // either way.
            if (zConnection.isConnected())
            {
                receiver.cancel();
                zConnection.disconnect(false);
            }
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        finally
        {
            zConnection.cleanUp();
        }
    }
}
