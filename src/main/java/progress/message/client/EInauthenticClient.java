package progress.message.client;

// The broker refused the client's user name or password.
public class EInauthenticClient extends EGeneralException
{
    public EInauthenticClient(String message)
    {
        super(message);
    }
}
