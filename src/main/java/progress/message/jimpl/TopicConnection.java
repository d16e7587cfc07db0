package progress.message.jimpl;

import java.applet.Applet;
import java.util.HashSet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A {@code TopicConnection} is an active connection to a JMS Publish/Subscribe
 * provider. A client can create a connection with an <I>administratively
 * configured</I> connection factory and then use the connection to create one
 * or more <I>publisher sessions</I> and/or <I>subscriber
 * sessions</I>.
 * 
 * @see progress.message.jclient.TopicSession
 */
public class TopicConnection extends Connection implements progress.message.jclient.TopicConnection {
    /**
     * Ids are boxed into Long, so membership uses Long.equals and the same numeric id always
     * matches, whichever instance was added.
     */
    private HashSet topicIds = new HashSet();

    public TopicConnection(String user, String password, String url, String urlData) throws JMSException {
        super(user, password, url, urlData, null, null, null);
    }

    public TopicConnection(String user, String password, String url, String urlData, Applet applet) throws JMSException {
        super(user, password, url, urlData, applet, null, null);
    }

    public TopicConnection(String user, String password, String url, String urlData, Applet applet, String clientID,
            Hashtable properties) throws JMSException {
        super(user, password, url, urlData, applet, clientID, properties);
    }

    /**
     * Create a {@code TopicSession}.
     * 
     * @param transacted
     *            indicates whether the session is transacted
     * @param acknowledgeMode
     *            indicates whether the consumer or the client will acknowledge
     *            any messages it receives; this parameter will be ignored if
     *            the session is transacted
     * 
     * @exception JMSException
     *                if the session could not be created
     */
    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // The inherited close check runs first, so a session is never built when that check
        // throws.
        closeInvokerCheck();
        return new TopicSession(this, transacted, acknowledgeMode);
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        // The cast is needed: without it the call resolves to this same overload and recurses
        // forever, instead of reaching the Destination version in Connection.
        return createConnectionConsumer((Destination) topic, messageSelector, sessionPool, maxMessages);
    }

    protected final void addTopicId(long topicId) {
        // Adding an id twice has no effect because the set keeps one entry.
        topicIds.add(new Long(topicId));
    }

    protected final boolean hasTopicId(long topicId) {
        return topicIds.contains(new Long(topicId));
    }
}
