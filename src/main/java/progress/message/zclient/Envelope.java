package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.v25.Mgram;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;

/**
 * One message as the client sends or receives it: its frame, a stream view of the body, and what
 * the JMS layer keeps beside the body. That part travels in the frame's sideband:
 * short body type, UTF extended type ("" for none), int length and the header bytes.
 */
public class Envelope implements Cloneable
{
    private Message message;
    private short bodyType = 0;
    private String extendedType = null;
    private byte[] headerBytes = null;

    /** sent to a queue rather than a topic */
    private boolean queue = false;

    /** the connection a received message came on */
    private Connection receiver = null;
    private boolean userAcked = false;

    /** the envelopes sent together with this one, this one first; null when it is not a batch */
    private LinkedList batch = null;

    public Envelope(Message message)
    {
        this.message = message;
    }

    /**
     * Wraps a frame that was read from a stream or from a broker link.
     */
    public Envelope(IMgram mgram, boolean received, Connection connection, MessageHandler handler)
    {
        this.message = new Message((Mgram) mgram);
        this.receiver = connection;
        readSideband();
    }

    private void readSideband()
    {
        byte[] data = getMgramV25().getSidebandData();
        if (data == null)
            return;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            bodyType = in.readShort();
            String ext = in.readUTF();
            extendedType = ext.length() == 0 ? null : ext;
            headerBytes = new byte[in.readInt()];
            in.readFully(headerBytes);
        }
        catch (IOException e)
        {
            throw new EAssertFailure("Malformed sideband: " + e);
        }
    }

    /**
     * Writes the body type, extended type and header bytes into the frame's sideband.
     */
    public void syncEnvelopeData() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(bodyType);
        out.writeUTF(extendedType == null ? "" : extendedType);
        byte[] header = headerBytes == null ? new byte[0] : headerBytes;
        out.writeInt(header.length);
        out.write(header);
        getMgramV25().setSidebandData(bytes.toByteArray());
    }

    public Message getMessage()
    {
        return message;
    }

    public IMgram getMgram()
    {
        return message.getMgram();
    }

    Mgram getMgramV25()
    {
        return message.getMgram();
    }

    public short getBodyType()
    {
        return bodyType;
    }

    public void setBodyType(short bodyType)
    {
        this.bodyType = bodyType;
    }

    public String getExtendedType()
    {
        return extendedType;
    }

    public void setExtendedType(String extendedType)
    {
        this.extendedType = extendedType;
    }

    /**
     * The header and property block the JMS layer keeps beside the body; null when it has none.
     */
    public byte[] getHeaderBytes()
    {
        return headerBytes;
    }

    public void setHeaderBytes(byte[] headerBytes)
    {
        this.headerBytes = headerBytes;
    }

    /**
     * The frame is written without protection.
     */
    public void setNonSecure()
    {
        getMgramV25().clearSecurity();
    }

    /**
     * The raw destination address, length prefix included, and its format (0 to 3).
     */
    public byte[] getDestAddr()
    {
        return getMgramV25().getDestinationAddress();
    }

    public int getDestAddrFmt()
    {
        return getMgramV25().getDestinationAddressFormat();
    }

    /**
     * The envelope is sent to the queue its subject names.
     */
    public void setQueue(boolean queue)
    {
        this.queue = queue;
    }

    boolean isQueue()
    {
        return queue;
    }

    public int getPriority()
    {
        return getMgramV25().getPriority();
    }

    public void setPriority(int priority)
    {
        getMgramV25().setPriority(priority);
    }

    /**
     * The broker's tracking number of a received message, by which it is acknowledged.
     */
    public long getTrackingNumber()
    {
        return getMgramV25().getTrackingNumber();
    }

    /**
     * Whether the broker delivered the message before without its being acknowledged.
     */
    public boolean isRedelivered()
    {
        return getMgramV25().isRedelivered();
    }

    /**
     * The client id of the connection the message was published on.
     */
    public long getSenderClientId()
    {
        return ArrayUtil.readLong(getMgramV25().getMessageId(), 0);
    }

    /**
     * The client id of the connection the message was received on.
     */
    public long getReceiverClientId()
    {
        return receiver == null ? 0 : receiver.getClientId();
    }

    /**
     * The application acknowledged the message itself.
     */
    public void setUserAcked()
    {
        userAcked = true;
    }

    /**
     * A handler is done with a received message. Acknowledged here, unless the application
     * already did so, it is not delivered again; otherwise the broker delivers a guaranteed
     * message again once its subscription ends.
     */
    public void handlerDone(boolean guaranteed, boolean acknowledge) throws EGeneralException
    {
        if (guaranteed && acknowledge && !userAcked && receiver != null)
        {
            new Session(receiver, false).acknowledge(this, true);
            userAcked = true;
        }
    }

    /**
     * Brings the sideband up to date before the envelope joins a batch.
     */
    public void syncEnvelopeBatch()
    {
        try
        {
            syncEnvelopeData();
        }
        catch (IOException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }

    /**
     * Makes this envelope the head of a batch sent in the given transaction.
     */
    public void setTxnBatchable(int tid)
    {
        batch = new LinkedList();
        batch.add(this);
    }

    public void addToBatch(Envelope envelope)
    {
        batch.add(envelope.protectedClone());
    }

    LinkedList getBatch()
    {
        return batch;
    }

    /**
     * A copy over its own frame, sharing the frame's arrays until either side changes them; the
     * body is read on from the same position.
     */
    public Object protectedClone()
    {
        try
        {
            Envelope copy = (Envelope) super.clone();
            copy.message = message.cloneOver(getMgramV25().protectedClone());
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }
}
