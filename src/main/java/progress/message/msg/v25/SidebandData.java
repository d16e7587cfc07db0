/*
 * Keeps the whole serialized block, length prefix included, in one array; the default array is
 * just the prefix 0,0,0,4, meaning no data. setData builds a new prefixed array and marks it dirty
 * until sync. fromByteArray and setSidebandBuffer replace the array without changing dirty, and
 * the read-only flag guards only setData.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISidebandData;

/**
 * The sideband block of a data frame: a 4-byte total length (itself included), then the data.
 */
public class SidebandData implements ISidebandData, Cloneable
{
    private byte[] buffer = new byte[] {0, 0, 0, 4};
    private boolean dirty = false;
    private boolean readOnly = false;

    public SidebandData()
    {
    }

    public Object clone()
    {
        SidebandData copy = (SidebandData) shallowClone();
        // Unlike shallowClone, this gives the copy its own array, so writes into one raw buffer do
        // not show in the other.
        copy.buffer = buffer.clone();
        return copy;
    }

    public Object shallowClone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void sync()
    {
        dirty = false;
    }

    public void setReadOnly()
    {
        readOnly = true;
    }

    public void disableReadOnly()
    {
        readOnly = false;
    }

    public void setSidebandBuffer(byte[] buf)
    {
        buffer = buf;
    }

    public void fromByteArray(byte[] buf, int offset)
    {
        // The four bytes at offset hold the block's total length, so a length of 9 copies the
        // prefix plus 5 data bytes.
        int len = ArrayUtil.readInt(buf, offset);
        buffer = new byte[len];
        System.arraycopy(buf, offset, buffer, 0, len);
    }

    public byte[] getRawSidebandBuffer()
    {
        return buffer;
    }

    public int getSerializedLength()
    {
        return buffer.length;
    }

    public int memoryLength()
    {
        return buffer.length + 16;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        os.write(buffer, 0, buffer.length);
    }

    /**
     * Returns the data after the length prefix.
     */
    public byte[] getData()
    {
        // For the default 4-byte buffer this gives an empty array.
        byte[] data = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, data, 0, data.length);
        return data;
    }

    public void setData(byte[] data)
    {
        if (readOnly)
            throw new EAssertFailure("Sideband is read only");
        byte[] buf = new byte[data.length + 4];
        // The prefix counts itself: 3 data bytes give a buf.length of 7, and 7 is written at
        // offset 0.
        ArrayUtil.writeInt(buf, 0, buf.length);
        System.arraycopy(data, 0, buf, 4, data.length);
        buffer = buf;
        dirty = true;
    }
}
