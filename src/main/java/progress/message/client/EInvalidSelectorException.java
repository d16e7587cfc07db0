package progress.message.client;

// The message selector cannot be parsed.
public class EInvalidSelectorException extends EGeneralException
{
    public EInvalidSelectorException(String message)
    {
        super(message);
    }
}
