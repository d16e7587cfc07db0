package progress.message.msg;

/**
 * An acknowledgement: the tracking number it answers, an error code and the client id.
 */
public interface IAckHandle
{
    public long getTrackingNumber();

    public short getErr();

    public long getClientID();
}
