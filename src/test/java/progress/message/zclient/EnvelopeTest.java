/*
 * Sends an Envelope through its mgram byte form and back. The test sets the subject, body type,
 * extended type, header bytes and body, writes the mgram to bytes, rebuilds an Envelope from the
 * parsed mgram and checks each field. It then checks that a clone keeps the read position but has
 * its own body. Last, it checks that gotoByte and setBody(null) move or clear the body.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

public class EnvelopeTest
{
    @Test
    public void envelopeTravelsInOneFrame() throws Exception
    {
        Envelope env = new Envelope(new Message());
        Message body = env.getMessage();
        body.setSubject("orders");
        body.writeInt(2);
        body.writeUTF("first");
        body.writeUTF("second");
        env.setBodyType((short) 5);
        env.setExtendedType("x-type");
        env.setHeaderBytes(new byte[] {7, 8});
        // This runs before the mgram is written. The test expects the fields set above to be in
        // the bytes only after this call.
        env.syncEnvelopeData();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        env.getMgram().writeMgramToStream(out);
        IMgram mg = MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(out.toByteArray()));
        Envelope read = new Envelope(mg, true, null, null);

        assertEquals(5, read.getBodyType());
        assertEquals("x-type", read.getExtendedType());
        assertArrayEquals(new byte[] {7, 8}, read.getHeaderBytes());
        Message in = read.getMessage();
        assertEquals("orders", in.getSubject());
        assertEquals(2, in.readInt());
        assertEquals("first", in.readUTF());

        // Reading has already used the int 2 and "first", so a clone that keeps the position reads
        // "second" next.
        Envelope copy = (Envelope) read.protectedClone();
        assertEquals("a clone reads on from the same position", "second", copy.getMessage().readUTF());
        copy.getMessage().writeInt(3);
        // The clone's writeInt adds 4 bytes only to the clone's cap, so the two bodies do not
        // share storage.
        assertEquals(in.cap() + 4, copy.getMessage().cap());
        // The original's read position did not move when the clone was read.
        assertEquals("second", in.readUTF());

        // The body starts with the 4-byte int 2, so byte offset 4 is where "first" begins.
        in.gotoByte(4);
        assertEquals("first", in.readUTF());
        in.setBody(null);
        assertEquals(0, in.cap());
    }
}
