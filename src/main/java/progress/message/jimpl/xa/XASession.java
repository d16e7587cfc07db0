/*
 * Pairs a JMS session with an XAResource that the constructor builds, and lazily opens a plain
 * delegate Session for the actual messaging work. The delegate takes the XASession's enlistment,
 * delivery-thread and listener settings, and this session is registered as its event handler.
 * Local commit and rollback are refused, so transaction control goes through the XAResource. The
 * XAResource calls back into createZSession to open a server session for each branch.
 */
package progress.message.jimpl.xa;

import java.util.EventObject;

import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;
import javax.transaction.xa.XAException;

import progress.message.client.EGeneralException;
import progress.message.client.EParameterIsNull;
import progress.message.client.EUnusableConnection;
import progress.message.jimpl.Connection;
import progress.message.jimpl.EventHandler;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Session;
import progress.message.jimpl.SessionCloseEvent;

public class XASession extends Session implements progress.message.jclient.xa.XASession, EventHandler {

    private Connection connection;

    protected Session delegate;

    private boolean transacted;

    private int acknowledgeMode;

    private XAResource xaResource;

    /**
     * The XAResource is built before connection, transacted and acknowledgeMode are assigned; its
     * constructor calls createZSession, which needs only getZConnection from the superclass. An
     * XAException there is wrapped into a JMSException.
     */
    XASession(Connection conn, boolean trans, int ackMode) throws JMSException {
        super(conn, trans, ackMode, true);

        this.connection = null;
        this.delegate = null;
        this.xaResource = null;

        try {
            this.xaResource = new XAResource(this);
        } catch (XAException e) {
            throw JMSExceptionUtil.createJMSException("Exception when creating XAResource", e);
        }

        this.connection = conn;
        this.transacted = trans;
        this.acknowledgeMode = ackMode;
    }

    public javax.transaction.xa.XAResource getXAResource() {
        return xaResource;
    }

    public javax.jms.Session getSession() throws JMSException {
        // While closing, the current delegate is returned as it is, possibly null, and no new one
        // is created.
        if (isClosing()) {
            // if closing in progress, just return delegate
            return delegate;
        }

        // if the previous delegate session is closed, create a new one and
        // register this XASession as its event handler
        if (delegate == null || delegate.isClosing()) {
            // A new delegate is built only when none exists or the old one is closing; otherwise
            // the same instance is reused, so settings changed on this session later do not reach
            // it.
            delegate = new Session(connection, transacted, acknowledgeMode);
            delegate.setFromXASession(true);

            // set properties of XASession to the delegate session
            delegate.setEnforceLocallyTransactedOnXAEnlistment(
                getEnforceLocallyTransactedOnXAEnlistment());
            delegate.setUseInternalThreadForCCDelivery(
                getUseInternalThreadForCCDelivery());
            delegate.setAfterDeliveryListener(getAfterDeliveryListener());
            delegate.setBeforeDeliveryListener(getBeforeDeliveryListener());
            delegate.setServerSessionReleaseListener(
                getServerSessionReleaseListener());

            delegate.addEventHandler(this);
        }

        return delegate;
    }

    public void close() throws JMSException {
        // Order matters: the XAResource is closed after the session, which closes every branch so
        // that its XA calls then throw XAER_RMFAIL, and the delegate is closed last.
        super.close();
        xaResource.close();
        closeDelegate();
    }

    public boolean getTransacted() throws JMSException {
        // Always true, whatever the transacted argument given to the constructor.
        return true;
    }

    public void commit() throws JMSException {
        throw new TransactionInProgressException("should not be called for an XASession object");
    }

    public void rollback() throws JMSException {
        throw new TransactionInProgressException("should not be called for an XASession object");
    }

    /**
     * Enables/disables the deferred-ack mode
     * 
     * @param deferred true to turn the mode on, false otherwise
     * @throws JMSException
     */
    public void setDeferredAck(boolean deferred) throws JMSException {
        // Goes through getSession, so the first call may create the delegate; the cast holds
        // because getSession builds a progress.message.jimpl.Session.
        Session session = (Session) getSession();
        session.setDeferredAckInXATxn(deferred);
    }

    /**
     * Returns a boolean representing whether deferred ack is enabled or not
     */
    public boolean isDeferredAck() throws JMSException {
        Session session = (Session) getSession();
        return session.isDeferredAckInXATxn();
    }

    /*
     * implements method in EventHandler interface
     */
    public void handleEvent(EventObject e) {
        if (e instanceof SessionCloseEvent) {
            handleSessionCloseEvent((SessionCloseEvent) e);
        }
    }

    /**
     * Handle SessionCloseEvent; currently does nothing
     */
    public void handleSessionCloseEvent(SessionCloseEvent e) {

    }

    private synchronized void closeDelegate() throws JMSException {
        if (delegate == null) {
            return;
        }

        // The handler is removed before the delegate is closed, so closing it does not call back
        // into this session.
        delegate.removeEventHandler(this);
        delegate.close();
    }

    progress.message.zclient.Session createZSession() throws JMSException {
        try {
            // The second argument true requests a transactional zclient session. Each client
            // exception becomes a JMSException, which XAResource maps to XAER_RMERR.
            return new progress.message.zclient.Session(getZConnection(), true);
        } catch (EParameterIsNull e) {
            throw JMSExceptionUtil.createJMSException("XASession create z session", e);
        } catch (EUnusableConnection e) {
            throw JMSExceptionUtil.createJMSException("XASession create z session", e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException("XASession create z session", e);
        }
    }

    progress.message.zclient.Session createZSession(int tid) throws JMSException {
        try {
            // Used by XAResource.recover to open a session bound to the server transaction id of a
            // prepared transaction.
            return new progress.message.zclient.Session(getZConnection(), tid);
        } catch (EParameterIsNull e) {
            throw JMSExceptionUtil.createJMSException("XASession create z session", e);
        } catch (EUnusableConnection e) {
            throw JMSExceptionUtil.createJMSException("XASession create z session", e);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException("XASession create z session", e);
        }
    }
}
