package progress.message.jimpl;

import java.applet.Applet;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.ConnectionListener;
import progress.message.zclient.ConnectionManager;
import progress.message.zclient.MessageHandler;

/**
 * A JMS connection: one link to the broker (mainZConnection), under which every session and
 * subscriber opens a link of its own with the same client id.
 */
public class Connection implements progress.message.jclient.Connection
{
    private static final String CC_FACTORY_CLASS = "progress.message.jimpl.aspi.CCFactory";

    /** the parent of every other link of this connection */
    progress.message.zclient.Connection mainZConnection;
    /** connects the main link, and the links under it, again after the broker link is lost */
    ConnectionManager manager;

    private String clientID;
    private boolean clientIDFixed = false;
    private final ZConnectionFactory zConnectionFactory;
    private final Vector sessions = new Vector();
    private final Vector zConnections = new Vector();
    private final Vector topicSubscribers = new Vector();
    private volatile boolean started = false;
    private volatile boolean closing = false;
    private ExceptionListener exceptionListener = null;
    /** the exception listener heard of the loss the manager gave up on */
    private boolean lossReported = false;
    private javax.jms.Session defaultJSession = null;

    /**
     * Connects to the broker at url (tcp://host:port, ssl://, http://, https://), or at the first
     * of several comma-separated URLs that answers, on the first connect and on each reconnect.
     *
     * @param urlData further broker URLs are not offered; kept for the callers that pass it
     * @param clientID the JMS client id; the broker refuses one that another connection holds
     * @param properties connection properties: "EnableLocalStore" (Boolean)
     */
    public Connection(String user, String password, String url, String urlData, Applet applet, String clientID,
        Hashtable properties) throws JMSException
    {
        this.clientID = clientID;
        clientIDFixed = clientID != null;
        zConnectionFactory = new ZConnectionFactory(this, properties, url);
        try
        {
            final String name = user;
            Principal principal = user == null ? null : new Principal()
            {
                public String getName()
                {
                    return name;
                }
            };
            mainZConnection = zConnectionFactory.createZConnection(clientID == null ? "$CONNECTION$" : clientID,
                principal, new MessageHandler(null, true, false), false);
            manager = new ConnectionManager(mainZConnection);
            manager.setConnectionListener(new ConnectionListener()
            {
                public void connected(progress.message.zclient.Connection c)
                {
                    lossReported = false;
                }

                /**
                 * The manager gave up reconnecting (errorType -1), each pass after its timeout; a
                 * disconnect from this side has errorType 0.
                 */
                public void disconnected(progress.message.zclient.Connection c, String reason, int errorType)
                {
                    if (errorType == -1 && !lossReported)
                    {
                        lossReported = true;
                        notifyExceptionListener(JMSExceptionUtil.createJMSException(reason, new ENetworkFailure(
                            errorType, reason)));
                    }
                }
            }, mainZConnection);
            String[] urls = (url == null ? "tcp://localhost" : url).split(",");
            for (int i = 0; i < urls.length; i++)
                urls[i] = urls[i].trim();
            // The first connect reports why no broker could be reached; reconnects go on trying.
            mainZConnection.setDisableConnectException(false);
            manager.requestConnect(urls, false, false, null, null);
            mainZConnection.setDisableConnectException(true);
        }
        catch (EUserAlreadyConnected e)
        {
            throw JMSExceptionUtil.link(new InvalidClientIDException(e.getMessage()), e);
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public String getClientID() throws JMSException
    {
        closeInvokerCheck();
        return clientID;
    }

    /**
     * Only before the connection is used, and only once.
     */
    public void setClientID(String id) throws JMSException
    {
        closeInvokerCheck();
        if (clientIDFixed)
            throw new IllegalStateException("The client id is set");
        clientID = id;
        clientIDFixed = true;
    }

    public ConnectionMetaData getMetaData() throws JMSException
    {
        closeInvokerCheck();
        clientIDFixed = true;
        return new ConnectionMetaDataImpl();
    }

    public ExceptionListener getExceptionListener() throws JMSException
    {
        closeInvokerCheck();
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        closeInvokerCheck();
        clientIDFixed = true;
        exceptionListener = listener;
    }

    void notifyExceptionListener(JMSException e)
    {
        ExceptionListener listener = exceptionListener;
        if (listener != null && !closing)
            listener.onException(e);
    }

    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        closeInvokerCheck();
        clientIDFixed = true;
        return new Session(this, transacted, acknowledgeMode);
    }

    public void start() throws JMSException
    {
        closeInvokerCheck();
        clientIDFixed = true;
        started = true;
        JMSException first = eachSessionAndSubscriber(START);
        if (first != null)
            throw first;
    }

    public void stop() throws JMSException
    {
        closeInvokerCheck();
        started = false;
        JMSException first = eachSessionAndSubscriber(STOP);
        if (first != null)
            throw first;
    }

    private static final int START = 0;
    private static final int STOP = 1;
    private static final int CLOSE = 2;

    /**
     * Starts, stops or closes every session, then every subscriber of a connection consumer, going
     * on past a failure; returns the first failure, or null.
     */
    private JMSException eachSessionAndSubscriber(int action)
    {
        JMSException first = null;
        for (Enumeration e = getSessions(); e.hasMoreElements();)
        {
            Session session = (Session) e.nextElement();
            try
            {
                if (action == START)
                    session.start();
                else if (action == STOP)
                    session.stop();
                else
                    session.close();
            }
            catch (JMSException ex)
            {
                if (first == null)
                    first = ex;
            }
        }
        for (Enumeration e = ((Vector) topicSubscribers.clone()).elements(); e.hasMoreElements();)
        {
            MessageConsumer subscriber = (MessageConsumer) e.nextElement();
            try
            {
                if (action == START)
                    subscriber.startConsumer();
                else if (action == STOP)
                    subscriber.stopConsumer();
                else
                    subscriber.close();
            }
            catch (JMSException ex)
            {
                if (first == null)
                    first = ex;
            }
        }
        return first;
    }

    /**
     * Closes every session and subscriber, each stopping its delivery first, then the link to the
     * broker.
     */
    public void close() throws JMSException
    {
        if (closing)
            return;
        started = false;
        closing = true;
        JMSException first = eachSessionAndSubscriber(CLOSE);
        try
        {
            manager.requestDisconnect(true);
        }
        catch (EGeneralException e)
        {
            if (first == null)
                first = JMSExceptionUtil.createJMSException(e);
        }
        finally
        {
            mainZConnection.cleanUp();
        }
        if (first != null)
            throw first;
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
        ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        closeInvokerCheck();
        return started(ccFactory().createConnectionConsumer(this, destination, messageSelector, sessionPool,
            maxMessages));
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
        String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        closeInvokerCheck();
        return started(ccFactory().createDurableConnectionConsumer(this, topic, subscriptionName, messageSelector,
            sessionPool, maxMessages));
    }

    /**
     * On a started connection, starts the delivery of a connection consumer's subscriber once the
     * connection consumer holds it: a message that came while it was being built would find none.
     */
    private ConnectionConsumer started(ConnectionConsumer cc) throws JMSException
    {
        if (started)
            ((IConnectionConsumer) cc).getMessageConsumer().startConsumer();
        return cc;
    }

    private static ICCFactory ccFactory() throws JMSException
    {
        try
        {
            return (ICCFactory) Class.forName(CC_FACTORY_CLASS).newInstance();
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(
                progress.message.client.prAccessor.getString("LOAD_CLASS_FAILED") + CC_FACTORY_CLASS, e);
        }
    }

    // --- for sessions, subscribers and connection consumers

    /**
     * Refuses an operation that needs the broker while the connection runs on its local store
     * without one.
     */
    public void checkPersistence(String operation) throws JMSException
    {
        if (zConnectionFactory.isLocalStoreEnabled() && !mainZConnection.isConnected())
            throw new IllegalStateException(operation + " needs a connected broker");
    }

    void closeInvokerCheck() throws JMSException
    {
        if (closing)
            throw new IllegalStateException("The connection is closed");
    }

    public boolean isClosing()
    {
        return closing;
    }

    boolean isStarted()
    {
        return started;
    }

    public javax.jms.Session getDefaultJSession()
    {
        return defaultJSession;
    }

    public void setDefaultJSession(javax.jms.Session session)
    {
        defaultJSession = session;
    }

    ZConnectionFactory getZConnectionFactory()
    {
        return zConnectionFactory;
    }

    void addZConnection(progress.message.zclient.Connection c)
    {
        zConnections.addElement(c);
    }

    void removeZConnection(progress.message.zclient.Connection c)
    {
        if (c != null)
            zConnections.removeElement(c);
    }

    void addSession(Session session)
    {
        sessions.addElement(session);
    }

    void removeSession(Session session)
    {
        sessions.removeElement(session);
    }

    Enumeration getSessions()
    {
        return ((Vector) sessions.clone()).elements();
    }

    void addTopicSubscriber(MessageConsumer subscriber)
    {
        topicSubscribers.addElement(subscriber);
    }

    void removeTopicSubscriber(MessageConsumer subscriber)
    {
        topicSubscribers.removeElement(subscriber);
    }

    boolean isDefaultToPersistentDelivery()
    {
        return false;
    }

    int getDefaultTxnBatchSize()
    {
        return 0;
    }

    int getFlowToDisk()
    {
        return 0;
    }

    boolean getDefaultDurableMessageOrder()
    {
        return false;
    }

    boolean isDurableByDefault()
    {
        return false;
    }

    long getTemporaryQueueTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * The number the broker gave this connection.
     */
    long getBrokerID()
    {
        return mainZConnection.getClientId() & 0xFFFFFFFFL;
    }

    /**
     * This client routes through the broker it is connected to, so no node is named.
     */
    String getRoutingNodeName()
    {
        return "";
    }
}
