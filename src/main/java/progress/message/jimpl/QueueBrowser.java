/*
 * Browses a queue without consuming from it. Each getEnumeration call fetches the envelopes held
 * for the queue through the session's active zclient session, wraps each one as a read-only
 * message, filters them with the selector and returns a snapshot. Construction registers the
 * browser with the session, so closing the session closes it, and the session's start and stop
 * calls do nothing to it.
 */
package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;

/**
 * Looks at the messages a queue holds without taking them; each enumeration is what the queue held
 * when it was asked for, those the selector refuses left out.
 */
public class QueueBrowser implements javax.jms.QueueBrowser
{
    private final Session session;
    private final javax.jms.Queue queue;
    private final String selector;
    private IMessageSelector messageSelector = null;
    private boolean closed = false;

    public QueueBrowser(Session session, javax.jms.Queue queue) throws JMSException
    {
        this(session, queue, null);
    }

    public QueueBrowser(Session session, javax.jms.Queue queue, String selector) throws JMSException
    {
        // A null queue is rejected before registration, so a failed construction leaves nothing in
        // the session's browser list.
        if (queue == null)
            throw new InvalidDestinationException("No queue");
        this.session = session;
        this.queue = queue;
        this.selector = selector;
        // The selector is parsed once. A null result lets every message through in getEnumeration.
        messageSelector = DestinationUtil.createSelector(selector);
        session.addBrowser(this);
    }

    private void checkOpen() throws JMSException
    {
        // Only the browser's own flag counts here. Unlike a producer, a browser is not treated as
        // closed while its session is closing.
        if (closed)
            throw new javax.jms.IllegalStateException("The browser is closed");
    }

    public javax.jms.Queue getQueue() throws JMSException
    {
        checkOpen();
        return queue;
    }

    public String getMessageSelector() throws JMSException
    {
        checkOpen();
        return selector;
    }

    public Enumeration getEnumeration() throws JMSException
    {
        checkOpen();
        Vector messages = new Vector();
        try
        {
            // There is one browse call per enumeration, so later changes to the queue do not show
            // in an enumeration already returned.
            Envelope[] held = session.getActiveZSession().browse(queue.getQueueName());
            for (int i = 0; i < held.length; i++)
            {
                Message m = Message.createMessage(held[i]);
                // The messages are marked read-only so the caller cannot change the browsed
                // messages.
                m.setPropertiesReadOnly(true);
                m.setBodyReadOnly(true);
                if (messageSelector == null || messageSelector.match(m))
                    messages.addElement(m);
            }
        }
        catch (EGeneralException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        return messages.elements();
    }

    boolean isClosed()
    {
        return closed;
    }

    /**
     * A browser holds nothing at the broker between enumerations, so starting and stopping its
     * session changes nothing for it.
     */
    void startBrowser() throws JMSException
    {
    }

    void stopBrowser() throws JMSException
    {
    }

    public void close() throws JMSException
    {
        closed = true;
        // The flag is set before removal. The session's closeResources calls this for each
        // registered browser.
        session.removeBrowser(this);
    }
}
