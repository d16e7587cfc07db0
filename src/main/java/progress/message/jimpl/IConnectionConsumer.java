package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * The connection consumer a message came through.
 */
public interface IConnectionConsumer
{
    /**
     * Hands a message back to be delivered again.
     */
    public void redeliver(Envelope envelope);

    public boolean isClosing();

    public MessageConsumer getMessageConsumer();
}
