package progress.message.client;

// A wait for the broker's reply was interrupted.
public class EInterrupted extends EGeneralException
{
    public EInterrupted(String message)
    {
        super(message);
    }
}
