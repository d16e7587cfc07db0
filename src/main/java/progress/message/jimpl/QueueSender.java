/*
 * Queue-typed front for MessageProducer. Every method delegates, so the producer's destination
 * rules and checks apply unchanged.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Sends messages to a queue.
 */
public class QueueSender extends MessageProducer implements javax.jms.QueueSender
{
    public QueueSender(Session session, javax.jms.Queue queue)
    {
        super(session, queue);
    }

    public javax.jms.Queue getQueue() throws JMSException
    {
        // The cast holds because the constructor takes only a Queue.
        return (javax.jms.Queue) getDestination();
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException
    {
        // Casting to Destination selects the inherited overload, which throws if this sender has
        // its own queue.
        send((javax.jms.Destination) queue, message);
    }

    public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode, int priority,
        long timeToLive) throws JMSException
    {
        send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
    }
}
