package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The sideband block of a data frame. Its serialized form starts with its own 4-byte total length.
 */
public interface ISidebandData
{
    public Object clone();

    public Object shallowClone();

    public boolean isDirty();

    public void sync();

    public void setReadOnly();

    public void disableReadOnly();

    public void setSidebandBuffer(byte[] buf);

    public void fromByteArray(byte[] buf, int offset);

    public byte[] getRawSidebandBuffer();

    public int getSerializedLength();

    public int memoryLength();

    public void writeToStream(OutputStream os) throws IOException;
}
