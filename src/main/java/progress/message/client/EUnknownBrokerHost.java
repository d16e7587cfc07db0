package progress.message.client;

// The broker's host name cannot be resolved.
public class EUnknownBrokerHost extends EGeneralException
{
    public EUnknownBrokerHost(String message)
    {
        super(message);
    }
}
