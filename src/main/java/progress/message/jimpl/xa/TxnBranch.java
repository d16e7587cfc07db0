package progress.message.jimpl.xa;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

import progress.message.client.EGeneralException;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.xa.XidImpl;
import progress.message.zclient.Session;

/**
 * One branch of a global transaction on an XAResource: the zclient session whose broker transaction
 * holds the branch's work, and the messages received in it and not yet acknowledged. While the
 * branch is associated, the XA session's JMS session works through that zclient session.
 */
final class TxnBranch
{
    static final int ACTIVE = 0;
    static final int SUSPENDED = 1;
    static final int ENDED = 2;
    static final int FAILED = 3;
    static final int PREPARED = 4;

    private final XidImpl xid;
    private Session zSession;
    private XAResource resource;
    private UnacknowledgedMessagesQueue unacknowledged = new UnacknowledgedMessagesQueue();
    private int state;

    /**
     * @param flag the flag the branch was started or recovered with
     */
    TxnBranch(XidImpl xid, int flag, Session zSession, XAResource resource)
    {
        this.xid = xid;
        this.zSession = zSession;
        this.resource = resource;
        state = ACTIVE;
    }

    private static XAException failure(Exception e)
    {
        XAException xae = new XAException(XAException.XAER_RMERR);
        xae.initCause(e);
        return xae;
    }

    /**
     * Starts the branch at the broker and associates the session with it.
     */
    void start() throws EXADuplicateXidException, XAException
    {
        try
        {
            zSession.xaStart(xid);
        }
        catch (EXADuplicateXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw failure(e);
        }
        associate();
    }

    private void associate() throws XAException
    {
        resource.getJmsSession().associateToXAtxn(zSession, unacknowledged);
        state = ACTIVE;
    }

    /**
     * Joins the branch again after it ended.
     */
    void join() throws EXAThereIsNoXidException, XAException
    {
        if (state == PREPARED || state == FAILED)
            throw new EXAThereIsNoXidException(xid + " cannot be joined");
        associate();
    }

    /**
     * Resumes the suspended branch.
     */
    void resume() throws EXAThereIsNoXidException, XAException
    {
        if (state != SUSPENDED)
            throw new EXAThereIsNoXidException(xid + " is not suspended");
        associate();
    }

    /**
     * Hands the session's batched work to the branch and ends the association.
     */
    private void dissociate() throws XAException
    {
        progress.message.jimpl.Session jSession = resource.getJmsSession();
        try
        {
            jSession.sendJSessionBatchedMsgs();
        }
        catch (JMSException e)
        {
            throw failure(e);
        }
        finally
        {
            jSession.dissociateToXAtxn();
        }
    }

    /**
     * Suspends the branch.
     */
    void suspend() throws EXAThereIsNoXidException, XAException
    {
        dissociate();
        state = SUSPENDED;
    }

    /**
     * Ends the branch's work successfully.
     */
    void endSuccess() throws EXAThereIsNoXidException, XAException
    {
        dissociate();
        end(true);
        state = ENDED;
    }

    /**
     * Ends the branch's work as failed; it can only be rolled back.
     */
    void endFail() throws EXAThereIsNoXidException, XAException
    {
        dissociate();
        end(false);
        state = FAILED;
    }

    private void end(boolean success) throws EXAThereIsNoXidException, XAException
    {
        try
        {
            zSession.xaEnd(success);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw failure(e);
        }
    }

    /**
     * Prepares the branch; XA_RDONLY or XA_RBROLLBACK come as an XAException.
     */
    void prepare() throws EXAThereIsNoXidException, XAException
    {
        int status;
        try
        {
            status = zSession.xaPrepare();
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw failure(e);
        }
        if (status != XAException.XA_RBROLLBACK)
            state = PREPARED;
        if (status != javax.transaction.xa.XAResource.XA_OK)
            throw new XAException(status);
    }

    /**
     * Commits the branch; XA_RBROLLBACK comes as an XAException, and what the branch received is
     * delivered again.
     */
    void commit(boolean onePhase) throws EXAThereIsNoXidException, XAException
    {
        int status;
        try
        {
            status = zSession.xaCommit(onePhase);
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw failure(e);
        }
        if (status == XAException.XA_RBROLLBACK)
            redeliver();
        if (status != javax.transaction.xa.XAResource.XA_OK)
            throw new XAException(status);
    }

    /**
     * Rolls the branch back; what it received is delivered again.
     */
    void rollback() throws EXAThereIsNoXidException, XAException
    {
        int status;
        try
        {
            status = zSession.xaRollback();
        }
        catch (EXAThereIsNoXidException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw failure(e);
        }
        redeliver();
        if (status != javax.transaction.xa.XAResource.XA_OK)
            throw new XAException(status);
    }

    private void redeliver() throws XAException
    {
        LinkedList clones = new LinkedList();
        LinkedList received = new LinkedList();
        unacknowledged.removeAllMessages(clones, received);
        resource.getJmsSession().recoverReceivedMessageQueue(clones, received);
    }

    /**
     * A branch the broker reported as prepared in a recovery scan.
     */
    void recover(int flag) throws XAException
    {
        state = PREPARED;
    }

    /**
     * Drops the branch's references; throws nothing.
     */
    void close()
    {
        zSession = null;
        resource = null;
        unacknowledged = null;
    }

    int getState()
    {
        return state;
    }

    UnacknowledgedMessagesQueue getUnacknowledged()
    {
        return unacknowledged;
    }

    Session getZSession()
    {
        return zSession;
    }
}
