/*
 * Holds an XA transaction identifier by value. The constructors copy both byte arrays and the
 * getters return copies, so changing an array cannot alter the Xid or its hash. equals and
 * hashCode compare contents, letting instances serve as map keys, and toString prints both ids as
 * lowercase hex.
 */
package progress.message.xa;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An Xid held by value: two XidImpls, TxnInfo included, are equal when their format id, global
 * transaction id and branch qualifier are; an Xid of another class never is.
 */
public class XidImpl implements Xid
{
    private final int formatId;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    public XidImpl(Xid xid)
    {
        // Copies any Xid implementation into one with value equality; a null id array throws
        // NullPointerException at clone.
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public XidImpl(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId.clone();
        this.branchQualifier = branchQualifier.clone();
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return globalTransactionId.clone();
    }

    public byte[] getBranchQualifier()
    {
        return branchQualifier.clone();
    }

    public boolean equals(Object o)
    {
        // A TxnInfo compares equal to an XidImpl with the same three values, since tid is not
        // checked. A foreign Xid with identical values is never equal.
        if (!(o instanceof XidImpl))
            return false;
        XidImpl x = (XidImpl) o;
        return formatId == x.formatId && Arrays.equals(globalTransactionId, x.globalTransactionId)
            && Arrays.equals(branchQualifier, x.branchQualifier);
    }

    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal ids always hash alike.
        return formatId ^ Arrays.hashCode(globalTransactionId) ^ Arrays.hashCode(branchQualifier);
    }

    public String toString()
    {
        // For example, format id 1, global id {0x0A, 0xFF} and an empty qualifier give "Xid(1,
        // 0aff, )".
        StringBuffer text = new StringBuffer("Xid(").append(formatId).append(", ");
        hex(text, globalTransactionId).append(", ");
        return hex(text, branchQualifier).append(')').toString();
    }

    private static StringBuffer hex(StringBuffer text, byte[] bytes)
    {
        for (int i = 0; i < bytes.length; i++)
            text.append(Character.forDigit((bytes[i] >> 4) & 15, 16)).append(Character.forDigit(bytes[i] & 15, 16));
        return text;
    }
}
