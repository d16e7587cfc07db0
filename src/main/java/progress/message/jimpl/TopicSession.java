package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A {@code TopicSession} object provides methods for creating
 * {@code TopicPublisher}s, {@code TopicSubscriber}s, and
 * {@code TemporaryTopic}s.
 * 
 * @see progress.message.jclient.TopicConnection
 * @see progress.message.jclient.TopicPublisher
 * @see progress.message.jimpl.TopicSubscriber
 */
public class TopicSession extends Session implements progress.message.jclient.TopicSession {
    /**
     * The ack mode is passed through unchanged; the transacted flag is also forwarded.
     */
    public TopicSession(Connection jconn, boolean transacted, int acknowledgeMode) throws JMSException {
        super(jconn, transacted, acknowledgeMode);
    }

    /**
     * Create a {@code TopicSubscriber}.
     * 
     * @param topic
     *            the topic to subscribe to
     * 
     * @exception JMSException
     *                if the session fails to create a subscriber due to some
     *                internal error
     */
    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException {
        // The persistence check runs before the consumer is built, so a failing check creates no
        // subscriber. The cast expects createConsumer to return a TopicSubscriber for a topic.
        jconnection.checkPersistence("createSubscriber");
        return (javax.jms.TopicSubscriber) createConsumer(topic);
    }

    /**
     * Create a {@code TopicSubscriber}.
     * 
     * @param topic
     *            the topic to subscribe to
     * 
     * @param messageSelector
     *            only messages with properties matching the message selector
     *            expression are delivered; a value of null or an empty string
     *            indicates that there is no message selector
     * 
     * @param noLocal
     *            inhibits the delivery of messages published by its own
     *            connection
     * 
     * @exception JMSException
     *                if the session fails to create a subscriber due to some
     *                internal error
     */
    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic, String messageSelector, boolean noLocal)
            throws JMSException {
        jconnection.checkPersistence("createSubscriber");
        return (javax.jms.TopicSubscriber) createConsumer(topic, messageSelector, noLocal);
    }

    /**
     * Create a publisher for the specified topic.
     * 
     * @param topic
     *            the topic to publish messages for
     * 
     * @exception JMSException
     *                if the process of creating a publisher fails due to some
     *                internal error
     */
    public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException {
        TopicPublisher pub = null;
        // This check comes before construction so a closing session never gets a new publisher.
        if (isClosing()) {
            throw createClosedException();
        }
        pub = new TopicPublisher(this, topic);
        // This can only raise the mode to PERSISTENT; otherwise the publisher keeps the mode set
        // by its constructor.
        if (isDefaultToPersistentDelivery()) {
            pub.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
        }
        return pub;
    }
}
