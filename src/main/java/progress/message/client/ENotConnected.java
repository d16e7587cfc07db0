package progress.message.client;

// The connection is not connected.
public class ENotConnected extends EGeneralException
{
    public ENotConnected()
    {
    }
}
