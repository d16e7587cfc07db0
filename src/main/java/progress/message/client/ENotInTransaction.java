package progress.message.client;

// No transaction is open on the session.
public class ENotInTransaction extends EGeneralException
{
    public ENotInTransaction(String message)
    {
        super(message);
    }
}
