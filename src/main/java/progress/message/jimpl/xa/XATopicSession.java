package progress.message.jimpl.xa;

import javax.jms.JMSException;

import progress.message.jimpl.TopicConnection;

/**
 * Keeps its own transacted and acknowledgeMode copies because XASession's fields are private. Both
 * classes share the protected delegate field.
 */
public class XATopicSession extends XASession implements progress.message.jclient.xa.XATopicSession {

    private TopicConnection topicConnection = null;

    private boolean transacted;

    private int acknowledgeMode;

    XATopicSession(TopicConnection conn, boolean trans, int ackMode) throws JMSException {
        // The superclass constructor, including XAResource creation, runs before topicConnection
        // is set.
        super(conn, trans, ackMode);

        this.topicConnection = conn;
        this.transacted = trans;
        this.acknowledgeMode = ackMode;
    }

    /**
     * Gets the non-transactional topic session for this XA session.
     * 
     * @return the TopicSession.
     */
    public javax.jms.Session getSession() throws JMSException {
        // Overridden so the inherited getSession never builds a generic Session that the
        // TopicSession cast below would reject.
        return getTopicSession();
    }

    /**
     * Gets the non-transactional topic session for this XA session.
     * 
     * @return the TopicSession.
     */
    public javax.jms.TopicSession getTopicSession() throws JMSException {
        if (isClosing()) {
            // if closing in progress, just return delegate
            return (javax.jms.TopicSession) delegate;
        }

        // if the previous delegate session is closed, create a new one and
        // register this XATopicSession as its event handler
        if (delegate == null || delegate.isClosing()) {
            progress.message.jimpl.Session tmpSession =
                new progress.message.jimpl.TopicSession(topicConnection, transacted, acknowledgeMode);
            tmpSession.setFromXASession(true);
            // Assigned before the setters, which run through the field.
            delegate = tmpSession;

            // set properties of XASession to the above delegate session
            delegate.setEnforceLocallyTransactedOnXAEnlistment(getEnforceLocallyTransactedOnXAEnlistment());
            delegate.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
            delegate.setAfterDeliveryListener(getAfterDeliveryListener());
            delegate.setBeforeDeliveryListener(getBeforeDeliveryListener());
            delegate.setServerSessionReleaseListener(getServerSessionReleaseListener());

            delegate.addEventHandler(this);
        }
        // The cast holds because for this class delegate is only ever created here.
        return (javax.jms.TopicSession) delegate;
    }

    /**
     * Closes this session and its delegate topic session.
     * 
     * @exception JMSException if JMS fails because of an internal error
     * 
     * @see XASession#getSession()
     * @see #getTopicSession()
     */
    public void close() throws JMSException {
        super.close();
        // super.close() already closes the XAResource and runs XASession's own private
        // closeDelegate. This one acts on the same delegate field.
        closeDelegate();
    }

    /**
     * Enables/disables the deferred-ack mode
     * 
     * @param deferred true to turn the mode on, false otherwise
     * @throws JMSException
     */
    public void setDeferredAck(boolean deferred) throws JMSException {
        progress.message.jimpl.TopicSession session = (progress.message.jimpl.TopicSession) getTopicSession();
        session.setDeferredAckInXATxn(deferred);
    }

    /**
     * Returns a boolean representing whether deferred ack is enabled or not
     */
    public boolean isDeferredAck() throws JMSException {
        progress.message.jimpl.TopicSession session = (progress.message.jimpl.TopicSession) getTopicSession();
        return session.isDeferredAckInXATxn();
    }

    private synchronized void closeDelegate() throws JMSException {
        if (delegate == null) {
            return;
        }

        delegate.removeEventHandler(this);
        delegate.close();
    }
}
