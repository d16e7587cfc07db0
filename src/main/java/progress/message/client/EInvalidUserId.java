package progress.message.client;

// The user id is not valid.
public class EInvalidUserId extends EGeneralException
{
    public EInvalidUserId(String message)
    {
        super(message);
    }
}
