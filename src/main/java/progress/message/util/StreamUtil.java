/*
 * Reads and writes fixed-width integers on streams. Each value is staged in a small byte array and
 * converted by ArrayUtil, so the byte order is whatever ArrayUtil uses. All reads go through
 * readBytes, which loops until the full width has arrived.
 */
package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian reads and writes on streams, in the byte order of ArrayUtil.
 */
public final class StreamUtil
{
  private StreamUtil() {}

  /**
   * Reads exactly len bytes; throws EOFException when the stream ends first.
   */
  public static void readBytes(InputStream in, byte [] buf, int offset, int len) throws IOException
  {
    while (len > 0)
    {
      // read may return fewer bytes than asked for, so the loop advances offset and shrinks len.
      // For example, 4 bytes arriving as 3 and then 1 take two passes; -1 before len reaches 0
      // means the stream ended early.
      int n = in.read(buf, offset, len);
      if (n < 0)
        throw new EOFException();
      offset += n;
      len -= n;
    }
  }

  public static int readInt(InputStream in) throws IOException
  {
    byte [] buf = new byte[4];
    readBytes(in, buf, 0, 4);
    return ArrayUtil.readInt(buf, 0);
  }

  public static long read6ByteLong(InputStream in) throws IOException
  {
    byte [] buf = new byte[6];
    readBytes(in, buf, 0, 6);
    return ArrayUtil.read6ByteLong(buf, 0);
  }

  public static void writeInt(int val, OutputStream out) throws IOException
  {
    byte [] buf = new byte[4];
    ArrayUtil.writeInt(buf, 0, val);
    // Writes all bytes in one call but does not flush, so buffered output may still hold them.
    out.write(buf);
  }

  public static void writeLong(long val, OutputStream out) throws IOException
  {
    byte [] buf = new byte[8];
    ArrayUtil.writeLong(buf, 0, val);
    out.write(buf);
  }

  public static void write6ByteLong(long val, OutputStream out) throws IOException
  {
    byte [] buf = new byte[6];
    ArrayUtil.write6ByteLong(buf, 0, val);
    out.write(buf);
  }
}
