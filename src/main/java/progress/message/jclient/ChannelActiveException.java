package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A commit that the broker could not finish because the transaction's channel is still active;
 * the time tells how long it was.
 */
public class ChannelActiveException extends JMSException
{
    private final long time;

    public ChannelActiveException(String reason, long time)
    {
        super(reason);
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }
}
