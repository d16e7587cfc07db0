/*
 * Queue-only session whose receiver and sender factories delegate to Session's generic
 * createConsumer and createProducer and cast the results. Session itself refuses topic operations
 * on QueueSession instances.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A session for queues only.
 */
public class QueueSession extends Session implements javax.jms.QueueSession
{
    public QueueSession(Connection connection, boolean transacted, int acknowledgeMode) throws JMSException
    {
        super(connection, transacted, acknowledgeMode);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException
    {
        // The cast holds because createConsumer builds a QueueReceiver for any Queue.
        return (javax.jms.QueueReceiver) createConsumer(queue);
    }

    public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, String selector) throws JMSException
    {
        return (javax.jms.QueueReceiver) createConsumer(queue, selector);
    }

    public javax.jms.QueueSender createSender(javax.jms.Queue queue) throws JMSException
    {
        // createProducer returns a QueueSender for a Queue.
        return (javax.jms.QueueSender) createProducer(queue);
    }
}
