package progress.message.jimpl;

/**
 * Called just after a listener has taken a message.
 */
public interface IAfterDeliveryListener
{
    public void afterDelivery(Session session, Message message);
}
