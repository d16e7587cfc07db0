package progress.message.jimpl;

import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.Subscription;

/**
 * A client uses a {@code TopicSubscriber} object to receive messages that
 * have been sent to a <I>topic</I>. A {@code TopicSubscriber} object
 * is created by calling the {@code createSubscriber} method on a
 * {@code TopicSession}.
 * <p>
 * 
 * There are two ways a {@code TopicSubscriber} can receive messages: <I>
 * synchronously</I> by calling the {@code receive} method, or <I>
 * asynchronously</I> by registering a {@code MessageListener} with a
 * {@code setMessageListener} method.
 */
public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber {
    /**
     * The class is loaded by name only when a nondurable subscription has a non-empty selector.
     */
    private static final String SELECTOR_FACTORY_CLASS = "progress.message.jimpl.parser.SelectorFactory";

    // Subscriber specific instances
    // -----------------------------
    boolean noLocal = false; // per JMS a false here means that we
                             // should deliver our own published messages.
    javax.jms.Topic subscribedTopic = null;

    private IMessageHandler messageHandler;

    private Subscription subscription = null;

    private boolean durable = false;

    private int flowToDisk = 0;

    /**
     * There is no selector and noLocal is false, so messages this connection publishes are still
     * delivered.
     */
    public TopicSubscriber(Session session, javax.jms.Topic topic) throws JMSException {
        this(session, topic, null, false);
    }

    /**
     * This builds a session-bound subscriber. The topic, selector and topic node are checked
     * before anything is allocated. It then opens a child zclient connection, subscribes, binds
     * the handler and registers with the session. Any failure in the try block removes and cleans
     * up the child connection before the JMS exception is thrown.
     */
    public TopicSubscriber(Session session, javax.jms.Topic topic, String messageSelector, boolean noLocal) throws JMSException {
        super(session);
        if (topic == null) {
            throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
        }
        DestinationUtil.checkSelector(messageSelector);
        jconnection = this.session.jconnection;
        String topicNode = DestinationUtil.getTopicNodeName(topic);
        String routingNode = jconnection.getRoutingNodeName();
        // A null or empty node name, or one equal to the routing node, counts as local; any other
        // node is rejected.
        if (topicNode != null && !topicNode.equals(routingNode) && !topicNode.equals("")) {
            throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
        }
        try {
            subscribedTopic = topic;
            selector = messageSelector;
            // Durability comes from the connection default, not from any argument.
            durable = jconnection.isDurableByDefault();
            flowToDisk = this.session.getFlowToDisk();
            this.noLocal = noLocal;
            messageHandler = new SubscriberMessageHandler(this, null);
            // The selector is parsed on the client only for nondurable subscriptions. A null or
            // empty selector leaves messageSelector null.
            if (!durable && (selector != null) && (selector.length() > 0)) {
                ISelectorFactory selectorFactory = null;
                try {
                    // Any load or instantiation failure becomes a JMSException naming the class.
                    // The JMSException handler below catches it, while zConnection is still unset.
                    selectorFactory = (ISelectorFactory) Class.forName(SELECTOR_FACTORY_CLASS).newInstance();
                } catch (Exception e) {
                    throw JMSExceptionUtil.createJMSException(
                            prAccessor.getString("LOAD_CLASS_FAILED") + SELECTOR_FACTORY_CLASS, e);

                }
                if (selectorFactory != null) {
                    this.messageSelector = selectorFactory.createMessageSelector(selector);
                }
            }
            // Start the ackProcessor thread if either of the following two
            // conditions hold
            // 1. noLocal is true
            // 2. (message) Selectors are used with nondurable Topic subscriptions
            //
            if (noLocal || (!durable && this.messageSelector != null)) {
                // The ack processor is started at most once per session; it is skipped when a
                // delivery helper already exists.
                if (session.getDeliveryHelper() == null) {
                    session.startAckProcessor();
                }
            }
            // Each subscriber gets its own child connection with a guaranteed handler, joined to
            // the parent under the session's client id.
            zMessageHandler = new MessageHandler(null, true, true);
            zMessageHandler.setGuaranteed(true);
            zConnection = new progress.message.zclient.Connection("$NONDURABLE$", null, zMessageHandler);
            jconnection.addZConnection(zConnection);
            long clientId = this.session.zConnection.getClientId();
            zConnection.setAckMode(this.session.getZAckMode());
            zConnection.connect(jconnection.mainZConnection, clientId);
            String subject = DestinationUtil.getTopicSubject(subscribedTopic);
            // The consumer is added to the session only after subscribe and bind both succeed, so
            // a failure here leaves the session's consumer set unchanged.
            subscription = zMessageHandler.getSession().subscribe(subject, selector, durable, flowToDisk);
            zMessageHandler.bind(SubjectUtil.getSubjectTopic(subject), messageHandler);
            session.addConsumer(this);
            // When the connection is not started, delivery is not begun here.
            if (jconnection.isStarted()) {
                super.startDelivery();
            }
        }
        catch (InvalidSelectorException e) {
            // This must precede the JMSException handler, whose subclass it is; the exception is
            // rethrown unchanged.
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw e;
        }
        catch (EInvalidSelectorException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // The client-library selector error is converted to the JMS type, keeping its message.
            throw new InvalidSelectorException(e.getMessage());
        }
        catch (ESecurityPolicyViolation auth) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSSecurityException(auth);
        }
        catch (EParameterIsNull e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EInvalidSubjectSyntax e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ENetworkFailure e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EUnusableConnection e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EGeneralException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (JMSException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw e;
        }
    }

    /**
     * Creates a subscriber that delivers its messages to the given handler.
     * 
     * @param jconn
     *            the logical connection containing the new subscription
     * @param sess
     *            the session of the subscriber
     * @param topic
     *            the Topic of the subscription
     * @param messageSelector
     *            A String containing the message selector for the subscription
     * @param handler
     *            the message handler for the new subscription
     * 
     * @exception JMSException
     *                thrown if the session fails to create a subscription due to
     *                some internal error
     */
    public TopicSubscriber(Connection jconn, Session sess, javax.jms.Topic topic, String messageSelector, IMessageHandler handler)
            throws JMSException {
        // This builds a listener-mode subscriber that delivers to the supplied handler. It differs
        // from the session-bound form: the client id and flow-to-disk value come from the
        // connection, and it registers with the connection through addTopicSubscriber instead of
        // session.addConsumer. A null topic skips the remote-node check.
        super(sess);
        jconnection = jconn;
        DestinationUtil.checkSelector(messageSelector);
        if (topic != null) {
            String topicNode = DestinationUtil.getTopicNodeName(topic);
            String routingNode = jconnection.getRoutingNodeName();
            if (topicNode != null && !topicNode.equals(routingNode) && !topicNode.equals("")) {
                throw new InvalidDestinationException(prAccessor.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
            }
        }

        selector = messageSelector;
        durable = jconnection.isDurableByDefault();
        flowToDisk = jconnection.getFlowToDisk();
        subscribedTopic = topic;
        messageHandler = handler;
        // This must be set before the MessageHandler is built, because its third argument is
        // !listenerMode.
        listenerMode = true;
        try {
            if (!durable && (selector != null) && (selector.length() > 0)) {
                ISelectorFactory selectorFactory = null;
                try {
                    selectorFactory = (ISelectorFactory) Class.forName(SELECTOR_FACTORY_CLASS).newInstance();
                } catch (Exception e) {
                    throw JMSExceptionUtil.createJMSException(
                            prAccessor.getString("LOAD_CLASS_FAILED") + SELECTOR_FACTORY_CLASS, e);

                }
                if (selectorFactory != null) {
                    this.messageSelector = selectorFactory.createMessageSelector(selector);
                }
            }
            zMessageHandler = new MessageHandler(null, true, !listenerMode);
            zMessageHandler.setName("TopicSubscriber msg handler");
            zMessageHandler.setGuaranteed(true);
            zConnection = new progress.message.zclient.Connection("$CC$$TS$", null, zMessageHandler);
            jconnection.addZConnection(zConnection);
            long clientId = jconnection.mainZConnection.getClientId();
            zConnection.setAckMode(session.getZAckMode());
            zConnection.connect(jconnection.mainZConnection, clientId);
            String subject = DestinationUtil.getTopicSubject(subscribedTopic);
            subscription = zMessageHandler.getSession().subscribe(subject, selector, durable, flowToDisk);
            zMessageHandler.bind(SubjectUtil.getSubjectTopic(subject), messageHandler);
            jconnection.addTopicSubscriber(this);
            if (jconnection.isStarted()) {
                super.startDelivery();
            }
        }
        catch (ESecurityPolicyViolation auth) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            // The security error text has the topic name appended.
            throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("NOT_AUTH_RECV")
                    + subscribedTopic.getTopicName(), auth);
        }
        catch (EParameterIsNull e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EInvalidSubjectSyntax e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ENetworkFailure e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EUnusableConnection e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (InvalidSelectorException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw e;
        }
        catch (EInvalidSelectorException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw new InvalidSelectorException(e.getMessage());
        }
        catch (EGeneralException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (JMSException e) {
            jconnection.removeZConnection(zConnection);
            if (zConnection != null) {
                zConnection.cleanUp();
            }
            throw e;
        }
    }

    /**
     * If the owning session, or in listener mode any session of the connection, refuses delivery,
     * the subscription is closed and marked released. Otherwise released is cleared and the
     * subscription is torn down in this order: pending acks, queued messages, connection
     * registration, cancel, unbind, disconnect.
     */
    void releaseSubscription() throws JMSException {
        boolean canDeliver = false;

        // --------------------------------
        if (listenerMode == false) {
            canDeliver = session.canDeliverTo(this);
            if (!canDeliver) {
                closeSubscription();
                released = true;
                return;
            }
        }
        // listener mode: every session of the connection must agree,
        // unless the connection is closing
        else if (!jconnection.isClosing()) {
            // The loop stops at the first session that refuses; when the connection is closing, no
            // session is asked.
            Enumeration sessions = jconnection.getSessions();
            while (sessions.hasMoreElements()) {
                Session s = (Session) sessions.nextElement();
                canDeliver = s.canDeliverTo(this);
                if (!canDeliver) {
                    closeSubscription();
                    released = true;
                    return;
                }
            }
        }

        released = false;

        try {
            // A linked ENotConnected is tolerated, so teardown continues even though messages
            // could not be marked done. Any other failure aborts before the subscription is
            // touched.
            session.acknowledgeAndQueue(null);
        }
        catch (JMSException e) {
            Exception linked = e.getLinkedException();
            if (linked == null || !(linked instanceof ENotConnected)) {
                throw e;
            }
            // else, we could not mark the messages done
        }
        try {
            if (listenerMode == false) {
                Message[] remains; // = null;

                // hand back all messages still waiting in the received queue
                synchronized (getReceivedMessagesQueue()) {
                    // The queue is drained under its own lock, and notifyAll wakes receivers
                    // waiting on it so they see it empty.
                    remains = getReceivedMessagesQueue().removeAllMessages();
                    getReceivedMessagesQueue().notifyAll();
                }

                for (int i = 0; i < remains.length; i++) {
                    // Every drained message is handed back through its envelope with the handler's
                    // guaranteed flag and false.
                    remains[i].getEnvelope().handlerDone(zMessageHandler.isGuaranteed(), false);
                }

                session.removeConsumer(this);
                jconnection.removeZConnection(zConnection);

            }
            else { // listener mode
                jconnection.removeZConnection(zConnection);
                jconnection.removeTopicSubscriber(this);
            }
            try {
                // ENotConnected is ignored here, so unbind and disconnect still run when the link
                // is already gone.
                subscription.cancel();
            }
            catch (ENotConnected e) {
            }
            zMessageHandler.unbind(DestinationUtil.getTopicSubject(subscribedTopic), messageHandler);
            if (zConnection != null) {
                try {
                    zConnection.disconnect(false);
                }
                catch (ENotConnected e) {
                }
            }
        }
        catch (EParameterIsNull epin) {
            throw JMSExceptionUtil.createJMSException(epin);
        }
        catch (ENetworkFailure nwf) {
            throw JMSExceptionUtil.createJMSException(nwf);
        }
        catch (ESecurityPolicyViolation pol) {
            throw JMSExceptionUtil.createJMSSecurityException(pol);
        }
        catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Close this subscription.
     * 
     * @exception JMSException
     *                thrown if the message consumer fails to close due to some
     *                internal error
     */
    public void close() throws JMSException {
        super.close();
    }

    /**
     * Get the {@code Topic} associated with this subscriber.
     * 
     * @return the topic for this subscriber
     * 
     * @exception JMSException
     *                if the session is closed
     */
    public javax.jms.Topic getTopic() throws JMSException {
        if (!isClosing() && !session.isClosing()) {
            return subscribedTopic;
        }
        else {
            throw session.createClosedException();
        }
    }

    /**
     * Get the {@code NoLocal} attribute associated with this subscriber.
     * 
     * @return true if messages sent to this subscriber from its own connection
     *         will be dropped, false otherwise.
     * 
     * @exception JMSException
     *                if the session is closed
     */
    public boolean getNoLocal() throws JMSException {
        if (!isClosing() && !session.isClosing()) {
            return noLocal;
        }
        else {
            throw session.createClosedException();
        }
    }

    /*
     * Acknowledge the receipt of a message; batched when the session is transacted and ack batching is enabled.
     * 
     * @exception JMSException thrown when the session fails to notify the protocol agent about the disposition of the
     * message
     */
    void acknowledge(Envelope env) throws JMSException {
        // Acks are batched only when batching is enabled and the session is transacted; otherwise
        // each is sent at once on the active zsession.
        if (session.isAckBatchingEnabled() && session.getTransactedFlag()) {
            batchAcknowledge(env);
        }
        else {
            acknowledge(env, session.getActiveZSession());
        }
    }

    /*
     * Add the acknowledgement of a message to the current batch.
     * 
     * @exception JMSException thrown when the session fails to notify the protocol agent about the disposition of the
     * message
     */
    void batchAcknowledge(Envelope env) throws JMSException {
        try {
            // The batch entry uses this subscriber's child client id; nothing goes out until
            // flushAcks.
            session.getActiveZSession().batchAck(env, zConnection.getClientId());
        }
        catch (ENetworkFailure e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /*
     * Send the batched acknowledgements.
     * 
     * @exception JMSException thrown when the session fails to notify the protocol agent about the disposition of the
     * message
     */
    void flushAcks(boolean asynchFlag) throws JMSException {
        try {
            session.getActiveZSession().sendBatchedAcks(asynchFlag);
        }
        catch (ENetworkFailure e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
        catch (ESecurityPolicyViolation e) {
            throw JMSExceptionUtil.createJMSSecurityException(e);
        }
        catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Receive the next message produced for this consumer.
     * 
     * @return javax.jms.Message the next message produced for this consumer
     * 
     * @exception JMSException
     *                if the JMS provider fails to get the next message due to
     *                some internal error
     */
    public javax.jms.Message receive() throws JMSException {
        // A closing subscriber or session throws the closed exception instead of reaching the
        // inherited receive.
        if (!isClosing() && !session.isClosing()) {

            return super.receive();

        }
        else {
            throw session.createClosedException();
        }
    }

    /**
     * Receive the next message produced for this MessageConsumer, within the
     * specified timeout interval.
     * 
     * @param timeout
     *            in milliseconds
     * @return javax.jms.Message the next message produced for this consumer
     * 
     * @exception JMSException
     *                if the JMS provider fails to get the next message due to
     *                some internal error
     */
    public javax.jms.Message receive(long timeout) throws JMSException {
        if (!isClosing() && !session.isClosing()) {
            return super.receive(timeout);
        }
        else {
            throw session.createClosedException();
        }
    }

    /**
     * Receives the next message if one is immediately available.
     * 
     * @return javax.jms.Message the next message or null if none
     * 
     * @exception JMSException
     *                if the JMS provider fails to get the next message due to
     *                some internal error
     */
    public javax.jms.Message receiveNoWait() throws JMSException {
        if (!isClosing() && !session.isClosing()) {
            return super.receiveNoWait();
        }
        else {
            throw session.createClosedException();
        }
    }

    /**
     * -1 marks prefetch as not applicable to topic subscribers; both setters reject any value.
     */
    public int getPrefetchCount() {
        return -1;
    }

    public int getPrefetchThreshold() {
        return -1;
    }

    public void setPrefetchCount(int count) throws JMSException {
        throw new javax.jms.IllegalStateException("Prefetch Settings are PTP domain specific settings");
    }

    public void setPrefetchThreshold(int threshold) throws JMSException {
        throw new javax.jms.IllegalStateException("Prefetch Settings are PTP domain specific settings");
    }

}
