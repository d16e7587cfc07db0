/*
 * Tests StreamSegment framing: each written segment costs ten bytes of overhead plus two CRC bytes
 * when crcFlags is 1. A reader with the same flags must return the payloads in order through
 * getNextSegmentLength and readSegment. It must reject a stream whose checksum or segment id is
 * wrong.
 */
package progress.message.strm.v1;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import org.junit.Test;

import progress.message.client.EChecksumValidationFailed;

public class StreamSegmentTest
{
    private static byte[] write(byte crcFlags, String... segments) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamSegment writer = new StreamSegment(crcFlags);
        for (String s : segments)
        {
            // Passes the character count as the byte count, which equals the UTF-8 length only
            // because every test string is ASCII.
            writer.writeSegment(out, s.getBytes("UTF-8"), 0, s.length());
        }
        return out.toByteArray();
    }

    private static void assertRoundTrip(byte crcFlags, int crcBytes) throws Exception
    {
        byte[] stream = write(crcFlags, "hello", "", "segment three");
        // Ten bytes per segment plus the CRC bytes, plus 18 payload bytes: 3*12+18 = 54 with CRC
        // and 3*10+18 = 48 without. The empty segment still costs its full overhead.
        assertEquals(3 * (10 + crcBytes) + 5 + 13, stream.length);

        InputStream in = new ByteArrayInputStream(stream);
        StreamSegment reader = new StreamSegment(crcFlags);
        byte[] buf = new byte[32];
        for (String expected : new String[] {"hello", "", "segment three"})
        {
            // The length is asked before each read, including 0 for the empty segment, so a length
            // query followed by the segment read must stay in step.
            assertEquals(expected.length(), reader.getNextSegmentLength(in));
            int n = reader.readSegment(in, buf, 0, buf.length);
            assertEquals(expected, new String(buf, 0, n, "UTF-8"));
        }
        try
        {
            // Past the last segment, readSegment throws EOFException instead of returning 0 or -1.
            reader.readSegment(in, buf, 0, buf.length);
            fail("read past the last segment");
        }
        catch (EOFException e)
        {
            // expected
        }
    }

    @Test
    public void segmentsRoundTripWithAndWithoutCrc() throws Exception
    {
        assertRoundTrip((byte)1, 2);
        assertRoundTrip((byte)0, 0);
    }

    @Test
    public void corruptedSegmentIsRejected() throws Exception
    {
        byte[] stream = write((byte)1, "payload");
        // Flips one bit at index 12 of the 19-byte frame (10 + 2 + 7), which lies in the checked
        // region, so the CRC no longer matches.
        stream[12] ^= 0x01;
        try
        {
            new StreamSegment((byte)1).readSegment(new ByteArrayInputStream(stream), new byte[16], 0, 16);
            fail("crc mismatch not detected");
        }
        catch (EChecksumValidationFailed e)
        {
            // expected
        }

        byte[] badId = write((byte)0, "payload");
        // Zeroing the first byte, taken as the segment id, must be caught by getNextSegmentLength
        // even without a CRC, and with the same exception type.
        badId[0] = 0;
        try
        {
            new StreamSegment((byte)0).getNextSegmentLength(new ByteArrayInputStream(badId));
            fail("bad segment id not detected");
        }
        catch (EChecksumValidationFailed e)
        {
            // expected
        }
    }
}
