/*
 * Makes connection consumers for Connection, which loads the implementing class by name and starts
 * the returned consumer's subscriber when the connection is already started.
 */
package progress.message.jimpl;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**
 * Makes connection consumers.
 */
public interface ICCFactory
{
    public ConnectionConsumer createConnectionConsumer(Connection c, Destination destination, String messageSelector,
        ServerSessionPool pool, int maxMessages) throws JMSException;

    public ConnectionConsumer createDurableConnectionConsumer(Connection c, Topic topic, String subscriptionName,
        String messageSelector, ServerSessionPool pool, int maxMessages) throws JMSException;
}
