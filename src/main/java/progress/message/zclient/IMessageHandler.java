package progress.message.zclient;

/**
 * Takes the messages a MessageHandler delivers.
 */
public interface IMessageHandler
{
    public void handleMessage(Session session, Envelope envelope);
}
