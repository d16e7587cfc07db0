package progress.message.client;

// The broker's session version is older than the client accepts.
public class EBrokerVersionMismatch extends EGeneralException
{
    public EBrokerVersionMismatch(String message, int brokerVersion, int clientVersion)
    {
        super(message + " (broker " + brokerVersion + ", client " + clientVersion + ")");
    }
}
