/*
 * Sends a client's requests over its Connection and reads the broker's answers from the reply
 * frame's payload stream. Requests that need an answer go through control, which returns the reply
 * frame. Frames that need none go through send or request, depending on whether the caller waits.
 * The open transaction id tid, 0 when none, is shared state: prepare and buildAck stamp it on
 * frames built while it is set. beginWork, endWork and an XA start change it. Acknowledgements
 * kept by batchAck take the tid current when they are drained, not when they were kept.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.StringUtil;
import progress.message.xa.TxnInfo;

/**
 * The work a client does on one connection: subscriptions, publishing, acknowledgements and the
 * transaction they belong to.
 */
public class Session extends DebugObject
{
    private static final MgramFactory factory = MgramFactory.getMgramFactory();

    private final Connection connection;
    /**
     * 0 means no transaction is open; set by the tid constructor, beginWork, endWork and an XA
     * start.
     */
    private int tid = 0;
    private boolean txnMgrUsed = false;
    /**
     * Pairs of tracking number and receiver client id, kept until a batch send, a commit batch or
     * a rollback drains or drops them. Guarded by the list's own lock, not the session's.
     */
    private final LinkedList batchedAcks = new LinkedList();
    /**
     * Sequence for the second half of each message id; it starts at 0, so the first id carries 1.
     */
    private long publishCount = 0;

    /**
     * @param global whether the session serves a global (XA) transaction
     */
    public Session(Connection connection, boolean global) throws EGeneralException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "zclient.Session" : null);
        // A null connection fails here, before any field is set.
        if (connection == null)
            throw new EParameterIsNull("A session needs a connection");
        this.connection = connection;
    }

    /**
     * A session that joins the broker transaction with the given id.
     */
    public Session(Connection connection, int tid) throws EGeneralException
    {
        // Goes through the global constructor, then takes the given broker transaction as already
        // open.
        this(connection, true);
        this.tid = tid;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public int getTid()
    {
        return tid;
    }

    public void setTxnMgrUsed(boolean used)
    {
        txnMgrUsed = used;
    }

    public boolean isTxnMgrUsed()
    {
        return txnMgrUsed;
    }

    private IMgram control(int op, Object[] args) throws EGeneralException
    {
        return connection.control(op, args);
    }

    /**
     * Reads a reply frame's payload from its start; each caller reads the fields in the order the
     * broker writes them.
     */
    private static ObjectInput reply(IMgram mg)
    {
        return ((Mgram) mg).getPayloadInputStreamHandle();
    }

    // --- subscriptions

    public Subscription subscribe(String subject, String selector, boolean durable, int flowToDisk)
        throws EGeneralException
    {
        if (subject == null)
            throw new EParameterIsNull("A subscription needs a subject");
        // The subject space's check runs on the topic, routing prefix dropped, before anything is
        // sent.
        new DefaultSubjectSpace().check(SubjectUtil.getSubjectTopic(subject));
        // Request arguments in order: subject, selector ("" for none), durable, flowToDisk, and
        // whether the connection's message handler is guaranteed.
        return connection.register(new Subscription(this, subject, selector, MgramFactory.OP_SUBSCRIBE,
            new Object[] {subject, selector == null ? "" : selector, Boolean.valueOf(durable),
                Integer.valueOf(flowToDisk), Boolean.valueOf(connection.getMessageHandler().isGuaranteed())}));
    }

    /**
     * Sends the request that registers a subscription or queue receiver; returns the id the broker
     * gives it.
     */
    long register(int op, Object[] args) throws EGeneralException
    {
        try
        {
            // The reply's payload starts with the new id as a long.
            return reply(control(op, args)).readLong();
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    void cancel(Subscription subscription) throws EGeneralException
    {
        // The broker is told first; the connection forgets the subscription only if that request
        // returned without throwing.
        control(MgramFactory.OP_UNSUBSCRIBE, new Object[] {Long.valueOf(subscription.getId())});
        connection.unregister(subscription);
    }

    /**
     * The subscriptions of this connection's application id whose subject matches the pattern.
     */
    Subscription[] getSubscriptions(String pattern) throws EGeneralException
    {
        try
        {
            ObjectInput in = reply(control(MgramFactory.OP_LIST_SUBSCRIPTIONS, new Object[] {pattern}));
            // Reply layout: an int count, then for each subscription a long id and two UTF
            // strings, read in that order.
            Subscription[] list = new Subscription[in.readInt()];
            for (int i = 0; i < list.length; i++)
                list[i] = new Subscription(this, in.readLong(), in.readUTF(), in.readUTF());
            return list;
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    // --- queues

    /**
     * Receives from a queue: the broker sends its messages to this connection as requestMessages
     * asks for them.
     */
    public Subscription receive(String queue, String selector) throws EGeneralException
    {
        return connection.register(new Subscription(this, queue, selector, MgramFactory.OP_QUEUE_RECEIVER,
            new Object[] {queue, selector == null ? "" : selector}));
    }

    /**
     * Asks for count more messages of a queue receiver, without waiting.
     */
    public void requestMessages(Subscription receiver, int count) throws EGeneralException
    {
        try
        {
            // The grant is counted on the receiver before the frame goes out, and the send does
            // not wait for an answer.
            receiver.grant(count);
            connection.send(factory.buildFrame(Mgram.TYPE_CONTROL, MgramFactory.OP_GET,
                new Object[] {Long.valueOf(receiver.getId()), Integer.valueOf(count)}));
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    /**
     * The messages a queue holds now, in order.
     */
    public Envelope[] browse(String queue) throws EGeneralException
    {
        try
        {
            ObjectInput in = reply(control(MgramFactory.OP_BROWSE, new Object[] {queue}));
            // Reply layout: an int count, then each message as an int length followed by that many
            // bytes of a whole frame. Each frame is parsed as a received envelope on this
            // connection with no handler.
            Envelope[] list = new Envelope[in.readInt()];
            for (int i = 0; i < list.length; i++)
            {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                list[i] = new Envelope(factory.createMgram(new java.io.ByteArrayInputStream(frame)), true,
                    connection, null);
            }
            return list;
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
        catch (EMgramFormatError e)
        {
            // A frame that does not parse is reported the same way as a broken reply.
            throw new ENetworkFailure(-1, e.getMessage());
        }
    }

    // --- publishing

    /**
     * Sends a message, or the batch it heads, in this session's transaction.
     *
     * @param priority the message priority, or -1 to keep the envelope's
     * @param async true to go on without waiting for the broker to take it
     * @param txnMgrUsed whether the transaction is ended by a transaction manager
     */
    public void publish(Envelope envelope, int priority, boolean async, boolean txnMgrUsed)
        throws EGeneralException
    {
        Mgram mg;
        LinkedList batch = envelope.getBatch();
        // A lone envelope goes out as its own frame. A batch becomes one operation frame that
        // holds each member's prepared frame in batch order, head first.
        if (batch == null)
        {
            mg = prepare(envelope, priority);
        }
        else
        {
            // Without a transaction manager, the batch commits the transaction with the
            // acknowledgements kept for it.
            mg = factory.buildOperation(txnMgrUsed ? MgramFactory.OP_PUBLISH_BATCH : MgramFactory.OP_COMMIT_BATCH);
            for (Iterator it = batch.iterator(); it.hasNext();)
                mg.getOperationHandle().addMgram(prepare((Envelope) it.next(), priority));
            if (!txnMgrUsed)
            {
                // The frame itself is stamped with tid; its members already carry tid from prepare
                // whenever it is not 0.
                drainBatchedAcks(mg);
                mg.setTxnId(tid);
            }
        }
        // send goes on at once; request waits for the broker's answer.
        if (async)
            connection.send(mg);
        else
            connection.request(mg);
    }

    private Mgram prepare(Envelope envelope, int priority) throws EGeneralException
    {
        try
        {
            // The sideband is written before the frame leaves; otherwise the body type and header
            // bytes would go out as they stood at the last sync.
            envelope.syncEnvelopeData();
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
        Mgram mg = envelope.getMgramV25();
        // Message id layout: bytes 0 to 7 hold the connection's client id and bytes 8 to 15 this
        // session's publish count. With client id 5, the third publish gets 5 then 3.
        // Envelope.getSenderClientId reads the first half back.
        byte[] id = new byte[16];
        ArrayUtil.writeLong(id, 0, connection.getClientId());
        // The counter is raised under the session lock, so two threads publishing at once never
        // get the same count.
        synchronized (this)
        {
            ArrayUtil.writeLong(id, 8, ++publishCount);
        }
        mg.setMessageId(id);
        // Any negative value, not only -1, leaves the frame's own priority.
        if (priority >= 0)
            mg.setPriority(priority);
        if (tid != 0)
            mg.setTxnId(tid);
        String subject = mg.getSubject();
        try
        {
            // A queue is addressed by the UTF bytes of its subject in format 1. A topic is
            // addressed by the variable-format address of its topic, routing prefix dropped, in
            // format 3. An IOException from either encoding is reported as bad subject syntax.
            if (envelope.isQueue())
                mg.setDestinationAddress(StringUtil.stringToUTF(subject), 1);
            else
                mg.setDestinationAddress(SubjectUtil.computeVarFmtAddress(SubjectUtil.getSubjectTopic(subject)), 3);
        }
        catch (IOException e)
        {
            throw new EInvalidSubjectSyntax(subject);
        }
        return mg;
    }

    // --- acknowledgements

    /**
     * Acknowledges a delivered message; unless async, waits until the broker has taken the
     * acknowledgement.
     */
    public void acknowledge(Envelope envelope, boolean async) throws EGeneralException
    {
        // Names the broker's tracking number and the client id of the connection the message
        // arrived on, 0 when no receiving connection is known.
        Mgram ack = buildAck(envelope.getTrackingNumber(), envelope.getReceiverClientId());
        if (async)
            connection.send(ack);
        else
            connection.request(ack);
    }

    private Mgram buildAck(long tracking, long clientId)
    {
        Mgram ack = factory.buildAck(tracking, clientId, 0);
        // Stamped with the open transaction, if there is one, just as published frames are.
        if (tid != 0)
            ack.setTxnId(tid);
        return ack;
    }

    /**
     * Keeps an acknowledgement for the next sendBatchedAcks.
     */
    public void batchAck(Envelope envelope, long clientId) throws EGeneralException
    {
        synchronized (batchedAcks)
        {
            // Only the tracking number and client id are kept, not the envelope; the transaction
            // id is added when the acknowledgement is built at drain time.
            batchedAcks.addLast(new long[] {envelope.getTrackingNumber(), clientId});
        }
    }

    public void sendBatchedAcks(boolean async) throws EGeneralException
    {
        Mgram op = factory.buildOperation(MgramFactory.OP_ACK_BATCH);
        // With nothing kept, no frame is sent at all.
        if (!drainBatchedAcks(op))
            return;
        if (async)
            connection.send(op);
        else
            connection.request(op);
    }

    /**
     * Moves the kept acknowledgements into an operation frame; false when there were none.
     */
    private boolean drainBatchedAcks(Mgram op)
    {
        synchronized (batchedAcks)
        {
            for (Iterator it = batchedAcks.iterator(); it.hasNext();)
            {
                long[] ack = (long[]) it.next();
                // buildAck stamps the tid current now, which may differ from the one open when
                // batchAck ran.
                op.getOperationHandle().addMgram(buildAck(ack[0], ack[1]));
            }
            boolean any = !batchedAcks.isEmpty();
            // Emptiness is read and the list cleared under the same lock as batchAck. An
            // acknowledgement added by another thread therefore cannot slip in between building
            // and clearing and be lost.
            batchedAcks.clear();
            return any;
        }
    }

    public void discardBatchedAcks()
    {
        synchronized (batchedAcks)
        {
            batchedAcks.clear();
        }
    }

    // --- global transactions

    private int xaControl(int op, Object[] args) throws EGeneralException
    {
        try
        {
            ObjectInput in = reply(control(op, args));
            // Reply layout: an int XA status, then, for a start only, the int transaction id. NOTA
            // and DUPID become exceptions; any other status, XA_RDONLY or XA_RBROLLBACK among
            // them, is returned.
            int status = in.readInt();
            if (status == XAException.XAER_NOTA)
                throw new EXAThereIsNoXidException("Transaction " + tid + " is not known");
            if (status == XAException.XAER_DUPID)
                throw new EXADuplicateXidException("The Xid is already started");
            if (op == MgramFactory.OP_XA_START)
                tid = in.readInt();
            return status;
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    /**
     * Starts the global transaction of the Xid; this session's work belongs to it from now on.
     */
    public void xaStart(Xid xid) throws EGeneralException
    {
        // The Xid travels as format id, global transaction id and branch qualifier; xaControl
        // stores the id the broker answers in tid.
        xaControl(MgramFactory.OP_XA_START, new Object[] {Integer.valueOf(xid.getFormatId()),
            xid.getGlobalTransactionId(), xid.getBranchQualifier()});
    }

    public void xaEnd(boolean success) throws EGeneralException
    {
        xaControl(MgramFactory.OP_XA_END, new Object[] {Integer.valueOf(tid), Boolean.valueOf(success)});
    }

    /**
     * Returns 0, XA_RDONLY when the transaction did nothing, or XA_RBROLLBACK when it was rolled
     * back instead.
     */
    public int xaPrepare() throws EGeneralException
    {
        return xaControl(MgramFactory.OP_XA_PREPARE, new Object[] {Integer.valueOf(tid)});
    }

    /**
     * Returns 0, or XA_RBROLLBACK when the transaction was rolled back instead.
     */
    public int xaCommit(boolean onePhase) throws EGeneralException
    {
        return xaControl(MgramFactory.OP_XA_COMMIT, new Object[] {Integer.valueOf(tid), Boolean.valueOf(onePhase)});
    }

    public int xaRollback() throws EGeneralException
    {
        return xaControl(MgramFactory.OP_XA_ROLLBACK, new Object[] {Integer.valueOf(tid)});
    }

    /**
     * The prepared global transactions the broker holds, as TxnInfo.
     */
    public Vector getPreparedGlobalTransactions() throws ETransactionFailure, EUnusableConnection, ENetworkFailure
    {
        try
        {
            ObjectInput in = reply(control(MgramFactory.OP_XA_RECOVER, new Object[0]));
            Vector list = new Vector();
            // Reply layout: an int count, then for each transaction an int, two length-prefixed
            // byte arrays and an int. Java evaluates the constructor arguments left to right,
            // which fixes that read order.
            for (int n = in.readInt(); n > 0; n--)
                list.add(new TxnInfo(in.readInt(), bytes(in), bytes(in), in.readInt()));
            return list;
        }
        catch (ENetworkFailure e)
        {
            throw e;
        }
        catch (EUnusableConnection e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            throw new ETransactionFailure(e.getMessage());
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    private static byte[] bytes(ObjectInput in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    // --- transactions

    public void beginWork() throws EGeneralException
    {
        // A session holds one local transaction at a time.
        if (tid != 0)
            throw new EAlreadyInTransaction("Transaction " + tid + " is open");
        try
        {
            // The reply's first int is the new transaction id.
            tid = reply(control(MgramFactory.OP_BEGIN, new Object[0])).readInt();
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }

    /**
     * Commits the open transaction; with begin, another one is opened.
     */
    public void commitWork(boolean begin, String txnName, long timeout, boolean noSync, int txnService,
        String serviceId) throws EGeneralException
    {
        endWork(MgramFactory.OP_COMMIT, begin);
    }

    public void rollbackWork(boolean begin) throws EGeneralException
    {
        endWork(MgramFactory.OP_ROLLBACK, begin);
    }

    public void rollbackWork(boolean begin, boolean unused, Object reserved) throws EGeneralException
    {
        endWork(MgramFactory.OP_ROLLBACK, begin);
    }

    private void endWork(int op, boolean begin) throws EGeneralException
    {
        if (tid == 0)
            throw new ENotInTransaction("No transaction is open");
        // The kept acknowledgements are dropped on rollback; left in place, they would later be
        // drained under whatever tid was open then.
        if (op == MgramFactory.OP_ROLLBACK)
            discardBatchedAcks();
        int ended = tid;
        // tid is cleared before the request, so if the request throws, the session is left with no
        // transaction open.
        tid = 0;
        try
        {
            // The int the broker answers becomes tid; with begin set, this is how the next
            // transaction is left open.
            tid = reply(control(op, new Object[] {Integer.valueOf(ended), Boolean.valueOf(begin)})).readInt();
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-1, e.toString());
        }
    }
}
