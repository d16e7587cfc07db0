package progress.message.client;

// Message protection (encryption or signing) failed.
public class ESecurityGeneralException extends EGeneralException
{
    public ESecurityGeneralException(String message)
    {
        super(message);
    }
}
