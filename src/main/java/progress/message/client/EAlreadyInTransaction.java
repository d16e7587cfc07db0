package progress.message.client;

// A transaction is already open on the session.
public class EAlreadyInTransaction extends EGeneralException
{
    public EAlreadyInTransaction(String message)
    {
        super(message);
    }
}
