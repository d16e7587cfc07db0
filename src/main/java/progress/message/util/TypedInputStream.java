/*
 * Extends DataInputStream to read back what TypedOutputStream writes. readObject reads a one-byte
 * type code, then the value in the matching DataInput form, and returns primitives boxed.
 */
package progress.message.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what TypedOutputStream writes; readObject decodes the type codes as ArrayUtil.readObject
 * does.
 */
public class TypedInputStream extends DataInputStream
{
  public TypedInputStream(InputStream in)
  {
    super(in);
  }

  public String readString() throws IOException
  {
    return readUTF();
  }

  /**
   * Fills b completely.
   */
  public void readBytes(byte [] b) throws IOException
  {
    readFully(b);
  }

  public Object readObject() throws IOException
  {
    // Codes 0 to 9 mirror TypedOutputStream.writeObject; e.g. the bytes 04 00 00 00 2A give
    // Integer 42.
    switch (readByte())
    {
    case 0:
      return Boolean.valueOf(readBoolean());
    case 1:
      return Byte.valueOf(readByte());
    case 2:
      return Short.valueOf(readShort());
    case 3:
      return Character.valueOf(readChar());
    case 4:
      return Integer.valueOf(readInt());
    case 5:
      return Long.valueOf(readLong());
    case 6:
      return Float.valueOf(readFloat());
    case 7:
      return Double.valueOf(readDouble());
    case 8:
      return readUTF();
    case 9:
      // The 4-byte length comes first; readFully then blocks until the array is filled or throws
      // EOFException.
      byte [] b = new byte[readInt()];
      readFully(b);
      return b;
    case 10:
    // Codes 10 and 11 carry no payload and both read back as the empty string; writeObject never
    // writes them.
    case 11:
      return "";
    default:
      // The code byte has already been consumed when this is thrown.
      throw new IOException("Unexpected type code found in stream");
    }
  }
}
