package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramBrokerHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/**
 * One frame of the broker protocol, version 25. This is the one place the frame layout is
 * defined; client and broker both read and write frames through it.
 *
 * <pre>
 * byte  version          25
 * byte  type             the TYPE_ constants below
 * byte  flags            bit0 message id, bit1 guaranteed (tracking number), bit2 transaction id,
 *                        bit3 secure, bit4 redelivered, bits 5-6 request/reply field type (0, 2, 3)
 * byte  address          low nibble destination address format (0 none, 1 UTF, 2 fixed, 3 var),
 *                        high nibble priority
 * byte  security         1 on a secure frame: encrypted under its link's key
 * byte  pad length       bytes of pad after the payload of a secure frame
 * [8 bytes message key]  secure frames only
 * int   payload length   the DynamicHeader
 * payload                AckPayload for TYPE_ACK, DefaultPayload for every other type
 * [pad]                  secure frames only
 * [int count, then count whole frames]   operation frames (type 25) only: the frames they carry
 * </pre>
 *
 * All numbers are big-endian. Control frames carry their arguments in the body, written and read
 * through the payload's stream handles; see MgramFactory for each one.
 *
 * A secure frame (a message to a destination that needs protection) has its whole payload and
 * its pad encrypted (zclient.MessageProtection) with the message key as IV. The pad fills the
 * payload up to whole 8-byte cipher blocks and ends with an 8-byte check value; it is read with
 * the payload, and the payload is parsed once decryptWithMessageKey has decrypted it.
 */
public class Mgram implements IMgram, IMgramBrokerHandle, Cloneable
{
    public static final byte VERSION = 25;

    /** client to broker: open a link (application id, user, parent client id) */
    public static final byte TYPE_CONNECT = 1;
    /** a message published by a client or delivered by the broker */
    public static final byte TYPE_DATA = 2;
    /** broker to client: the answer to TYPE_CONNECT; ahead of it the broker sends the link's QoP
     * cache message (MgramFactory.buildQopCache), which the client takes before the link is up */
    public static final byte TYPE_CONNECT_REPLY = 3;
    public static final byte TYPE_PING = 4;
    public static final byte TYPE_PING_REPLY = 5;
    /** either side: the link ends */
    public static final byte TYPE_DISCONNECT = 6;
    /** client to broker: a request with an operation code in its body, answered by TYPE_ACK */
    public static final byte TYPE_CONTROL = 7;
    /** broker to client: the answer to a TYPE_CONTROL that returns data */
    public static final byte TYPE_CONTROL_REPLY = 8;
    /** an acknowledgement: tracking number, error code and client id */
    public static final byte TYPE_ACK = 9;
    /** a frame that carries other frames */
    public static final byte TYPE_OPERATION = 25;

    static final int FLAG_ID = 1;
    static final int FLAG_GUARANTEED = 2;
    static final int FLAG_TXN = 4;
    static final int FLAG_SECURE = 8;
    static final int FLAG_REDELIVERED = 16;

    static final int FIXED_HEADER_SIZE = 6;
    static final int KEY_SIZE = 8;
    /** the cipher block of a secure frame's payload and pad, and the size of the pad's check value */
    static final int BLOCK_SIZE = 8;

    static final int BASE_SIZE = MemoryUtil.estimateBaseSize(Mgram.class);

    private byte type;
    private int flags;
    private int destFormat;
    private int priority;
    private byte security;
    private int padLength;
    private byte[] messageKey;
    private int status;

    private DynamicHeader header;
    private Payload payload;

    /**
     * A new frame of the given type, complete as far as its length header is concerned.
     */
    public Mgram(byte type)
    {
        this.type = type;
        header = new DefaultDynamicHeader(this);
        payload = newPayload();
        status = 3;
    }

    private Mgram()
    {
    }

    private Payload newPayload()
    {
        return type == TYPE_ACK ? (Payload) new AckPayload(this) : new DefaultPayload(this);
    }

    /**
     * Reads one whole frame. A frame that breaks the layout is an EMgramFormatError; a stream that
     * ends before the first byte is an EOFException.
     */
    public static Mgram readFrom(InputStream in) throws IOException, EMgramFormatError
    {
        int version = in.read();
        if (version < 0)
            throw new EOFException();
        if (version != VERSION)
            throw new EMgramFormatError("Unknown frame version: " + version);

        Mgram mg = new Mgram();
        byte[] fixed = new byte[FIXED_HEADER_SIZE - 1];
        StreamUtil.readBytes(in, fixed, 0, fixed.length);
        mg.type = fixed[0];
        mg.flags = fixed[1] & 0xFF;
        mg.destFormat = fixed[2] & 0x0F;
        mg.priority = (fixed[2] & 0xF0) >>> 4;
        mg.security = fixed[3];
        mg.padLength = fixed[4] & 0xFF;
        if (mg.isSecure())
        {
            mg.messageKey = new byte[KEY_SIZE];
            StreamUtil.readBytes(in, mg.messageKey, 0, KEY_SIZE);
        }
        mg.status = 1;

        mg.header = new DefaultDynamicHeader(mg);
        mg.header.readHeader(in);
        int length = mg.header.getMessageLength();
        new StreamUtilCounter(true).checkMessageLegth(length);

        // The payload and its pad are read whole first, so a payload that reads more or less than
        // its length cannot take bytes of the next frame.
        byte[] buf = new byte[length + (mg.isSecure() ? mg.padLength : 0)];
        StreamUtil.readBytes(in, buf, 0, buf.length);
        ByteArrayInputStream bin = new ByteArrayInputStream(buf);
        mg.payload = mg.newPayload();
        if (mg.isSecure() && mg.payload instanceof DefaultPayload)
        {
            // encrypted: kept whole, pad included, until decryptWithMessageKey
            ((DefaultPayload) mg.payload).setRawBuffer(buf);
            ((DefaultPayload) mg.payload).markEncrypted();
        }
        else
        {
            try
            {
                mg.payload.readFromStream(bin, new StreamUtilCounter(true));
            }
            catch (EOFException e)
            {
                throw new EMgramFormatError("Frame of type " + mg.type + " is shorter than its payload");
            }
            if (bin.available() != 0)
                throw new EMgramFormatError("Frame of type " + mg.type + " is longer than its payload");
        }

        if (mg.type == TYPE_OPERATION)
        {
            int count = StreamUtil.readInt(in);
            new StreamUtilCounter(true).checkMessageLegth(count);
            for (int i = 0; i < count; i++)
                ((DefaultPayload) mg.payload).addMgram(readFrom(in));
        }
        return mg;
    }

    public void writeMgramToStream(OutputStream out) throws IOException
    {
        byte[] fixed = new byte[FIXED_HEADER_SIZE];
        fixed[0] = VERSION;
        fixed[1] = type;
        fixed[2] = (byte) flags;
        fixed[3] = (byte) ((destFormat & 0x0F) | ((priority & 0x0F) << 4));
        fixed[4] = security;
        fixed[5] = (byte) padLength;
        out.write(fixed);
        if (isSecure())
            out.write(getMessageKey());
        header.writeLength(out);
        payload.writeToStream(out);
        if (type == TYPE_OPERATION)
        {
            LinkedList list = ((DefaultPayload) payload).getMgramList();
            StreamUtil.writeInt(list == null ? 0 : list.size(), out);
            if (list != null)
            {
                for (Iterator it = list.iterator(); it.hasNext();)
                    ((IMgram) it.next()).writeMgramToStream(out);
            }
        }
    }

    public void sync()
    {
        payload.length();
    }

    public int serializedLength()
    {
        int len = FIXED_HEADER_SIZE + (isSecure() ? KEY_SIZE + padLength : 0) + header.headerLength()
            + getPayloadLength();
        if (type == TYPE_OPERATION)
            len += 4 + ((DefaultPayload) payload).getMgramListSerializedLength();
        return len;
    }

    public int networkLength()
    {
        return serializedLength();
    }

    public int memoryLength()
    {
        return BASE_SIZE + header.memoryLength() + payload.memoryLength();
    }

    public IAckHandle getAckHandle()
    {
        return payload instanceof AckPayload ? (AckPayload) payload : null;
    }

    public IMgramBrokerHandle getBrokerHandle()
    {
        return this;
    }

    /**
     * Frames are signed only under message protection, which this client does not offer.
     */
    public void macMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException
    {
        throw new ESecurityGeneralException("Message protection is not available");
    }

    public void macHeaderWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException
    {
        throw new ESecurityGeneralException("Message protection is not available");
    }

    /**
     * A copy that shares the payload's arrays until either side changes them.
     */
    public Mgram protectedClone()
    {
        try
        {
            Mgram mg = (Mgram) super.clone();
            mg.header = (DynamicHeader) header.protectedClone(mg);
            mg.payload = payload instanceof DefaultPayload
                ? (Payload) ((DefaultPayload) payload).protectedClone(mg)
                : (Payload) payload.clone(mg);
            return mg;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }

    public void dump()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized (log)
        {
            log.println("Mgram type " + type + ", flags " + flags + ", priority " + priority);
            header.dumpHeader();
            payload.dump();
        }
    }

    // --- fixed header

    public byte getType()
    {
        return type;
    }

    public boolean hasID()
    {
        return (flags & FLAG_ID) != 0;
    }

    public boolean isGuarenteed()
    {
        return (flags & FLAG_GUARANTEED) != 0;
    }

    public boolean hasTxn()
    {
        return (flags & FLAG_TXN) != 0;
    }

    public boolean isSecure()
    {
        return (flags & FLAG_SECURE) != 0;
    }

    /**
     * Drops the protection settings, so the frame is written in the clear.
     */
    public void clearSecurity()
    {
        setFlag(FLAG_SECURE, false);
        security = 0;
        padLength = 0;
        messageKey = null;
    }

    public boolean isRedelivered()
    {
        return (flags & FLAG_REDELIVERED) != 0;
    }

    public void setRedelivered(boolean redelivered)
    {
        setFlag(FLAG_REDELIVERED, redelivered);
    }

    public boolean isRequest()
    {
        return getRequestReplyFieldType() != 0;
    }

    public int getRequestReplyFieldType()
    {
        return (flags >>> 5) & 3;
    }

    public byte getSecurity()
    {
        return security;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getDestinationAddressFormat()
    {
        return destFormat;
    }

    public int getReplyToAddressFormat()
    {
        return payload instanceof DefaultPayload ? ((DefaultPayload) payload).getReplyAddressFormat() : 0;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getMessageLength()
    {
        return header.getMessageLength();
    }

    public int getPayloadLength()
    {
        return payload.length();
    }

    public int getMessagePad()
    {
        return padLength;
    }

    /**
     * The pad of a frame about to be encrypted: enough to fill the last 8-byte cipher block, and an
     * 8-byte check value; none where the protection takes no pad. An encrypted frame keeps its pad.
     */
    public void recalculatePad(IMessageProtection protection)
    {
        if (payload instanceof DefaultPayload && ((DefaultPayload) payload).isEncrypted())
            return;
        padLength = protection.isSonicCipherSuite()
            ? BLOCK_SIZE + (BLOCK_SIZE - getPayloadLength() % BLOCK_SIZE) % BLOCK_SIZE : 0;
    }

    /**
     * Marks the frame secure, with the given message key; its payload is then encrypted with it.
     */
    public void setSecurity(byte security, byte[] messageKey)
    {
        setFlag(FLAG_SECURE, true);
        this.security = security;
        this.messageKey = messageKey;
    }

    /**
     * Decrypts a secure frame that was read, and parses its payload; the frame is plain from then
     * on. A payload that fails its check is parsed all the same (so that its refusal can name its
     * tracking number), and the failure is thrown.
     */
    public void decryptWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException
    {
        try
        {
            ((DefaultPayload) payload).decryptMessageWithMessageKey(protection);
        }
        finally
        {
            clearSecurity();
        }
    }

    public byte[] getMessageKey()
    {
        if (messageKey == null)
            messageKey = new byte[KEY_SIZE];
        return messageKey;
    }

    /**
     * Asserts that this is an operation frame, before its operation view is used.
     */
    public void assertOperationFrame()
    {
        if (type != TYPE_OPERATION)
            throw new EAssertFailure("Not an operation frame: type " + type);
    }

    private void setFlag(int flag, boolean on)
    {
        flags = on ? (flags | flag) : (flags & ~flag);
    }

    // --- payload

    public Payload getPayload()
    {
        return payload;
    }

    private DefaultPayload defaultPayload()
    {
        if (!(payload instanceof DefaultPayload))
            throw new EAssertFailure("No default payload in a frame of type " + type);
        return (DefaultPayload) payload;
    }

    public IOperationHandle getOperationHandle()
    {
        return defaultPayload().asOperationHandle();
    }

    public ObjectInput getPayloadInputStreamHandle()
    {
        return defaultPayload().getPayloadInputStreamHandle();
    }

    public ObjectOutput getPayloadOutputStreamHandle()
    {
        return defaultPayload().getPayloadOutputStreamHandle();
    }

    public String getSubject()
    {
        return payload instanceof DefaultPayload ? ((DefaultPayload) payload).getSubject() : null;
    }

    public void setSubject(String subject)
    {
        defaultPayload().setSubject(subject);
    }

    public byte[] getBody()
    {
        return defaultPayload().getBody();
    }

    public void setBody(byte[] body)
    {
        defaultPayload().setBody(body, body == null ? 0 : body.length);
    }

    /**
     * The tracking number of a guaranteed frame; setting one makes the frame guaranteed.
     */
    public void setTrackingNumber(long trackingNumber)
    {
        setFlag(FLAG_GUARANTEED, true);
        payload.setGuarenteed(trackingNumber);
    }

    public long getTrackingNumber()
    {
        return payload.getGuarenteedTrackingNum();
    }

    public void setTxnId(int txnId)
    {
        setFlag(FLAG_TXN, true);
        if (payload instanceof AckPayload)
            ((AckPayload) payload).setTxn(txnId);
        else
            defaultPayload().setTxn(txnId);
    }

    /**
     * The frame no longer belongs to a transaction.
     */
    public void clearTxnId()
    {
        setFlag(FLAG_TXN, false);
        defaultPayload().clearTxn();
    }

    public int getTxnId()
    {
        return payload instanceof AckPayload ? ((AckPayload) payload).getTxnId() : defaultPayload().getTxnId();
    }

    /**
     * The 16-byte message id; setting one makes the frame carry it.
     */
    public void setMessageId(byte[] id)
    {
        setFlag(FLAG_ID, true);
        defaultPayload().setMessageId(id);
    }

    public byte[] getMessageId()
    {
        return defaultPayload().getMessageId();
    }

    /**
     * Makes the frame a request whose answer goes to the given var format address.
     */
    public void setReplyTo(byte[] address, String replyString, int replyPriority)
    {
        flags = (flags & ~0x60) | (2 << 5);
        DefaultPayload p = defaultPayload();
        p.setReplyAddress(address, replyString);
        p.setReplyPriority(replyPriority);
    }

    public byte[] getReplyAddress()
    {
        return defaultPayload().getReplyAddressBytes();
    }

    public String getReplyString()
    {
        return defaultPayload().getReplyString();
    }

    public int getReplyPriority()
    {
        return defaultPayload().getReplyPriority();
    }

    public void setDestinationAddress(byte[] address, int format)
    {
        destFormat = format;
        defaultPayload().setDestinationAddress(address);
    }

    public byte[] getDestinationAddress()
    {
        return defaultPayload().getDestinationAddress();
    }

    /**
     * The data of the sideband block, or null when the frame has none.
     */
    public byte[] getSidebandData()
    {
        DefaultPayload p = defaultPayload();
        return p.hasSideband() ? ((SidebandData) p.getSideband()).getData() : null;
    }

    public void setSidebandData(byte[] data)
    {
        DefaultPayload p = defaultPayload();
        p.createSideband();
        ((SidebandData) p.getSideband()).setData(data);
    }
}
