package progress.message.client;

// The transaction failed because its channel is still active; time is when that was seen.
public class EChannelTransactionFailure extends ETransactionFailure
{
    private long time;

    public EChannelTransactionFailure(String message, long time)
    {
        super(message);
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }
}
