package progress.message.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Strings in the UTF form of the frames: a 2-byte length, then modified UTF-8 (as
 * DataOutput.writeUTF writes it, and ArrayUtil.getUTFString reads it).
 */
public final class StringUtil
{
  private StringUtil() {}

  /**
   * A null string gives the empty form, 00 00.
   */
  public static byte [] stringToUTF(String s) throws UTFDataFormatException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      new DataOutputStream(bytes).writeUTF(s == null ? "" : s);
    }
    catch (UTFDataFormatException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      // a byte array stream does not fail otherwise
      throw new UTFDataFormatException(e.getMessage());
    }
    return bytes.toByteArray();
  }

  public static String UTFToString(byte [] buf, int offset) throws UTFDataFormatException
  {
    try
    {
      return new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset)).readUTF();
    }
    catch (UTFDataFormatException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      // the buffer ends before the length it gives
      throw new UTFDataFormatException("UTF string is truncated");
    }
  }
}
