/*
 * Builds a durable topic subscriber on a link of its own, connected under the connection's main
 * link with the same client id and with an application id made from the session's client id and
 * the subscription name. Construction subscribes on that link and binds the topic either to a
 * connection consumer's handler or to a SubscriberMessageHandler for this subscriber.
 * releaseSubscription drains what was not delivered and ends the link, while the broker keeps the
 * subscription.
 */
package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.Subscription;

/**
 * A subscription the broker keeps while its subscriber is away. Its link runs under an application
 * id made of the client id and the subscription name, which one link at a time may hold.
 */
public class DurableSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{

    private final javax.jms.Topic topic;
    private final String subject;
    private final String appId;
    private final boolean noLocal;
    private final IMessageHandler handler;
    private Subscription subscription = null;

    public DurableSubscriber(Connection connection, Session session, String name, javax.jms.Topic topic)
        throws JMSException
    {
        // Selects every message (null selector) and keeps messages this connection published
        // (noLocal false).
        this(connection, session, name, topic, null, false);
    }

    /**
     * @param durableTTL how long the broker keeps the subscription unused; this broker keeps it
     */
    public DurableSubscriber(Connection connection, Session session, String name, javax.jms.Topic topic,
        long durableTTL) throws JMSException
    {
        this(connection, session, name, topic, null, false);
    }

    public DurableSubscriber(Connection connection, Session session, String name, javax.jms.Topic topic,
        String selector, boolean noLocal, long durableTTL) throws JMSException
    {
        this(connection, session, name, topic, selector, noLocal);
    }

    public DurableSubscriber(Connection connection, Session session, String name, javax.jms.Topic topic,
        String selector, boolean noLocal) throws JMSException
    {
        // The null handler keeps this subscriber off the connection's subscriber list. The session
        // holds it under appId instead, and delivery starts at once when the connection is already
        // started.
        this(connection, session, name, topic, selector, noLocal, (IMessageHandler) null);
        session.addDurableSubscriber(appId, this);
        if (jconnection.isStarted())
            startConsumer();
    }

    /**
     * A durable subscriber that hands its messages to the given handler (a connection consumer's).
     */
    public DurableSubscriber(Connection connection, Session session, String name, javax.jms.Topic topic,
        String selector, boolean noLocal, IMessageHandler handler) throws JMSException
    {
        super(session);
        if (topic == null)
            throw new InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));
        // Parsing here refuses a bad selector before any link is opened.
        messageSelector = DestinationUtil.createSelector(selector);
        jconnection = connection;
        this.topic = topic;
        subject = DestinationUtil.getTopicSubject(topic);
        this.selector = selector;
        this.noLocal = noLocal;
        this.handler = handler;
        listenerMode = handler != null;
        appId = SessionConfig.createDurableAppid(session.clientId, name, false);
        try
        {
            zMessageHandler = new MessageHandler(null, true, !listenerMode);
            zMessageHandler.setGuaranteed(true);
            // The link runs under appId, which only one link at a time may hold. A second one
            // reaches the EUserAlreadyConnected branch.
            zConnection = new progress.message.zclient.Connection(appId, null, zMessageHandler);
            jconnection.addZConnection(zConnection);
            zConnection.setAckMode(session.getZAckMode());
            // Connected under the main link with its client id, so this link shares the
            // connection's identity.
            zConnection.connect(jconnection.mainZConnection, jconnection.mainZConnection.getClientId());
            resubscribe();
            // Only a connection consumer's subscriber goes on this list, which Connection.start,
            // stop and close walk.
            if (handler != null)
                jconnection.addTopicSubscriber(this);
        }
        catch (EUserAlreadyConnected e)
        {
            cleanUp();
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"), e);
        }
        catch (EGeneralException e)
        {
            cleanUp();
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Subscribes again on this subscriber's link; the broker takes back the subscription it kept
     * for the same topic and selector, with the messages it kept.
     */
    void resubscribe() throws EGeneralException
    {
        subscription = zMessageHandler.getSession().subscribe(subject, selector, true, session.getFlowToDisk());
        // Messages on the topic go to the connection consumer's handler when one was given, else
        // to a SubscriberMessageHandler for this subscriber.
        zMessageHandler.bind(SubjectUtil.getSubjectTopic(subject),
            handler != null ? handler : new SubscriberMessageHandler(this, null));
    }

    boolean isNoLocal()
    {
        return noLocal;
    }

    public javax.jms.Topic getTopic() throws JMSException
    {
        if (isClosing())
            throw new javax.jms.IllegalStateException("The subscriber is closed");
        return topic;
    }

    public boolean getNoLocal() throws JMSException
    {
        if (isClosing())
            throw new javax.jms.IllegalStateException("The subscriber is closed");
        return noLocal;
    }

    void acknowledge(Envelope envelope) throws JMSException
    {
        // Acknowledgements are batched only when the session both batches and is transacted.
        // Otherwise each one goes at once on the session's active zclient session.
        if (session.isAckBatchingEnabled() && session.getTransactedFlag())
            batchAcknowledge(envelope);
        else
            acknowledge(envelope, session.getActiveZSession());
    }

    /**
     * Ends this subscriber's link; the broker keeps the subscription and what it did not
     * acknowledge. Session.unsubscribe ends the subscription itself.
     */
    void releaseSubscription() throws JMSException
    {
        // While waitsForAcknowledgements is true, the link is left in place and nothing is
        // drained.
        if (waitsForAcknowledgements())
            return;
        session.acknowledgeAndQueue(null);
        Message[] remains;
        // Draining under the queue's lock keeps receivers from taking a message mid-drain.
        // notifyAll wakes any thread waiting on the queue.
        synchronized (getReceivedMessagesQueue())
        {
            remains = getReceivedMessagesQueue().removeAllMessages();
            getReceivedMessagesQueue().notifyAll();
        }
        try
        {
            for (int i = 0; i < remains.length; i++)
                remains[i].getEnvelope().handlerDone(zMessageHandler.isGuaranteed(), false);
            // Unregistered from the session and the connection before disconnecting, so a later
            // Connection.close does not reach this subscriber again.
            session.removeDurableSubscriber(appId);
            jconnection.removeZConnection(zConnection);
            jconnection.removeTopicSubscriber(this);
            zMessageHandler.unbind(subject, null);
            // Disconnects only a link that is still connected; a lost one goes straight to
            // cleanUp.
            if (zConnection.isConnected())
                zConnection.disconnect(false);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        finally
        {
            // In finally, so the link's resources are released even when unbinding or
            // disconnecting fails.
            zConnection.cleanUp();
        }
    }
}
