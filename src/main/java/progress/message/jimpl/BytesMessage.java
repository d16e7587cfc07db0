/*
 * Keeps a bytes body in one of two modes: while writing, the typed write methods append to an
 * in-memory buffer through a DataOutputStream; reset() freezes those bytes into body and opens a
 * DataInputStream over them for the typed reads. A message built from a received Envelope starts
 * in reading mode with the envelope's body. Every read and write first passes the superclass's
 * readable or writeable check, and failure() turns any IOException into a JMSException. marshal()
 * copies the current bytes into the envelope for sending, and clearBody() returns to an empty
 * writing state.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

import progress.message.zclient.Envelope;

/**
 * A message whose body is a stream of bytes, written until reset() and read afterwards.
 */
public class BytesMessage extends Message implements javax.jms.BytesMessage
{
    /**
     * Bytes written so far; used only while body is null.
     */
    private ByteArrayOutputStream written = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(written);
    /**
     * Null in writing mode; otherwise the frozen bytes that in reads and getBodyLength measures.
     */
    private byte[] body = null;
    private DataInputStream in = null;

    public BytesMessage() throws JMSException
    {
        envelope.setBodyType(BYTES);
    }

    public BytesMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
        // Takes the envelope's body array as returned, so reads see exactly the received bytes.
        body = envelope.getMessage().getBody();
        in = new DataInputStream(new ByteArrayInputStream(body));
    }

    private byte[] bytes()
    {
        // Prefers the frozen body, else a snapshot of the buffer; after writeInt(7) with no reset
        // it gives the four bytes 0, 0, 0, 7.
        return body != null ? body : written.toByteArray();
    }

    public void marshal() throws JMSException
    {
        // Does not change mode, so marshalling before reset sends whatever has been written so
        // far.
        envelope.getMessage().setBody(bytes());
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        // A new buffer and writer drop all written bytes, and nulling body and in puts the message
        // back in writing mode.
        written = new ByteArrayOutputStream();
        out = new DataOutputStream(written);
        body = null;
        in = null;
    }

    public void reset() throws JMSException
    {
        // A second reset keeps the same body and only rewinds the reader to byte 0, since bytes()
        // returns body once it is set.
        body = bytes();
        in = new DataInputStream(new ByteArrayInputStream(body));
        setBodyReadOnly(true);
    }

    public long getBodyLength() throws JMSException
    {
        checkBodyReadable();
        // The whole frozen length, not what is left to read: a 10-byte body gives 10 even after a
        // readInt.
        return body.length;
    }

    private DataInputStream input() throws JMSException
    {
        checkBodyReadable();
        return in;
    }

    private DataOutputStream output() throws JMSException
    {
        checkBodyWriteable();
        return out;
    }

    private static JMSException failure(IOException e)
    {
        // Running off the end, such as readInt with two bytes left, makes DataInputStream throw
        // EOFException, which becomes MessageEOFException with the cause linked; any other I/O
        // error becomes a plain JMSException.
        if (e instanceof EOFException)
            return JMSExceptionUtil.link(new MessageEOFException("End of the message body"), e);
        return JMSExceptionUtil.createJMSException(e);
    }

    public boolean readBoolean() throws JMSException
    {
        try { return input().readBoolean(); } catch (IOException e) { throw failure(e); }
    }

    public byte readByte() throws JMSException
    {
        try { return input().readByte(); } catch (IOException e) { throw failure(e); }
    }

    public int readUnsignedByte() throws JMSException
    {
        try { return input().readUnsignedByte(); } catch (IOException e) { throw failure(e); }
    }

    public short readShort() throws JMSException
    {
        try { return input().readShort(); } catch (IOException e) { throw failure(e); }
    }

    public int readUnsignedShort() throws JMSException
    {
        try { return input().readUnsignedShort(); } catch (IOException e) { throw failure(e); }
    }

    public char readChar() throws JMSException
    {
        try { return input().readChar(); } catch (IOException e) { throw failure(e); }
    }

    public int readInt() throws JMSException
    {
        try { return input().readInt(); } catch (IOException e) { throw failure(e); }
    }

    public long readLong() throws JMSException
    {
        try { return input().readLong(); } catch (IOException e) { throw failure(e); }
    }

    public float readFloat() throws JMSException
    {
        try { return input().readFloat(); } catch (IOException e) { throw failure(e); }
    }

    public double readDouble() throws JMSException
    {
        try { return input().readDouble(); } catch (IOException e) { throw failure(e); }
    }

    public String readUTF() throws JMSException
    {
        try { return input().readUTF(); } catch (IOException e) { throw failure(e); }
    }

    public int readBytes(byte[] value) throws JMSException
    {
        // Asks for as many bytes as the array holds.
        return readBytes(value, value.length);
    }

    /**
     * Reads up to length bytes; -1 once the body is read to its end.
     */
    public int readBytes(byte[] value, int length) throws JMSException
    {
        try
        {
            // May return fewer than length: with a 10-byte body and length 4 the calls give 4, 4,
            // 2 and then -1. A length beyond the array throws IndexOutOfBoundsException from the
            // stream, which failure() does not see.
            return input().read(value, 0, length);
        }
        catch (IOException e)
        {
            throw failure(e);
        }
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        try { output().writeBoolean(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeByte(byte value) throws JMSException
    {
        try { output().writeByte(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeShort(short value) throws JMSException
    {
        try { output().writeShort(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeChar(char value) throws JMSException
    {
        try { output().writeChar(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeInt(int value) throws JMSException
    {
        try { output().writeInt(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeLong(long value) throws JMSException
    {
        try { output().writeLong(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeFloat(float value) throws JMSException
    {
        try { output().writeFloat(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeDouble(double value) throws JMSException
    {
        try { output().writeDouble(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeUTF(String value) throws JMSException
    {
        // DataOutputStream writes a two-byte length then modified UTF-8, so a string over 65535
        // encoded bytes throws UTFDataFormatException, reported through failure() as a
        // JMSException.
        try { output().writeUTF(value); } catch (IOException e) { throw failure(e); }
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        // A null array throws NullPointerException here on value.length.
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        try { output().write(value, offset, length); } catch (IOException e) { throw failure(e); }
    }

    /**
     * Writes a boxed primitive, a String or a byte[] as its write method would.
     */
    public void writeObject(Object value) throws JMSException
    {
        // The checks go by runtime class, so Integer 7 writes four bytes and a String goes through
        // writeUTF; null falls past every instanceof test to the null check, and any other type,
        // such as a Byte[] array, is refused with MessageFormatException.
        if (value instanceof Boolean) writeBoolean(((Boolean) value).booleanValue());
        else if (value instanceof Byte) writeByte(((Byte) value).byteValue());
        else if (value instanceof Short) writeShort(((Short) value).shortValue());
        else if (value instanceof Character) writeChar(((Character) value).charValue());
        else if (value instanceof Integer) writeInt(((Integer) value).intValue());
        else if (value instanceof Long) writeLong(((Long) value).longValue());
        else if (value instanceof Float) writeFloat(((Float) value).floatValue());
        else if (value instanceof Double) writeDouble(((Double) value).doubleValue());
        else if (value instanceof String) writeUTF((String) value);
        else if (value instanceof byte[]) writeBytes((byte[]) value);
        else if (value == null) throw new NullPointerException("writeObject(null)");
        else throw new MessageFormatException("Cannot write a " + value.getClass().getName());
    }

    public Object clone()
    {
        BytesMessage copy = (BytesMessage) super.clone();
        // super.clone() copies fields only, so without a new buffer the copy and the original
        // would append to one shared stream.
        copy.written = new ByteArrayOutputStream();
        copy.out = new DataOutputStream(copy.written);
        try
        {
            // OutputStream.write declares IOException though an in-memory buffer does not throw
            // it, hence the InternalError.
            copy.written.write(written.toByteArray());
        }
        catch (IOException e)
        {
            throw new InternalError(e.toString());
        }
        // The reader is rebuilt over the same body array, so the copy reads from byte 0 whatever
        // the original's position; with no body the copy is in writing mode and no reader is
        // rebuilt.
        if (body != null)
            copy.in = new DataInputStream(new ByteArrayInputStream(body));
        return copy;
    }
}
