package progress.message.client;

// The user's password has expired.
public class EPasswordExpired extends EGeneralException
{
    public EPasswordExpired(String message)
    {
        super(message);
    }
}
