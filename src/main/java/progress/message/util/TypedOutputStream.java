/*
 * Extends DataOutputStream so values can be written with a type tag that
 * TypedInputStream.readObject reads back. writeObject picks the boxed type the value has, writes
 * its one-byte code, then writes the value in DataOutput form. writeString and writeBytes write
 * untagged data, so the reader must expect them in that position.
 */
package progress.message.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values each tagged with its ArrayUtil type code, so that TypedInputStream and
 * ArrayUtil.readObject read them back.
 */
public class TypedOutputStream extends DataOutputStream
{
  public TypedOutputStream(OutputStream out)
  {
    super(out);
  }

  public void writeString(String s) throws IOException
  {
    writeUTF(s);
  }

  /**
   * Writes the bytes alone, without a length.
   */
  public void writeBytes(byte [] b) throws IOException
  {
    // No length precedes the bytes, so the reader must already know the count, e.g. by passing a
    // sized array to TypedInputStream.readBytes.
    write(b);
  }

  public void writeObject(Object o) throws IOException
  {
    // The boxed types are distinct classes, so at most one branch matches. For example, Integer 42
    // is written as 04 00 00 00 2A.
    if (o instanceof Boolean)
    {
      writeByte(0);
      writeBoolean(((Boolean)o).booleanValue());
    }
    else if (o instanceof Byte)
    {
      writeByte(1);
      writeByte(((Byte)o).byteValue());
    }
    else if (o instanceof Short)
    {
      writeByte(2);
      writeShort(((Short)o).shortValue());
    }
    else if (o instanceof Character)
    {
      writeByte(3);
      writeChar(((Character)o).charValue());
    }
    else if (o instanceof Integer)
    {
      writeByte(4);
      writeInt(((Integer)o).intValue());
    }
    else if (o instanceof Long)
    {
      writeByte(5);
      writeLong(((Long)o).longValue());
    }
    else if (o instanceof Float)
    {
      writeByte(6);
      writeFloat(((Float)o).floatValue());
    }
    else if (o instanceof Double)
    {
      writeByte(7);
      writeDouble(((Double)o).doubleValue());
    }
    else if (o instanceof String)
    {
      writeByte(8);
      // writeUTF adds a 2-byte length and throws UTFDataFormatException when the encoded text
      // exceeds 65535 bytes.
      writeUTF((String)o);
    }
    else if (o instanceof byte [])
    {
      writeByte(9);
      // Arrays carry a 4-byte length before the bytes, e.g. {1, 2} becomes 09 00 00 00 02 01 02.
      writeInt(((byte [])o).length);
      write((byte [])o);
    }
    else
      throw new IOException("Cannot write a value of this type: " + o);
  }
}
