package progress.message.jimpl.xa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.ENetworkFailure;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Session;

/**
 * This class is the implementation of the javax.transaction.xa.XAResource
 * interface. The methods implemented are: commit(), end(), forget(),
 * getTransactionTimeout(), isSameRM(), prepare(), recover(), rollback(),
 * setTransactionTimeout(), and start().
 */

public class XAResource extends DebugObject implements javax.transaction.xa.XAResource {

    // after a call to XASession.close() we are closed
    private volatile Boolean closed = new Boolean(false);

    // valid values for transactionState
    private static final int NOT_ASSOCIATED = 0;

    /**
     * Only one Xid can be associated at a time. transactionState belongs to the resource, not to a
     * branch, and endAssociation resets it whichever Xid ends.
     */
    private static final int ASSOCIATED = 1;

    private static final int SUSPENDED = 2;

    // keys are Xid, values are TxnBranch (transactionBranches)
    private transient Hashtable branches = new Hashtable();

    // the creating XASession
    private transient XASession xaSession = null;

    // the zSession
    private transient Session zSession = null;

    // NOT_ASSOCIATED, ASSOCIATED, SUSPENDED
    private int transactionState = NOT_ASSOCIATED;

    // set while a recovery scan started with TMSTARTRSCAN is in progress
    private boolean recovering = false;

    /**
     * ctor
     */
    XAResource(XASession xas) throws XAException {
        // The debug name is passed only when global debugging is on; otherwise the superclass gets
        // null.
        super(DebugState.GLOBAL_DEBUG_ON ? "XAResource":null);
        xaSession = xas;
        // xaSession must be assigned first, because createSession calls xaSession.createZSession.
        // A JMSException there becomes XAER_RMERR and the resource is never built.
        zSession = createSession();
    }

    /**
     * A client specifies its association with a particular transaction by
     * calling start(). Note that in the following discussions, as in the XA
     * specification, the words "enlist" and "delist" are used to describe a
     * particular transaction's association with a resource.
     * 
     * TMNOFLAGS for new transaction enlisting
     * 
     * TMJOIN for a previously enlisted transaction
     * 
     * TMRESUME for a previously delisted transaction
     */
    public void start(Xid xid, int flag) throws XAException {
        // Debug code
        if (debugEnabled) {
            printXid(xid, "original");
            printFlag(flag);
        }

        // Check if close has already been called
        synchronized (closed) {
            // Every public entry repeats this check; after close() all of them throw
            // XAER_RMFAIL.
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        // wrap the input as the implementation xid class
        XidImpl txid = new XidImpl(xid);
        TxnBranch b;
        Session branchZSession;

        // Branches are keyed by XidImpl, so lookups rely on the wrapper's equals and hashCode
        // matching the keys stored by start and recover.
        switch (flag) {
        case javax.transaction.xa.XAResource.TMNOFLAGS:
            // A new branch needs a free resource; ASSOCIATED and SUSPENDED both refuse, with a
            // message naming the current state.
            if (transactionState != NOT_ASSOCIATED) {
                throw new XAException("TMNOFLAGS: XAResource.start is invoked on a connection that is currently associated with a different transaction. XAResource Transaction State is T"
                    + transactionState);
            }
            // An Xid already in the table, whether from start or from recover, is refused with XAER_DUPID.
            if (containsBranch(txid)) {
                // branch already exists
                throw new XAException(XAException.XAER_DUPID);
            }

            // create a new session and branch
            branchZSession = createSession();
            b = new TxnBranch(txid, flag, branchZSession, this);

            // The branch is registered only after b.start() returns. A duplicate Xid from either
            // call leads to b.close() and XAER_DUPID, with transactionState unchanged.
            try {
                b.start();
                registerBranch(txid, b);
            } catch (EXADuplicateXidException e) {
                // this should never happen
                b.close();

                if (debugEnabled) {
                    e.printStackTrace();
                }
                throw new XAException(XAException.XAER_DUPID);
            }

            // The state changes only once registration has succeeded, so any failure above leaves
            // the resource NOT_ASSOCIATED.
            transactionState = ASSOCIATED;
            break;

        case javax.transaction.xa.XAResource.TMJOIN:
            // Joining also requires no current association, and the branch must already be in the
            // table, else XAER_NOTA.
            if (transactionState != NOT_ASSOCIATED) {
                throw new XAException("TMJOIN: XAResource.start is invoked on a connection that is currently associated with a different transaction. XAResource Transaction State is T"
                    + transactionState);
            }
            if (!containsBranch(txid)) {
                throw new XAException(XAException.XAER_NOTA);
            }

            // containsBranch and getBranch are separate lookups, so the entry can be gone by now;
            // that case reports XAER_PROTO.
            b = getBranch(txid);
            if (b == null) {
                throw new XAException(XAException.XAER_PROTO);
            }

            try {
                // If the branch does not know the Xid, b.close() runs and XAER_NOTA is thrown; the entry
                // stays in the table.
                b.join();
            } catch (EXAThereIsNoXidException e) {
                b.close();

                if (debugEnabled) {
                    e.printStackTrace();
                }
                throw new XAException(XAException.XAER_NOTA);
            }

            transactionState = ASSOCIATED;
            break;

        case javax.transaction.xa.XAResource.TMRESUME:
            // Resuming is accepted only after end(TMSUSPEND); NOT_ASSOCIATED and ASSOCIATED both
            // refuse.
            if (transactionState != SUSPENDED) {
                throw new XAException("TMJOIN: XAResource.start is not invoked on a Suspended Association. XAResource Transaction State is T"
                    + transactionState);
            }
            if (!containsBranch(txid)) {
                throw new XAException(XAException.XAER_NOTA);
            }

            b = getBranch(txid);
            if (b == null) {
                throw new XAException(XAException.XAER_PROTO);
            }

            try {
                // Same failure handling as TMJOIN: b.close(), then XAER_NOTA, and the entry is kept.
                b.resume();
            } catch (EXAThereIsNoXidException e) {
                b.close();
                if (debugEnabled) {
                    e.printStackTrace();
                }
                throw new XAException(XAException.XAER_NOTA);
            }

            transactionState = ASSOCIATED;
            break;

        default:
            // TMSTARTRSCAN, TMONEPHASE and any other value are rejected with XAER_INVAL.
            throw new XAException(XAException.XAER_INVAL);
        }
    }

    /**
     * End the work on the Xid.
     * 
     * TMSUCCESS ends successfully. If this flag is set, then the XAResource,
     * switches associations, to the NOT_ASSOCIATED state.
     * 
     * TMFAIL fails this transaction.
     * 
     * TMSUSPEND suspends this transaction.
     */
    public void end(Xid xid, int flag) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        TxnBranch b;
        XidImpl txid = new XidImpl(xid);

        // The Xid is checked before the flag, so an unknown Xid with a bad flag reports XAER_NOTA, not
        // XAER_INVAL.
        if (!containsBranch(txid)) {
            throw new XAException(XAException.XAER_NOTA);
        }

        b = getBranch(txid);
        if (b == null) {
            throw new XAException(XAException.XAER_PROTO);
        }

        try {
            switch (flag) {
            case javax.transaction.xa.XAResource.TMSUSPEND:
                // Only an active association can be suspended; suspending twice is refused.
                if (transactionState != ASSOCIATED) {
                    throw new XAException("TMSUSPEND: XAResource.end is invoked when transaction is not Associated or Association Suspended. XAResource Transaction State is T"
                        + transactionState);
                }
                b.suspend();
                // The branch stays registered; only start(TMRESUME) continues it.
                transactionState = SUSPENDED;
                break;

            case javax.transaction.xa.XAResource.TMSUCCESS:
                // TMSUCCESS and TMFAIL accept both ASSOCIATED and SUSPENDED, so a suspended branch
                // can be ended without resuming it.
                if (transactionState == NOT_ASSOCIATED) {
                    throw new XAException("TMSUCCESS: XAResource.end is invoked when transaction is not Associated. XAResource Transaction State is T0.");
                }
                b.endSuccess();
                // Ending does not remove the branch; commit, rollback or a read-only prepare does
                // that later.
                transactionState = NOT_ASSOCIATED;
                break;

            case javax.transaction.xa.XAResource.TMFAIL:
                if (transactionState == NOT_ASSOCIATED) {
                    throw new XAException("TMFAIL: XAResource.end is invoked when transaction is not Associated. XAResource Transaction State is T0.");
                }
                b.endFail();
                transactionState = NOT_ASSOCIATED;
                break;

            default:
                throw new XAException(XAException.XAER_INVAL);
            }
        } catch (EXAThereIsNoXidException e) {
            // the txn is not known by the gobj, we call this failed resource

            if (debugEnabled) {
                e.printStackTrace();
            }
            throw new XAException(XAException.XAER_NOTA);
        }
    }

    /**
     * End the transaction associated with the Xid
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        XidImpl txid = new XidImpl(xid);

        // see if this guy even started...could have been done in recovery, for
        // example
        if (!containsBranch(txid)) {
            throw new XAException(XAException.XAER_NOTA);
        }
        
        TxnBranch b;
        try {
            // The XAER_PROTO thrown here is caught by the XAException handler below and rethrown unchanged
            // through its default case.
            b = getBranch(txid);
            if (b == null) {
                throw new XAException(XAException.XAER_PROTO);
            }
            b.commit(onePhase);
        } catch (EXAThereIsNoXidException e) {
            // the branch is no longer known; proceed to clean up
            if (debugEnabled) {
                e.printStackTrace();
            }
        } catch (XAException e) {
            // A branch the server no longer knows falls through to clean up, so commit returns
            // normally. XA_RDONLY also cleans up and returns. Every other code is rethrown,
            // leaving the branch registered.
            switch (e.errorCode) {
            case javax.transaction.xa.XAException.XA_RDONLY:
                // nothing to commit; fall through to clean up
                break;

            case javax.transaction.xa.XAException.XA_RBROLLBACK:
                // A one-phase commit that rolled back is finished, so its branch is removed before
                // the error is rethrown. In the two-phase case it stays registered.
                if (onePhase) {
                    // clean up anyway... then throw original e
                    endAssociation(txid);
                    if (debugEnabled) {
                        e.printStackTrace();
                    }
                    throw e; // rethrow original
                }
                if (debugEnabled) {
                    e.printStackTrace();
                }
                throw e;

            default:
                if (debugEnabled) {
                    e.printStackTrace();
                }
                throw e;
            } // end switch what error code
        }

        // clean up
        endAssociation(txid);
    }

    /**
     * Prepares the branch for a two-phase commit.
     */
    public int prepare(Xid xid) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        XidImpl txid = new XidImpl(xid);
        TxnBranch b;

        if (!containsBranch(txid)) {
            throw new XAException(XAException.XAER_NOTA);
        }

        try {
            // An XAER_PROTO thrown here is caught below and rethrown, since its code is not XA_RDONLY.
            b = getBranch(txid);
            if (b == null) {
                throw new XAException(XAException.XAER_PROTO);
            }
            // A branch the server no longer knows is treated as prepared: XA_OK is returned and
            // the entry stays.
            b.prepare();
        } catch (EXAThereIsNoXidException e) {
            // the branch is no longer known; report XA_OK
            if (debugEnabled) {
                e.printStackTrace();
            }
        } catch (XAException e) {
            // error case for both read-only case and other thrown exceptions

            if (debugEnabled) {
                e.printStackTrace();
            }

            // A read-only branch is removed now and XA_RDONLY is returned instead of thrown. A
            // later commit for this Xid would then report XAER_NOTA.
            if (e.errorCode == javax.transaction.xa.XAException.XA_RDONLY) {
                // clean up
                endAssociation(txid);
                return javax.transaction.xa.XAException.XA_RDONLY;
            }

            // Bad error case...rethrow the XAException
            throw e;
        }

        // On XA_OK the branch stays registered for commit or rollback.
        return javax.transaction.xa.XAResource.XA_OK;
    }

    /**
     * Rolls back the branch; XA_RDONLY and XA_RBROLLBACK reported for it are
     * ignored.
     */
    public void rollback(Xid xid) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        XidImpl txid = new XidImpl(xid);
        TxnBranch b;

        if (!containsBranch(txid)) {
            throw new XAException(XAException.XAER_NOTA);
        }

        b = getBranch(txid);
        if (b == null) {
            throw new XAException(XAException.XAER_PROTO);
        }

        try {
            // Unknown-to-server, read-only and already-rolled-back results all count as done and
            // remove the branch. Any other code is rethrown and the branch is kept.
            b.rollback();
        } catch (EXAThereIsNoXidException e) {
            // the branch is no longer known; proceed to clean up
            if (debugEnabled) {
                e.printStackTrace();
            }
        } catch (XAException e) {
            if (debugEnabled) {
                e.printStackTrace();
            }

            switch (e.errorCode) {
            case javax.transaction.xa.XAException.XA_RDONLY:
                break;

            case javax.transaction.xa.XAException.XA_RBROLLBACK:
                // already rolled back in the gobj
                break;

            default:
                // bad error
                throw e;
            }

        }

        // clean up
        endAssociation(txid);
    }

    /**
     * forget() is not supported and always throws.
     */
    public void forget(Xid xid) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        new XidImpl(xid);

        // Always throws after the closed check, even for a known Xid; the branch table is
        // untouched.
        throw new XAException("forget() is not supported yet");
    }

    /**
     * Returns the prepared transactions. During a scan started with
     * TMSTARTRSCAN, further calls return an empty array until TMENDRSCAN.
     */
    public Xid[] recover(int flag) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        XidImpl[] xids;

        // TMSTARTRSCAN fetches every prepared transaction at once and opens a scan. TMNOFLAGS
        // during that scan therefore returns nothing further.
        if (recovering && flag == javax.transaction.xa.XAResource.TMNOFLAGS) {
            return new XidImpl[0];
        }
        // TMENDRSCAN closes an open scan without contacting the server. Outside a scan it falls
        // through and queries the server like any other flag.
        if (recovering && flag == javax.transaction.xa.XAResource.TMENDRSCAN) {
            recovering = false;
            return new XidImpl[0];
        }

        Vector vxids;
        try {
            // Server failures map to XAER_RMERR for a transaction failure, and to XAER_RMFAIL for an unusable
            // connection or a network failure.
            vxids = zSession.getPreparedGlobalTransactions();
        } catch (ETransactionFailure e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
            throw new XAException(XAException.XAER_RMERR);
        } catch (EUnusableConnection e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
            throw new XAException(XAException.XAER_RMFAIL);
        } catch (ENetworkFailure e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
            throw new XAException(XAException.XAER_RMFAIL);
        }

        if (vxids != null) {
            int index, size = vxids.size();

            TxnBranch b;
            TxnInfo txninfo;
            // make sure the JMS session exists
            getJmsSession();

            for (index = 0; index < size; index++) {
                txninfo = (TxnInfo) vxids.elementAt(index);
                // see if the server txnId is in the Vector
                if (!containsBranch(txninfo)) { // this branch is not yet known
                    Session branchZSession = createSession(txninfo.getTid());
                    // The recover flag, e.g. TMSTARTRSCAN, is passed to the branch both at
                    // construction and to b.recover.
                    b = new TxnBranch(txninfo, flag, branchZSession, this);

                    b.recover(flag);

                    try {
                        registerBranch(txninfo, b);
                    } catch (EXADuplicateXidException e) {
                        // this should never happen, we ve double checked
                        b.close();

                        if (debugEnabled) {
                            e.printStackTrace();
                        }
                        throw new XAException(XAException.XAER_DUPID);
                    }
                }
            }

            // build resulting array
            xids = new XidImpl[size];
            vxids.copyInto(xids);
        } else {
            xids = new XidImpl[0];
        }

        // Only an exact TMSTARTRSCAN opens a scan, so TMSTARTRSCAN | TMENDRSCAN is a complete
        // one-call scan.
        if (flag == javax.transaction.xa.XAResource.TMSTARTRSCAN) {
            recovering = true;
        }

        // complementary
        if ((flag & javax.transaction.xa.XAResource.TMENDRSCAN) == javax.transaction.xa.XAResource.TMENDRSCAN) {
            recovering = false;
        }

        return xids;
    }

    /**
     * boolean isSameRM(XAResource xares) throws XAException;
     */
    public boolean isSameRM(javax.transaction.xa.XAResource xares) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        // equals is called on the argument, so null throws NullPointerException instead of
        // returning false.
        return xares.equals(this);
    }

    /**
     * boolean setTransactionTimeout(int seconds) throws XAException
     * 
     * Transaction timeouts are not supported; always returns false.
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        return false;
    }

    /**
     * int getTransactionTimeout() throws XAException
     * 
     * Transaction timeouts are not supported; always returns 0.
     */
    public int getTransactionTimeout() throws XAException {
        // Check if close has already been called
        synchronized (closed) {
            if (closed.booleanValue()) {
                // close has been called
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }

        return 0;
    }

    /**
     * close() is called by XASession.close() to release branch
     * resources and remove its references
     */
    void close() {
        // closed is set before branches are torn down, so containsBranch and every public entry
        // throw XAER_RMFAIL from here on.
        synchronized (closed) {
            closed = new Boolean(true);
            // Branch cleanup runs under the same lock as the closed flag.
            closeBranches();
        }

        // Release session and remove references
        releaseSession();
        // Once xaSession is null, getJmsSession throws XAER_OUTSIDE.
        xaSession = null;
    }

    /**
     * closeBranches() is called by close() to ensure connection and message
     * session cleanup and remove references.
     */
    private void closeBranches() {
        if (branches == null) {
            return;
        }

        synchronized (branches) {
            // Each branch gets b.close() before its entry is removed, leaving the table empty; a
            // second close finds nothing to do.
            for (Enumeration e = branches.keys(); e.hasMoreElements();) {
                // get and then remove txn branches
                Xid xid = (Xid) e.nextElement();
                TxnBranch b = (TxnBranch) branches.get(xid);
                b.close();
                branches.remove(xid);
            }
        }
    }

    /**
     * releaseSession() is called by close() to remove references
     */
    private void releaseSession() {
        zSession = null;

    }

    /*
     * helpers and wrappers
     */
    /**
     * getJmsSession()
     * 
     * Returns the JMS session behind the XASession, creating it if necessary.
     */
    progress.message.jimpl.Session getJmsSession() throws XAException {
        // do this by getting the xasession delegate
        progress.message.jimpl.Session jSession = null;

        // After close() xaSession is null and this throws XAER_OUTSIDE.
        if (xaSession == null) {
            throw new XAException(XAException.XAER_OUTSIDE);
        }

        try {
            // Narrower session kinds are tested first. The result must be a
            // progress.message.jimpl.Session, or the cast throws ClassCastException.
            if (xaSession instanceof javax.jms.XAQueueSession) {
                jSession = (progress.message.jimpl.Session) (((javax.jms.XAQueueSession) xaSession).getQueueSession());
            } else if (xaSession instanceof javax.jms.XATopicSession) {
                jSession = (progress.message.jimpl.Session) (((javax.jms.XATopicSession) xaSession).getTopicSession());
            } else if (xaSession instanceof javax.jms.XASession) {
                jSession = (progress.message.jimpl.Session) xaSession.getSession();
            } else {
                throw new XAException("m_xaSession is a wrong type: " + xaSession.getClass().getName());
            }
        } catch (JMSException ex) {
            // The JMSException's message and cause are not carried into the XAException.
            throw new XAException("fail to get jSession because of the JMSException");
        }

        return jSession;
    }

    /**
     * returns null if no branch is recorded with this Xid
     */
    private TxnBranch getBranch(Xid xid) {
        // Reads the table without the closed check; for an unregistered Xid it returns null.
        return (TxnBranch) branches.get(xid);
    }

    /**
     * throws exception if closed
     */
    private boolean containsBranch(XidImpl xid) throws XAException {
        synchronized (closed) {
            if (closed.booleanValue()) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
            return branches.containsKey(xid);
        }
    }

    private void registerBranch(XidImpl xid, TxnBranch b) throws EXADuplicateXidException {
        // Callers check containsBranch first, so this only fires if the Xid was added in between.
        if (branches.containsKey(xid)) {
            throw new EXADuplicateXidException("registerTxnBranch: " + xid.toString());
        }

        branches.put(xid, b);

        if (debugEnabled) {
            System.out.println("txnBranch registry: " + branches.toString());
        }
    }

    /**
     * Cleanup
     */
    private void removeBranch(Xid xid) {
        // The caller must ensure the Xid is registered; otherwise b is null and b.close() throws
        // NullPointerException. If close throws, the entry stays in place.
        TxnBranch b = getBranch(xid);

        b.close();
        branches.remove(xid);
    }

    private int branchState(XidImpl xid) throws XAException {
        TxnBranch b = getBranch(xid);
        if (b == null) {
            throw new XAException("null txnBranch for existing xid");
        }
        return b.getState();
    }

    private UnacknowledgedMessagesQueue branchUnacknowledged(Xid xid) throws XAException {
        TxnBranch b = getBranch(xid);
        if (b == null) {
            throw new XAException("null txnBranch for existing xid");
        }
        return b.getUnacknowledged();
    }

    private Session branchSession(Xid xid) throws XAException {
        TxnBranch b = getBranch(xid);
        if (b == null) {
            throw new XAException("null txnBranch for existing xid");
        }
        return b.getZSession();
    }

    private Session createSession() throws XAException {
        try {

            // A JMSException becomes XAER_RMERR; its cause is not kept.
            return xaSession.createZSession();
        } catch (JMSException e) {

            throw new XAException(XAException.XAER_RMERR);
        }
    }

    private Session createSession(int tid) throws XAException {
        try {
            // Binds the new session to an existing server transaction id; recover uses it for
            // prepared branches.
            return xaSession.createZSession(tid);
        } catch (JMSException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    private void endAssociation(XidImpl xid) {
        // Besides removing this Xid's branch, clears the single association state, whichever Xid
        // was associated.
        removeBranch(xid);
        transactionState = NOT_ASSOCIATED;
    }

    // Debug functions
    static void printXid(Xid xid, String label) {
        // Debug output only; the Xid bytes are decoded with the platform default charset.
        String gTransID = new String(xid.getGlobalTransactionId());
        int gtridLength = xid.getGlobalTransactionId().length;
        String bQual = new String(xid.getBranchQualifier());
        int bqualLength = xid.getBranchQualifier().length;
        String digest = "{Xid: formatID=" + xid.getFormatId() + ", gtrid[" + gtridLength + "] = " + gTransID + ", brid[" + bqualLength + "] = " + bQual + "}";
        System.out.println("========> " + label + " Xid = " + digest);
    }

    static void printFlag(int flag) {
        // Flags are matched exactly, so TMENDRSCAN and combined values such as TMSTARTRSCAN |
        // TMENDRSCAN print as unknown.
        switch (flag) {

        case javax.transaction.xa.XAResource.TMNOFLAGS:
            System.out.println("flag = TMNOFLAGS");
            return;

        case javax.transaction.xa.XAResource.TMJOIN:
            System.out.println("flag = TMJOIN");
            return;

        case javax.transaction.xa.XAResource.TMSTARTRSCAN:
            System.out.println("flag = TMSTARTRSCAN");
            return;

        case javax.transaction.xa.XAResource.TMSUSPEND:
            System.out.println("flag = TMSUSPEND");
            return;

        case javax.transaction.xa.XAResource.TMSUCCESS:
            System.out.println("flag = TMSUCCESS");
            return;

        case javax.transaction.xa.XAResource.TMRESUME:
            System.out.println("flag = TMRESUME");
            return;

        case javax.transaction.xa.XAResource.TMFAIL:
            System.out.println("flag = TMFAIL");
            return;
        case javax.transaction.xa.XAResource.TMONEPHASE:
            System.out.println("flag = TMONEPHASE");
            return;

        default:
            System.out.println("flag is unknown");
        }
    }
}
