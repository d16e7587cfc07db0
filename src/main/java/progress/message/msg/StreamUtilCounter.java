package progress.message.msg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Big-endian reads that count the bytes taken from the stream, so a payload knows how much of the
 * length its header declared is left for the body.
 */
public class StreamUtilCounter
{
    /** the largest payload a strict counter accepts */
    public static final int MAX_LENGTH = 64 * 1024 * 1024;

    private final boolean strict;
    private int counter = 0;

    /**
     * @param strict when true, lengths above MAX_LENGTH are format errors too
     */
    public StreamUtilCounter(boolean strict)
    {
        this.strict = strict;
    }

    public byte readByte(InputStream in) throws IOException
    {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        counter++;
        return (byte)b;
    }

    public int readInt(InputStream in) throws IOException
    {
        int v = StreamUtil.readInt(in);
        counter += 4;
        return v;
    }

    public long readLong(InputStream in) throws IOException
    {
        long high = StreamUtil.readInt(in) & 0xFFFFFFFFL;
        long low = StreamUtil.readInt(in) & 0xFFFFFFFFL;
        counter += 8;
        return (high << 32) | low;
    }

    public long read6ByteLong(InputStream in) throws IOException
    {
        long v = StreamUtil.read6ByteLong(in);
        counter += 6;
        return v;
    }

    /**
     * Returns the 2-byte length followed by the modified UTF-8 bytes, as they stood in the stream.
     */
    public byte[] readUTFString(InputStream in) throws IOException
    {
        byte first = readByte(in);
        byte second = readByte(in);
        int len = ((first & 0xFF) << 8) | (second & 0xFF);
        byte[] utf = new byte[len + 2];
        utf[0] = first;
        utf[1] = second;
        readBytes(in, utf, 2, len);
        return utf;
    }

    public void readBytes(InputStream in, byte[] buf, int off, int len) throws IOException
    {
        StreamUtil.readBytes(in, buf, off, len);
        counter += len;
    }

    public void skip(InputStream in, int len) throws IOException
    {
        readBytes(in, new byte[len], 0, len);
    }

    public int getCounter()
    {
        return counter;
    }

    public void resetCounter()
    {
        counter = 0;
    }

    /**
     * Refuses a length read from a frame that cannot be right: negative, or too large for a
     * strict counter.
     */
    public void checkMessageLegth(int length) throws EMgramFormatError
    {
        if (length < 0 || (strict && length > MAX_LENGTH))
            throw new EMgramFormatError("Invalid length: " + length);
    }
}
