package progress.message.jimpl;

/**
 * Called just before a message is handed to a listener.
 */
public interface IBeforeDeliveryListener
{
    public void beforeDelivery(Session session, Message message);
}
