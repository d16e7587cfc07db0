package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.v25.AckPayload;
import progress.message.msg.v25.Mgram;
import progress.message.zclient.EMgramFormatError;

/**
 * Reads frames from a stream and builds the frames client and broker send. The frame layout is
 * described on progress.message.msg.v25.Mgram.
 */
public class MgramFactory
{
    private static final MgramFactory factory = new MgramFactory();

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
