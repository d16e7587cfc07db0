package progress.message.client;

// The broker could not prove who it is.
public class EInauthenticBroker extends EGeneralException
{
    public EInauthenticBroker(String message)
    {
        super(message);
    }
}
