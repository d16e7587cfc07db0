package progress.message.client;

// The broker does not know the transaction.
public class EUnknownTransaction extends EGeneralException
{
    public EUnknownTransaction(String message)
    {
        super(message);
    }
}
