package progress.message.client;

// The broker rolled the transaction back.
public class ETransactionRollbackByBroker extends ETransactionFailure
{
    public ETransactionRollbackByBroker(String message)
    {
        super(message);
    }
}
