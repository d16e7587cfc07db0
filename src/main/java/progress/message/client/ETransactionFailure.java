package progress.message.client;

// A transaction could not be completed; the error id tells why.
public class ETransactionFailure extends EGeneralException
{
    public ETransactionFailure(String message)
    {
        super(message);
    }

    public ETransactionFailure(int errorId, String message)
    {
        super(errorId, message);
    }
}
