package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import progress.message.msg.v25.AckPayload;
import progress.message.msg.v25.Mgram;
import progress.message.zclient.EMgramFormatError;

/**
 * Reads frames from a stream and builds the frames client and broker send. The frame layout is
 * described on progress.message.msg.v25.Mgram.
 */
public class MgramFactory
{
    /*
     * A data frame is for a queue when its destination address is the queue name (format 1), for a
     * topic when it is the subject's match vector (format 3).
     *
     * Operation codes of TYPE_CONTROL frames, with the arguments that follow the code in the body.
     * The broker answers with TYPE_ACK (the error code), or with TYPE_CONTROL_REPLY where a result
     * is listed; either carries the request's tracking number.
     */
    /** start delivering to this link */
    public static final int OP_START_DELIVERY = 1;
    /** hold deliveries to this link */
    public static final int OP_STOP_DELIVERY = 2;
    /** UTF subject, UTF selector ("" for none), boolean durable, int flow to disk, boolean
     * guaranteed; reply: long subscription id */
    public static final int OP_SUBSCRIBE = 3;
    /** long subscription id */
    public static final int OP_UNSUBSCRIBE = 4;
    /** UTF pattern ("#" for all); reply: int count, then count times long id, UTF subject,
     * UTF selector */
    public static final int OP_LIST_SUBSCRIPTIONS = 5;
    /** reply: int transaction id */
    public static final int OP_BEGIN = 6;
    /** int transaction id, boolean begin another; reply: int new transaction id (0 for none) */
    public static final int OP_COMMIT = 7;
    /** int transaction id, boolean begin another; reply: int new transaction id (0 for none) */
    public static final int OP_ROLLBACK = 8;

    /** UTF queue, UTF selector; reply: long receiver id. Messages for the receiver are sent as
     * OP_GET grants them */
    public static final int OP_QUEUE_RECEIVER = 9;
    /** long receiver id, int count: the receiver takes count more messages; not answered */
    public static final int OP_GET = 10;
    /** UTF queue; reply: int count, then count times int length and the bytes of a data frame */
    public static final int OP_BROWSE = 11;

    /*
     * Global (XA) transactions. Each answers with a TYPE_CONTROL_REPLY whose first int is the XA
     * status: 0, XA_RDONLY (3), XA_RBROLLBACK (100), XAER_NOTA (-4) for an unknown transaction or
     * XAER_DUPID (-8) for an Xid already started.
     */
    /** int format id, byte[] global transaction id, byte[] branch qualifier; reply: status, int
     * transaction id */
    public static final int OP_XA_START = 12;
    /** int transaction id, boolean success */
    public static final int OP_XA_END = 13;
    /** int transaction id */
    public static final int OP_XA_PREPARE = 14;
    /** int transaction id, boolean one phase */
    public static final int OP_XA_COMMIT = 15;
    /** int transaction id */
    public static final int OP_XA_ROLLBACK = 16;
    /** reply: int count, then count times int format id, byte[] global transaction id, byte[]
     * branch qualifier, int transaction id of the prepared transactions */
    public static final int OP_XA_RECOVER = 17;

    /** operation type of a TYPE_OPERATION frame that carries data frames to publish */
    public static final int OP_PUBLISH_BATCH = 1;
    /** operation type of a TYPE_OPERATION frame that carries acknowledgements */
    public static final int OP_ACK_BATCH = 2;
    /** operation type of a TYPE_OPERATION frame of data frames and acknowledgements that commits the
     * transaction its frame id names, which then stays open for the next batch */
    public static final int OP_COMMIT_BATCH = 3;

    /**
     * The type a typed directed message (zclient.DirectedAddressUtil.TYPED) starts its body with:
     * the broker's notice of its fault-tolerant state, sent to a client right after its connect
     * reply. Then int state (0 alone, 1 active with standby brokers), the broker's own URLs and
     * its standby brokers' URLs, each list an int count and the URLs as UTF.
     */
    public static final int TYPED_FAILOVER_STATUS = 1;

    private static final MgramFactory factory = new MgramFactory();

    /**
     * The QoP cache message of a link (a directed message of kind
     * zclient.DirectedAddressUtil.QOP_CACHE), sent ahead of the connect reply: int count of
     * patterns, the link's key (int length and bytes), then the patterns of the topics and queues
     * whose messages are protected (`*` one segment, a trailing `#` the rest), each as UTF.
     */
    public Mgram buildQopCache(byte[] key, String[] patterns) throws IOException
    {
        List args = new ArrayList();
        args.add(key);
        args.addAll(Arrays.asList(patterns));
        return buildFrame(Mgram.TYPE_DATA, patterns.length, args.toArray());
    }

    public static MgramFactory getMgramFactory()
    {
        return factory;
    }

    /**
     * Reads one whole frame from the stream.
     */
    public IMgram createMgram(InputStream in) throws IOException, EMgramFormatError
    {
        return Mgram.readFrom(in);
    }

    /**
     * A data frame with no subject and no body yet.
     */
    public Mgram buildDataMgram()
    {
        return new Mgram(Mgram.TYPE_DATA);
    }

    /**
     * A frame whose body is the code, then the arguments as writeArgs writes them.
     */
    public Mgram buildFrame(byte type, int code, Object[] args) throws IOException
    {
        Mgram mg = new Mgram(type);
        ObjectOutput out = mg.getPayloadOutputStreamHandle();
        out.writeInt(code);
        writeArgs(out, args);
        return mg;
    }

    /**
     * The notice of TYPED_FAILOVER_STATUS, a data frame yet to be addressed.
     */
    public Mgram buildFailoverStatus(int state, String[] localURLs, String[] standbyURLs) throws IOException
    {
        List args = new ArrayList();
        args.add(Integer.valueOf(state));
        args.add(Integer.valueOf(localURLs.length));
        args.addAll(Arrays.asList(localURLs));
        args.add(Integer.valueOf(standbyURLs.length));
        args.addAll(Arrays.asList(standbyURLs));
        return buildFrame(Mgram.TYPE_DATA, TYPED_FAILOVER_STATUS, args.toArray());
    }

    /**
     * Reads a TYPED_FAILOVER_STATUS notice that follows its type.
     */
    public IFailoverStatusNotificationHandle readFailoverStatus(ObjectInput in) throws IOException
    {
        final int state = in.readInt();
        final String[] localURLs = readURLs(in);
        final String[] standbyURLs = readURLs(in);
        return new IFailoverStatusNotificationHandle()
        {
            public int getState()
            {
                return state;
            }

            public String[] getLocalURLs()
            {
                return localURLs;
            }

            public String[] getStandbyURLs()
            {
                return standbyURLs;
            }
        };
    }

    private static String[] readURLs(ObjectInput in) throws IOException
    {
        String[] urls = new String[in.readInt()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = in.readUTF();
        return urls;
    }

    /**
     * The TYPE_CONTROL_REPLY to a request: its tracking number, and a body of the results.
     */
    public Mgram buildReply(IMgram request, Object[] results) throws IOException
    {
        Mgram mg = new Mgram(Mgram.TYPE_CONTROL_REPLY);
        mg.setTrackingNumber(((Mgram) request).getTrackingNumber());
        writeArgs(mg.getPayloadOutputStreamHandle(), results);
        return mg;
    }

    /**
     * Writes each argument: a String as UTF, an Integer, Long or Boolean as itself, a byte[] as
     * its length and bytes.
     */
    private static void writeArgs(ObjectOutput out, Object[] args) throws IOException
    {
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];
            if (arg instanceof String)
                out.writeUTF((String) arg);
            else if (arg instanceof Integer)
                out.writeInt(((Integer) arg).intValue());
            else if (arg instanceof Long)
                out.writeLong(((Long) arg).longValue());
            else if (arg instanceof Boolean)
                out.writeBoolean(((Boolean) arg).booleanValue());
            else
            {
                byte[] bytes = (byte[]) arg;
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
    }

    /**
     * A ping; the body is the 8-byte request id the reply carries back.
     */
    public IMgram buildPingRequest(byte[] id, int priority)
    {
        Mgram mg = new Mgram(Mgram.TYPE_PING);
        mg.setPriority(priority);
        mg.setBody(id);
        return mg;
    }

    public IMgram buildPingReply(IMgram request)
    {
        Mgram mg = new Mgram(Mgram.TYPE_PING_REPLY);
        mg.setBody(((Mgram) request).getBody());
        return mg;
    }

    /**
     * An acknowledgement of the frame with the given tracking number; err 0 means success.
     */
    public Mgram buildAck(long trackingNumber, long clientId, int err)
    {
        Mgram mg = new Mgram(Mgram.TYPE_ACK);
        AckPayload ack = (AckPayload) mg.getPayload();
        ack.setTrackingNumber(trackingNumber);
        ack.setClientID(clientId);
        ack.setErr((short) err);
        return mg;
    }

    /**
     * An operation frame that carries the frames added through its operation handle.
     */
    public Mgram buildOperation(int operationType)
    {
        Mgram mg = new Mgram(Mgram.TYPE_OPERATION);
        mg.getOperationHandle().setOperationType(operationType);
        return mg;
    }
}
