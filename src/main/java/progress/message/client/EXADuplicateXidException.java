package progress.message.client;

// An XA branch with the same xid is already registered.
public class EXADuplicateXidException extends EGeneralException
{
    public EXADuplicateXidException(String message)
    {
        super(message);
    }
}
