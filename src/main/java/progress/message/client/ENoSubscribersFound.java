package progress.message.client;

// No subscriber was found for the message.
public class ENoSubscribersFound extends EGeneralException
{
    public ENoSubscribersFound(String message)
    {
        super(message);
    }
}
