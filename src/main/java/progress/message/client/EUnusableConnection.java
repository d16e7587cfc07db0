package progress.message.client;

// The connection cannot be used, for example after it was closed.
public class EUnusableConnection extends EGeneralException
{
    public EUnusableConnection(String message)
    {
        super(message);
    }
}
