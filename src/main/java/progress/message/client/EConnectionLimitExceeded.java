package progress.message.client;

// The broker has reached its limit of connections.
public class EConnectionLimitExceeded extends EGeneralException
{
    public EConnectionLimitExceeded(String message)
    {
        super(message);
    }
}
