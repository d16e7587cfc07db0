/*
 * Makes XA topic connections: the generic createXAConnection forms route to
 * createXATopicConnection, and the no-argument forms pass a null user and password, so every path
 * ends at one constructor call. Unlike its parent it has no no-argument constructor, so a broker
 * URL must be given, possibly null.
 */
package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.jclient.TopicConnectionFactory;

/**
 * Makes XA topic connections; see progress.message.jclient.ConnectionFactory.
 */
public class XATopicConnectionFactory extends TopicConnectionFactory implements javax.jms.XATopicConnectionFactory
{
    public XATopicConnectionFactory(String brokerURL)
    {
        super(brokerURL);
    }

    public XATopicConnectionFactory(String brokerURL, String clientID)
    {
        super(brokerURL, clientID);
    }

    public javax.jms.XAConnection createXAConnection() throws JMSException
    {
        return createXATopicConnection();
    }

    public javax.jms.XAConnection createXAConnection(String user, String password) throws JMSException
    {
        return createXATopicConnection(user, password);
    }

    public javax.jms.XATopicConnection createXATopicConnection() throws JMSException
    {
        return createXATopicConnection(null, null);
    }

    public javax.jms.XATopicConnection createXATopicConnection(String user, String password) throws JMSException
    {
        // Passes the factory itself rather than getClientID(), along with the URL and the shared
        // property table.
        return new progress.message.jimpl.xa.XATopicConnection(user, password, getBrokerURL(), null, this,
            getProperties());
    }
}
