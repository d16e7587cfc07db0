package progress.message.client;

// No XA branch is registered under the xid.
public class EXAThereIsNoXidException extends EGeneralException
{
    public EXAThereIsNoXidException(String message)
    {
        super(message);
    }
}
