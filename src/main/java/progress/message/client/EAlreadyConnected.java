package progress.message.client;

// The connection is already connected.
public class EAlreadyConnected extends EGeneralException
{
    public EAlreadyConnected(String message)
    {
        super(message);
    }
}
