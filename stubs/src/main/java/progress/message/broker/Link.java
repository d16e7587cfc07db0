/*
 * Part of the stand-in broker (see Broker): one client link. Reads the client's frames and answers
 * them; the frames and control operations are those of progress.message.msg.v25.Mgram and
 * progress.message.msg.MgramFactory.
 */
package progress.message.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;
import progress.message.net.ProgressSocket;
import progress.message.util.ArrayUtil;
import progress.message.zclient.Connection;
import progress.message.zclient.DirectedAddressUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.MessageProtection;
import progress.message.zclient.SubjectUtil;

class Link implements Runnable
{
    private static final MgramFactory factory = MgramFactory.getMgramFactory();

    /** the status of a request the broker cannot serve */
    private static final int ERR_UNKNOWN = -1;
    /** the status of a transaction the broker does not know (a sequence error) */
    private static final int ERR_TXN_SEQUENCE = -13;
    /** the status of a protected message that fails its integrity check */
    private static final int ERR_INTEGRITY = -3;

    private final Broker broker;
    private final ProgressSocket socket;
    private OutputStream out;
    private boolean closed = false;

    String appId = "";
    long clientId = 0;
    volatile boolean deliveryStarted = false;
    /** the key of this link's protected messages, told to the client in its QoP cache message */
    private final byte[] key = MessageProtection.newKey();
    private final MessageProtection protection = new MessageProtection(key);

    Link(Broker broker, ProgressSocket socket)
    {
        this.broker = broker;
        this.socket = socket;
    }

    void start()
    {
        Thread t = new Thread(this, "Broker link");
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            if (!connect((Mgram) factory.createMgram(in)))
                return;
            while (!closed)
                handle((Mgram) factory.createMgram(in));
        }
        catch (IOException e)
        {
        }
        catch (EMgramFormatError e)
        {
            System.err.println("Broker: " + e.getMessage());
        }
        finally
        {
            close();
        }
    }

    /**
     * The first frame of a link must be a connect; a child names the client id of its parent.
     */
    private boolean connect(Mgram mg) throws IOException
    {
        if (mg.getType() != Mgram.TYPE_CONNECT)
            return false;
        ObjectInput in = mg.getPayloadInputStreamHandle();
        in.readInt();
        String requested = in.readUTF();
        in.readUTF();
        long parent = in.readLong();
        synchronized (broker)
        {
            if (broker.appIdInUse(requested))
            {
                send(factory.buildFrame(Mgram.TYPE_CONNECT_REPLY, Connection.ERR_APP_ID_IN_USE,
                    new Object[] {"Application id " + requested + " is in use"}));
                return false;
            }
            long uid;
            if (parent < 0)
            {
                uid = broker.newUid();
            }
            else
            {
                if (!broker.links.containsKey(Long.valueOf(parent)))
                {
                    send(factory.buildFrame(Mgram.TYPE_CONNECT_REPLY, Connection.ERR_UNKNOWN_PARENT,
                        new Object[] {"Client " + parent + " is not connected"}));
                    return false;
                }
                uid = parent & 0xFFFFFFFFL;
            }
            int channel = broker.newChannel();
            appId = requested;
            clientId = parent < 0 ? uid : ((long) channel << 32) | uid;
            broker.links.put(Long.valueOf(clientId), this);
            sendDirected(DirectedAddressUtil.QOP_CACHE, "", factory.buildQopCache(key, broker.protectedDestinations));
            send(factory.buildFrame(Mgram.TYPE_CONNECT_REPLY, 0, new Object[] {"", Long.valueOf(clientId),
                Integer.valueOf(Connection.SESSION_VERSION), Integer.valueOf(channel), broker.getURL()}));
            if (parent < 0)
                sendDirected(DirectedAddressUtil.TYPED, "", factory.buildFailoverStatus(
                    broker.standbyURLs.length > 0 ? 1 : 0, (String[]) broker.localURLs.toArray(new String[0]),
                    broker.standbyURLs));
        }
        return true;
    }

    /**
     * Sends a frame under a directed address of this link (DirectedAddressUtil) of the given kind,
     * followed by the codes of the subject, if any; the frame's subject gets the same segments.
     */
    void sendDirected(int kind, String subject, Mgram mg)
    {
        int[] head = SubjectUtil.convertVarFmtToMatchVector(DirectedAddressUtil.directedAddr(clientId, kind, null), 0);
        int[] tail = subject.length() == 0 ? new int[0] : SubjectUtil.computeMatchVector(subject);
        int[] codes = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, codes, head.length, tail.length);
        mg.setDestinationAddress(ArrayUtil.IntToByte(codes), 3);
        mg.setSubject("$ISYS.USERS." + kind + "." + DirectedAddressUtil.clientIdToUid(clientId) + "."
            + DirectedAddressUtil.clientIdToAppid(clientId) + ".." + DirectedAddressUtil.BROKER_UID
            + (tail.length == 0 ? "" : "." + subject));
        send(mg);
    }

    private void handle(Mgram mg) throws IOException
    {
        switch (mg.getType())
        {
            case Mgram.TYPE_PING:
                send((Mgram) factory.buildPingReply(mg));
                break;
            case Mgram.TYPE_DISCONNECT:
                // the application id is free before the client hears that it may go
                broker.linkClosed(this);
                ack(mg, 0);
                close();
                break;
            case Mgram.TYPE_DATA:
            case Mgram.TYPE_ACK:
                if (!readable(mg))
                {
                    ack(mg, ERR_INTEGRITY);
                    break;
                }
                take(mg);
                if (mg.isGuarenteed())
                    ack(mg, 0);
                break;
            case Mgram.TYPE_OPERATION:
                boolean readable = true;
                for (Iterator it = mg.getOperationHandle().getMgramList().iterator(); it.hasNext();)
                    readable &= readable((Mgram) it.next());
                if (!readable)
                {
                    ack(mg, ERR_INTEGRITY);
                    break;
                }
                for (Iterator it = mg.getOperationHandle().getMgramList().iterator(); it.hasNext();)
                    take((Mgram) it.next());
                if (mg.getOperationHandle().getOperationType() == MgramFactory.OP_COMMIT_BATCH && mg.hasTxn())
                    broker.commitAndContinue(mg.getTxnId());
                if (mg.isGuarenteed())
                    ack(mg, 0);
                break;
            case Mgram.TYPE_CONTROL:
                control(mg);
                break;
            default:
                ack(mg, ERR_UNKNOWN);
        }
    }

    /**
     * Decrypts a protected message with this link's key; false when it fails its integrity check.
     */
    private boolean readable(Mgram mg)
    {
        try
        {
            if (mg.isSecure())
                mg.decryptWithMessageKey(protection);
            return true;
        }
        catch (ESecurityGeneralException e)
        {
            return false;
        }
    }

    /**
     * Sends a delivery; one of a destination the broker protects goes encrypted under this link's
     * key, a copy, so that what is kept for redelivery stays plain.
     */
    void deliver(Mgram mg)
    {
        String destination = SubjectUtil.getSubjectTopic(mg.getSubject());
        for (int i = 0; i < broker.protectedDestinations.length; i++)
        {
            if (SubjectUtil.matches(broker.protectedDestinations[i], destination))
            {
                mg = mg.protectedClone();
                try
                {
                    protection.protect(mg);
                }
                catch (ESecurityGeneralException e)
                {
                    System.err.println("Broker: " + e.getMessage());
                    return;
                }
                break;
            }
        }
        send(mg);
    }

    /**
     * A published message, or a client's acknowledgement of a delivery.
     */
    private void take(Mgram mg)
    {
        if (mg.getType() == Mgram.TYPE_DATA)
        {
            broker.publish(mg);
        }
        else
        {
            IAckHandle ack = mg.getAckHandle();
            broker.acknowledge(ack.getClientID(), ack.getTrackingNumber(), mg.hasTxn() ? mg.getTxnId() : 0);
        }
    }

    private void control(Mgram mg) throws IOException
    {
        ObjectInput in = mg.getPayloadInputStreamHandle();
        int op = in.readInt();
        synchronized (broker)
        {
            switch (op)
            {
                case MgramFactory.OP_START_DELIVERY:
                    deliveryStarted = true;
                    for (Iterator it = own().iterator(); it.hasNext();)
                        ((Subscription) it.next()).flush();
                    ack(mg, 0);
                    break;
                case MgramFactory.OP_STOP_DELIVERY:
                    deliveryStarted = false;
                    ack(mg, 0);
                    break;
                case MgramFactory.OP_SUBSCRIBE:
                    reply(mg, new Object[] {Long.valueOf(subscribe(in).id)});
                    break;
                case MgramFactory.OP_UNSUBSCRIBE:
                    long id = in.readLong();
                    for (Iterator it = own().iterator(); it.hasNext();)
                    {
                        Subscription sub = (Subscription) it.next();
                        if (sub.id == id)
                        {
                            sub.detach();
                            broker.subscriptions.remove(sub);
                            if (sub.queue != null)
                                broker.dispatch(sub.queue);
                        }
                    }
                    ack(mg, 0);
                    break;
                case MgramFactory.OP_LIST_SUBSCRIPTIONS:
                    String pattern = in.readUTF();
                    List results = new ArrayList();
                    for (Iterator it = own().iterator(); it.hasNext();)
                    {
                        Subscription sub = (Subscription) it.next();
                        if (pattern.equals("#") || SubjectUtil.matches(pattern, sub.subject))
                        {
                            results.add(Long.valueOf(sub.id));
                            results.add(sub.subject);
                            results.add(sub.selector);
                        }
                    }
                    results.add(0, Integer.valueOf(results.size() / 3));
                    reply(mg, results.toArray());
                    break;
                case MgramFactory.OP_QUEUE_RECEIVER:
                    String queue = in.readUTF();
                    Subscription receiver = new Subscription(broker, this, queue, in.readUTF(), false, true, queue);
                    broker.subscriptions.add(receiver);
                    reply(mg, new Object[] {Long.valueOf(receiver.id)});
                    break;
                case MgramFactory.OP_GET:
                    long receiverId = in.readLong();
                    int count = in.readInt();
                    for (Iterator it = own().iterator(); it.hasNext();)
                    {
                        Subscription sub = (Subscription) it.next();
                        if (sub.id == receiverId)
                            sub.grant(count);
                    }
                    break;
                case MgramFactory.OP_BROWSE:
                    List frames = new ArrayList();
                    for (Iterator it = broker.queue(in.readUTF()).iterator(); it.hasNext();)
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        ((Mgram) it.next()).writeMgramToStream(bytes);
                        frames.add(bytes.toByteArray());
                    }
                    frames.add(0, Integer.valueOf(frames.size()));
                    reply(mg, frames.toArray());
                    break;
                case MgramFactory.OP_XA_START:
                case MgramFactory.OP_XA_END:
                case MgramFactory.OP_XA_PREPARE:
                case MgramFactory.OP_XA_COMMIT:
                case MgramFactory.OP_XA_ROLLBACK:
                case MgramFactory.OP_XA_RECOVER:
                    reply(mg, broker.xa(op, in));
                    break;
                case MgramFactory.OP_BEGIN:
                    reply(mg, new Object[] {Integer.valueOf(broker.newTid())});
                    break;
                case MgramFactory.OP_COMMIT:
                case MgramFactory.OP_ROLLBACK:
                    int tid = in.readInt();
                    boolean begin = in.readBoolean();
                    if (!broker.endTransaction(tid, op == MgramFactory.OP_COMMIT))
                        ack(mg, ERR_TXN_SEQUENCE);
                    else
                        reply(mg, new Object[] {Integer.valueOf(begin ? broker.newTid() : 0)});
                    break;
                default:
                    ack(mg, ERR_UNKNOWN);
            }
        }
    }

    /**
     * A durable subscription of this application id on the same subject and selector is taken
     * back, with what it kept; another one of this application id is replaced.
     */
    private Subscription subscribe(ObjectInput in) throws IOException
    {
        String subject = SubjectUtil.getSubjectTopic(in.readUTF());
        String selector = in.readUTF();
        boolean durable = in.readBoolean();
        in.readInt();
        boolean guaranteed = in.readBoolean();
        if (durable)
        {
            for (Iterator it = own().iterator(); it.hasNext();)
            {
                Subscription sub = (Subscription) it.next();
                if (!sub.durable)
                    continue;
                if (sub.subject.equals(subject) && sub.selector.equals(selector))
                {
                    sub.attach(this);
                    return sub;
                }
                broker.subscriptions.remove(sub);
            }
        }
        Subscription sub = new Subscription(broker, this, subject, selector, durable, guaranteed);
        broker.subscriptions.add(sub);
        return sub;
    }

    /**
     * The subscriptions of this link's application id; for a '$' id, those of this link only.
     */
    private List own()
    {
        List list = new ArrayList();
        for (Iterator it = broker.subscriptions.iterator(); it.hasNext();)
        {
            Subscription sub = (Subscription) it.next();
            if (sub.link == this || (!appId.startsWith("$") && sub.appId.equals(appId)))
                list.add(sub);
        }
        return list;
    }

    private void ack(Mgram request, int err)
    {
        send(factory.buildAck(request.getTrackingNumber(), clientId, err));
    }

    private void reply(Mgram request, Object[] results) throws IOException
    {
        send(factory.buildReply(request, results));
    }

    /**
     * Writes a frame; a link that cannot be written to is closed, and its reader ends it.
     */
    synchronized void send(Mgram mg)
    {
        if (closed)
            return;
        try
        {
            mg.writeMgramToStream(out);
            out.flush();
        }
        catch (IOException e)
        {
            try
            {
                socket.close();
            }
            catch (IOException e2) {}
        }
    }

    void close()
    {
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
        }
        try
        {
            socket.close();
        }
        catch (IOException e) {}
        broker.linkClosed(this);
    }
}
