package progress.message.xa;

/**
 * A prepared global transaction the broker holds: its Xid and the broker's transaction id.
 */
public class TxnInfo extends XidImpl
{
    private final int tid;

    public TxnInfo(int formatId, byte[] globalTransactionId, byte[] branchQualifier, int tid)
    {
        super(formatId, globalTransactionId, branchQualifier);
        this.tid = tid;
    }

    public int getTid()
    {
        return tid;
    }
}
