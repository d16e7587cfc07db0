package progress.message.msg;

/**
 * The window view of an acknowledgement: up to which tracking numbers the peer has received and
 * stored.
 */
public interface IWindowAckHandle
{
    public long getReceiptTrackingNumber();

    public void setReceiptTrackingNumber(long receiptTrackingNumber);

    public long getStorageTrackingNumber();

    public void setStorageTrackingNumber(long storageTrackingNumber);

    public String windowAckSummaryString();
}
