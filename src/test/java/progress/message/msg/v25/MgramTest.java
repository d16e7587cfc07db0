/*
 * Round-trip tests for the frames built by MgramFactory. Each frame is written to a byte stream,
 * its size is checked against serializedLength, and it is read back through createMgram, which
 * must consume the whole stream. The tests cover data, acknowledgement and operation frames,
 * fields edited after sync, and payload object streams in broker mode. They also check that copies
 * of a good frame with one byte altered are refused with EMgramFormatError.
 */
package progress.message.msg.v25;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;

import org.junit.Test;

import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

public class MgramTest
{
    /**
     * One factory both builds the frames and parses the bytes back, so every round trip goes
     * through it twice.
     */
    private final MgramFactory factory = MgramFactory.getMgramFactory();

    /**
     * Every caller also tests the length calculation: the bytes actually written must equal what
     * serializedLength predicts.
     */
    private static byte[] bytes(IMgram mg) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mg.writeMgramToStream(out);
        assertEquals(out.size(), mg.serializedLength());
        return out.toByteArray();
    }

    /**
     * Used by every round-trip test, and sometimes nested as roundTrip(roundTrip(mg)) to check
     * that a frame read back can be written again unchanged.
     */
    private Mgram roundTrip(IMgram mg) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes(mg));
        Mgram read = (Mgram) factory.createMgram(in);
        // Zero bytes left means the reader took exactly one frame and did not stop inside it.
        assertEquals("the frame is read whole", 0, in.available());
        return read;
    }

    @Test
    public void dataFrameReadsBackEqual() throws Exception
    {
        Mgram mg = factory.buildDataMgram();
        // The id bytes run from 0x80 to 0x8F, all negative as Java bytes, so the round trip covers
        // byte values outside 0..127.
        byte[] id = new byte[16];
        for (int i = 0; i < id.length; i++)
            id[i] = (byte) (0x80 + i);
        mg.setMessageId(id);
        mg.setDestinationAddress(SubjectUtil.computeVarFmtAddress("news.sport"), 3);
        mg.setReplyTo(SubjectUtil.computeVarFmtAddress("replies"), "replies", 4);
        // 0x123456789A needs more than 32 bits, so this value only comes back if the whole long is
        // carried.
        mg.setTrackingNumber(0x123456789AL);
        mg.setTxnId(77);
        mg.setPriority(7);
        mg.setSubject("news.sport");
        mg.setSidebandData(new byte[] {1, 2, 3});
        mg.setBody("hello".getBytes());

        Mgram read = roundTrip(mg);
        assertEquals(Mgram.TYPE_DATA, read.getType());
        assertArrayEquals(id, read.getMessageId());
        assertArrayEquals(mg.getDestinationAddress(), read.getDestinationAddress());
        assertEquals(3, read.getDestinationAddressFormat());
        assertArrayEquals(mg.getReplyAddress(), read.getReplyAddress());
        assertEquals("replies", read.getReplyString());
        assertEquals(4, read.getReplyPriority());
        assertEquals(0x123456789AL, read.getTrackingNumber());
        assertEquals(77, read.getTxnId());
        assertEquals(7, read.getPriority());
        assertEquals("news.sport", read.getSubject());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getSidebandData());
        assertEquals("hello", new String(read.getBody()));
        // Writing the read copy must give the same bytes as the original, so no field is dropped
        // or moved on the second write.
        assertArrayEquals(bytes(mg), bytes(read));
    }

    @Test
    public void ackFrameReadsBackEqual() throws Exception
    {
        // The tracking number and client ID both need more than 32 bits, and the error code is
        // negative; the three asserts on the handle below check that each comes back intact.
        Mgram ack = factory.buildAck(0xABCDEF0123L, 0x500000009L, -12);
        ack.setTrackingNumber(99);
        ack.setTxnId(5);
        Mgram read = roundTrip(ack);
        IAckHandle handle = read.getAckHandle();
        assertEquals(0xABCDEF0123L, handle.getTrackingNumber());
        assertEquals(0x500000009L, handle.getClientID());
        assertEquals(-12, handle.getErr());
        assertEquals(99, read.getTrackingNumber());
        assertEquals(5, read.getTxnId());
    }

    @Test
    public void operationFrameCarriesItsFrames() throws Exception
    {
        Mgram op = factory.buildOperation(42);
        for (int i = 0; i < 3; i++)
        {
            Mgram sub = factory.buildDataMgram();
            sub.setSubject("t" + i);
            sub.setBody(new byte[] {(byte) i});
            op.getOperationHandle().addMgram(sub);
        }
        // An acknowledgement is nested among the data frames, so one operation carries frames of
        // two kinds.
        op.getOperationHandle().addMgram(factory.buildAck(1, 2, 0));

        Mgram read = roundTrip(op);
        assertEquals(42, read.getOperationHandle().getOperationType());
        LinkedList list = read.getOperationHandle().getMgramList();
        // Four frames: the three data frames in the order they were added, then the
        // acknowledgement.
        assertEquals(4, list.size());
        for (int i = 0; i < 3; i++)
        {
            Mgram sub = (Mgram) list.get(i);
            assertEquals("t" + i, sub.getSubject());
            assertArrayEquals(new byte[] {(byte) i}, sub.getBody());
        }
        assertEquals(1, ((Mgram) list.get(3)).getAckHandle().getTrackingNumber());
    }

    /**
     * Each stage calls sync and then edits a field. The following round trip shows that the edit
     * reached the written bytes rather than a state captured at sync.
     */
    @Test
    public void changesAfterALengthQueryAreWritten() throws Exception
    {
        Mgram mg = factory.buildDataMgram();
        mg.setSubject("before");
        mg.sync();
        mg.setBody("body".getBytes());
        Mgram read = roundTrip(mg);
        assertEquals("body", new String(read.getBody()));

        read.sync();
        read.setSubject(null);
        assertNull(read.getSubject());
        Mgram again = roundTrip(read);
        assertNull(again.getSubject());
        assertEquals("body", new String(again.getBody()));

        again.sync();
        again.setBody(null);
        // A body set to null reads back as an empty array, not as null.
        assertEquals(0, roundTrip(again).getBody().length);
    }

    @Test
    public void closeKeepsSerializedObjectsOnce() throws Exception
    {
        // IN_BROKER is a static switch shared by all tests, so its old value is saved and put back
        // in the finally block.
        boolean inBroker = SessionConfig.IN_BROKER;
        SessionConfig.IN_BROKER = true;
        try
        {
            Mgram mg = factory.buildDataMgram();
            ObjectOutput out = mg.getPayloadOutputStreamHandle();
            out.writeInt(7);
            out.writeObject("x");
            out.close();
            // The int and the object are read back in the order they were written. Zero bytes left
            // after them shows that closing the stream did not write the payload a second time.
            ObjectInput in = roundTrip(mg).getPayloadInputStreamHandle();
            assertEquals(7, in.readInt());
            assertEquals("x", in.readObject());
            assertEquals(0, in.available());
        }
        finally
        {
            SessionConfig.IN_BROKER = inBroker;
        }
    }

    @Test
    public void emptyVarAddressIsWrittenAgain() throws Exception
    {
        Mgram mg = factory.buildDataMgram();
        // Two zero bytes in format 3. The double round trip checks that an address read back from
        // the wire is written out again, not dropped on the second write.
        mg.setDestinationAddress(new byte[] {0, 0}, 3);
        Mgram read = roundTrip(roundTrip(mg));
        assertArrayEquals(new byte[] {0, 0}, read.getDestinationAddress());
    }

    /**
     * Passes only on EMgramFormatError. A frame that parses fails the test, and any other
     * IOException fails it with that exception's text.
     */
    private void assertMalformed(byte[] frame)
    {
        try
        {
            factory.createMgram(new ByteArrayInputStream(frame));
            fail("a malformed frame was read");
        }
        catch (EMgramFormatError expected)
        {
        }
        catch (IOException e)
        {
            fail("expected a format error, got " + e);
        }
    }

    @Test
    public void malformedFramesAreRefused() throws Exception
    {
        Mgram mg = factory.buildDataMgram();
        mg.setSubject("s");
        mg.setBody(new byte[] {1, 2});
        // Each case below clones this frame and alters one byte, so any refusal is caused by that
        // byte alone.
        byte[] good = bytes(mg);

        byte[] version = good.clone();
        version[0] = 24;
        assertMalformed(version);

        byte[] type = good.clone();
        type[1] = 10;
        assertMalformed(type);

        byte[] replyField = good.clone();
        replyField[2] = (byte) (1 << 5);
        assertMalformed(replyField);

        byte[] address = good.clone();
        address[3] = 5;
        assertMalformed(address);

        byte[] negative = good.clone();
        negative[6] = (byte) 0x80;
        assertMalformed(negative);

        // The acknowledgement frame has byte 9 raised by one and a zero byte appended, and this
        // longer frame must be refused too.
        byte[] ack = bytes(factory.buildAck(1, 2, 3));
        ack[9] = (byte) (ack[9] + 1);
        byte[] longer = new byte[ack.length + 1];
        System.arraycopy(ack, 0, longer, 0, ack.length);
        assertMalformed(longer);
    }
}
