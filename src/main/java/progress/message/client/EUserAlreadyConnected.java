package progress.message.client;

// The same user and application id is already connected.
public class EUserAlreadyConnected extends EGeneralException
{
    public EUserAlreadyConnected(String message)
    {
        super(message);
    }
}
