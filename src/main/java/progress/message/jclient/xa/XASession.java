package progress.message.jclient.xa;

import javax.jms.JMSException;

/**
 * A session whose work belongs to the global transaction its XAResource is enlisted in.
 */
public interface XASession extends javax.jms.XASession
{
    /**
     * Whether acknowledgements wait for the enlistment or the end of the global transaction.
     */
    public void setDeferredAck(boolean deferred) throws JMSException;

    public boolean isDeferredAck() throws JMSException;
}
