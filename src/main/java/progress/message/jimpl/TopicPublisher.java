/*
 * Maps the topic-named JMS publish calls one-to-one onto the inherited send methods, passing every
 * argument through unchanged. The destination is the topic given to the constructor, and getTopic
 * casts it back to a Topic.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Publishes messages to a topic.
 */
public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher
{
    public TopicPublisher(Session session, javax.jms.Topic topic) throws JMSException
    {
        super(session, topic);
    }

    public javax.jms.Topic getTopic() throws JMSException
    {
        // The constructor accepts only a javax.jms.Topic, so the stored destination casts back to
        // one.
        return (javax.jms.Topic) getDestination();
    }

    public void publish(javax.jms.Message message) throws JMSException
    {
        send(message);
    }

    public void publish(javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        send(message, deliveryMode, priority, timeToLive);
    }

    /**
     * The overloads that take a topic pass it on to send with the message, instead of using the
     * stored topic.
     */
    public void publish(javax.jms.Topic topic, javax.jms.Message message) throws JMSException
    {
        send(topic, message);
    }

    public void publish(javax.jms.Topic topic, javax.jms.Message message, int deliveryMode, int priority,
        long timeToLive) throws JMSException
    {
        send(topic, message, deliveryMode, priority, timeToLive);
    }
}
