package progress.message.jimpl.aspi;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import progress.message.jimpl.Connection;
import progress.message.jimpl.ICCFactory;

/** Factory class to provide the appropriate ConnectionConsumers for different
 *  Java/JMS platforms.
 */
public final class CCFactory implements ICCFactory
{
    /** Returns a javax.jms.ConnectionConsumer for consuming non-durable messages.
     * @param c Non-null Connection
     * @param destination Destination
     * @param messageSelector null-ok
     * @param pool Non-null ServerSessionPool.
     * @param maxMessages
     * @exception JMSException Thrown if the ConnectionConsumer cannot be created.
     */    
    public ConnectionConsumer createConnectionConsumer(
                                                Connection c,
                                                Destination destination,
                                                String messageSelector,
                                                ServerSessionPool pool,
                                                int maxMessages)
                                                throws JMSException
    {
        // This check runs before construction, so if it throws, no consumer is built and no
        // default session is created on the connection.
        c.checkPersistence("createConnectionConsumer");
        // The constructor rejects a maxMessages below 1 and a null pool. The selector may be null.
        return new ConnectionConsumerImpl(c, destination, messageSelector, pool, maxMessages);
    }

    /** Returns a javax.jms.ConnectionConsumer for consuming durable messages.
     * @param c Non-null Connection
     * @param topic Topic
     * @param subscriptionName
     * @param messageSelector 
     * @param pool Non-null ServerSessionPool.
     * @param maxMessages
     * @exception JMSException Generic JMSException.
     */    
    public ConnectionConsumer createDurableConnectionConsumer(
                                                Connection c,
                                                Topic topic,
                                                String subscriptionName,
                                                String messageSelector,
                                                ServerSessionPool pool,
                                                int maxMessages)
                                                    throws JMSException
    {
        // This check runs before construction, so if it throws, no durable subscriber is created.
        c.checkPersistence("createDurableConnectionConsumer");
        // A consumer built here always has DURABLE_CONSUMER as its type, so it never issues queue
        // get requests.
        return new ConnectionConsumerImpl(c, topic, subscriptionName, messageSelector, pool, maxMessages);
    }
}
