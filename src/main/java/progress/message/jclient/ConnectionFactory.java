/*
 * Holds a broker URL, a client id and a property table, and hands all three to a new
 * progress.message.jimpl.Connection on each createConnection call. A URL or client id set later
 * applies only to connections made afterwards.
 */
package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * Makes connections to the broker at a URL (tcp://host:port, ssl://, http://, https://), with a
 * client id and connection properties ("EnableLocalStore" as a Boolean).
 */
public class ConnectionFactory implements javax.jms.ConnectionFactory
{
    private String brokerURL;
    private String clientID;
    /**
     * This one table object goes to every connection the factory makes and is returned by
     * getProperties; as a Hashtable it rejects a null name or value with NullPointerException.
     */
    private Hashtable properties = new Hashtable();

    public ConnectionFactory()
    {
        this(null, null);
    }

    public ConnectionFactory(String brokerURL)
    {
        this(brokerURL, null);
    }

    public ConnectionFactory(String brokerURL, String clientID)
    {
        this.brokerURL = brokerURL;
        this.clientID = clientID;
    }

    public String getBrokerURL()
    {
        return brokerURL;
    }

    public void setBrokerURL(String brokerURL)
    {
        this.brokerURL = brokerURL;
    }

    public String getClientID()
    {
        return clientID;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    public Hashtable getProperties()
    {
        return properties;
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public javax.jms.Connection createConnection() throws JMSException
    {
        // No user or password is given, so both go on as null.
        return createConnection(null, null);
    }

    public javax.jms.Connection createConnection(String user, String password) throws JMSException
    {
        return new progress.message.jimpl.Connection(user, password, brokerURL, null, null, clientID, properties);
    }
}
