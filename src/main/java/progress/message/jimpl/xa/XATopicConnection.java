package progress.message.jimpl.xa;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;
import progress.message.jimpl.TopicConnection;

public class XATopicConnection extends TopicConnection implements progress.message.jclient.xa.XATopicConnection {

    /**
     * The no-argument factory methods always ask for a transacted session with AUTO_ACKNOWLEDGE;
     * XASession.getTransacted reports true either way.
     */
    private static final boolean DEFAULT_TRANSACTED = true;

    private static final int DEFAULT_ACKNOWLEDGE_MODE = javax.jms.Session.AUTO_ACKNOWLEDGE;

    public XATopicConnection(String userName, String password, String url, String urlData,
        ConnectionFactory factory, Hashtable properties) throws JMSException {
        // Takes the client ID from the factory; the fifth argument is always null.
        super(userName, password, url, urlData, null, factory.getClientID(), properties);
    }

    /**
     * Create an XATopicSession with DEFAULT_TRANSACTED and
     * DEFAULT_ACKNOWLEDGE_MODE.
     * 
     * @exception JMSException if JMS fails because of an internal error
     * 
     * @return the newly created XATopicSession
     */
    public javax.jms.XATopicSession createXATopicSession() throws JMSException {
        return createXATopicSession(DEFAULT_TRANSACTED, DEFAULT_ACKNOWLEDGE_MODE);
    }

    /**
     * Gets the topic connection for this XA connection.
     * 
     * @return the TopicConnection.
     */
    public javax.jms.TopicConnection getTopicConnection() throws JMSException {
        // The XA connection doubles as the plain topic connection; no separate object is created.
        return this;
    }

    /**
     * Gets the connection for this XA connection.
     * 
     * @return the Connection.
     */
    public Connection getConnection() throws JMSException {
        return this;
    }

    /**
     * Create an XASession with DEFAULT_TRANSACTED and DEFAULT_ACKNOWLEDGE_MODE.
     * 
     * @exception JMSException if JMS fails because of an internal error
     * 
     * @return the newly created XASession
     */
    public javax.jms.XASession createXASession() throws JMSException {
        return createXASession(DEFAULT_TRANSACTED, DEFAULT_ACKNOWLEDGE_MODE);
    }

    public javax.jms.XASession createXASession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Returns a plain XASession, whose getSession yields a generic Session, not a
        // TopicSession.
        return new XASession(this, transacted, acknowledgeMode);
    }

    public javax.jms.XATopicSession createXATopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        return new XATopicSession(this, transacted, acknowledgeMode);
    }

}
