/*
 * Checks that values written by TypedOutputStream are read back the same by ArrayUtil.readObject
 * from a byte array and by TypedInputStream from a stream. It also checks that
 * ArrayUtil.getObjectSize steps exactly from one value to the next.
 */
package progress.message.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ArrayUtilTest
{
    @Test
    public void typedValuesRoundTripForEveryTypeCode() throws Exception
    {
        // Order matters: each value's type code is its index, from Boolean at 0 to byte[] at 9, as
        // the buf[offset] check below asserts.
        Object[] values = {
            Boolean.TRUE, Byte.valueOf((byte)-7), Short.valueOf((short)-300), Character.valueOf('\u1280'),
            Integer.valueOf(-123456), Long.valueOf(1L << 40), Float.valueOf(1.5f), Double.valueOf(-2.25),
            "gr\u00fc\u00dfe", new byte[] {1, 2, (byte)0xff}
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TypedOutputStream out = new TypedOutputStream(bytes);
        for (Object v : values)
        {
            out.writeObject(v);
        }
        // Two raw bytes written as bare type codes 10 and 11 with no body; both readers must
        // decode each one as an empty string one byte long.
        out.write(new byte[] {10, 11});
        out.flush();
        byte[] buf = bytes.toByteArray();

        Object[] expected = new Object[values.length + 2];
        System.arraycopy(values, 0, expected, 0, values.length);
        expected[values.length] = "";
        expected[values.length + 1] = "";

        TypedInputStream in = new TypedInputStream(new ByteArrayInputStream(buf));
        int offset = 0;
        for (int code = 0; code < expected.length; code++)
        {
            assertEquals(code, buf[offset]);
            Object fromArray = ArrayUtil.readObject(buf, offset);
            Object fromStream = in.readObject();
            // byte[] uses identity equals, so code 9 needs assertArrayEquals.
            if (code == 9)
            {
                assertArrayEquals((byte[])expected[code], (byte[])fromArray);
                assertArrayEquals((byte[])expected[code], (byte[])fromStream);
            }
            else
            {
                assertEquals(expected[code], fromArray);
                assertEquals(expected[code], fromStream);
            }
            // The size includes the type byte, so offset lands on the next type code; ending
            // exactly at buf.length, with the stream returning -1, shows nothing is left over.
            offset += ArrayUtil.getObjectSize(buf, offset);
        }
        assertEquals(buf.length, offset);
        assertEquals(-1, in.read());
    }
}
