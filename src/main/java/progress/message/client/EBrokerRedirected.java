package progress.message.client;

// The broker sent the client on to another broker.
public class EBrokerRedirected extends EGeneralException
{
    public EBrokerRedirected(String message)
    {
        super(message);
    }
}
