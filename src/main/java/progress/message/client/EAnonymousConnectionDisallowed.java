package progress.message.client;

// The broker does not accept a connection without a user name.
public class EAnonymousConnectionDisallowed extends EGeneralException
{
    public EAnonymousConnectionDisallowed(String message)
    {
        super(message);
    }
}
