/*
 * Adds topic connections to ConnectionFactory: each createTopicConnection builds a
 * progress.message.jimpl.TopicConnection from the inherited broker URL, client id and property
 * table, read through the getters at call time. The no-argument form passes a null user and
 * password.
 */
package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Makes topic connections; see ConnectionFactory.
 */
public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory
{
    public TopicConnectionFactory()
    {
    }

    public TopicConnectionFactory(String brokerURL)
    {
        super(brokerURL);
    }

    public TopicConnectionFactory(String brokerURL, String clientID)
    {
        super(brokerURL, clientID);
    }

    public javax.jms.TopicConnection createTopicConnection() throws JMSException
    {
        return createTopicConnection(null, null);
    }

    public javax.jms.TopicConnection createTopicConnection(String user, String password) throws JMSException
    {
        return new progress.message.jimpl.TopicConnection(user, password, getBrokerURL(), null, null, getClientID(),
            getProperties());
    }
}
