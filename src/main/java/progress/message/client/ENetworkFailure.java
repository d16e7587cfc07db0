package progress.message.client;

// The link to the broker failed.
public class ENetworkFailure extends EGeneralException
{
    public ENetworkFailure()
    {
    }

    public ENetworkFailure(int errorId, String message)
    {
        super(errorId, message);
    }
}
