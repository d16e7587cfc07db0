/*
 * Holds a stream body as a list of boxed values. Writes append to the list. The Envelope
 * constructor decodes a received body into the list, and marshal encodes the list back into the
 * body. reset makes the body read-only and rewinds the read position. Reads then walk the list in
 * order, converting each value and advancing only on success. readBytes is the one read that can
 * take several calls for a single value, tracked by bytesRead.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.Envelope;

/**
 * A message whose body is a sequence of typed values, written until reset() and read afterwards
 * with the conversions JMS allows. The body holds, for each value, a presence byte and the value
 * tagged with its type.
 */
public class StreamMessage extends Message implements javax.jms.StreamMessage
{
    /**
     * Entries are boxed primitives, Strings, private byte[] copies, or null for a value that was
     * absent in the body.
     */
    private ArrayList values = new ArrayList();
    /**
     * Index of the next value to read; it equals values.size() once all values are read.
     */
    private int position = 0;
    /** bytes of the current byte[] value already read, -1 when none is being read */
    private int bytesRead = -1;

    public StreamMessage() throws JMSException
    {
        envelope.setBodyType(STREAM);
    }

    /**
     * Decodes the body written by marshal: for each value, a presence boolean followed by the
     * typed object when it is true. Reading stops when available() reports no bytes left.
     */
    public StreamMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
        try
        {
            TypedInputStream in = new TypedInputStream(new ByteArrayInputStream(envelope.getMessage().getBody()));
            while (in.available() > 0)
                values.add(in.readBoolean() ? in.readObject() : null);
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void marshal() throws JMSException
    {
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            TypedOutputStream out = new TypedOutputStream(bytes);
            for (int i = 0; i < values.size(); i++)
            {
                Object v = values.get(i);
                // The presence flag lets a null be stored without a typed object after it; the
                // constructor restores it as a null entry.
                out.writeBoolean(v != null);
                if (v != null)
                    out.writeObject(v);
            }
            envelope.getMessage().setBody(bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        // Replaces the list rather than emptying it, and reset0 rewinds, so the next write starts
        // an empty stream.
        values = new ArrayList();
        reset0();
    }

    public void reset() throws JMSException
    {
        // Rewinds after making the body read-only, so reading restarts at the first value.
        setBodyReadOnly(true);
        reset0();
    }

    private void reset0()
    {
        position = 0;
        bytesRead = -1;
    }

    private void write(Object value) throws JMSException
    {
        checkBodyWriteable();
        values.add(value);
    }

    /**
     * The next value converted to the type; the position moves on only when it converts.
     */
    private Object read(Class to) throws JMSException
    {
        checkBodyReadable();
        // Until readBytes has returned -1 for the current byte[], no other read may start.
        if (bytesRead >= 0)
            throw new MessageFormatException("A byte array is being read");
        if (position >= values.size())
            throw new MessageEOFException("End of the message body");
        Object v = values.get(position);
        // A byte[] converts to nothing else, and a Character converts only to a String; reading
        // either as Object returns it unchanged.
        if (v instanceof byte[] && to != byte[].class && to != Object.class)
            throw new MessageFormatException("Cannot read a byte array as " + to.getName());
        if (v instanceof Character && to != Character.class && to != String.class && to != Object.class)
            throw new MessageFormatException("Cannot read a char as " + to.getName());
        Object converted = to == Object.class ? v : convert(v, to);
        // A null converts to null for String, Object and Boolean, and readBoolean then gives
        // false. Any other type throws, with a NullPointerException for char and a
        // NumberFormatException otherwise. For example, a null read with readInt throws, and
        // position stays on it.
        if (converted == null && to != String.class && to != Object.class && to != Boolean.class)
        {
            if (to == Character.class)
                throw new NullPointerException("A null value is not a char");
            throw new NumberFormatException("A null value is not a " + to.getName());
        }
        // Advancing only here means a failed conversion leaves the value in place, so it can be
        // read again as another type.
        position++;
        return converted;
    }

    public boolean readBoolean() throws JMSException
    {
        Object v = read(Boolean.class);
        // A null value reads as false.
        return v != null && ((Boolean) v).booleanValue();
    }

    public byte readByte() throws JMSException
    {
        return ((Byte) read(Byte.class)).byteValue();
    }

    public short readShort() throws JMSException
    {
        return ((Short) read(Short.class)).shortValue();
    }

    public char readChar() throws JMSException
    {
        return ((Character) read(Character.class)).charValue();
    }

    public int readInt() throws JMSException
    {
        return ((Integer) read(Integer.class)).intValue();
    }

    public long readLong() throws JMSException
    {
        return ((Long) read(Long.class)).longValue();
    }

    public float readFloat() throws JMSException
    {
        return ((Float) read(Float.class)).floatValue();
    }

    public double readDouble() throws JMSException
    {
        return ((Double) read(Double.class)).doubleValue();
    }

    public String readString() throws JMSException
    {
        return (String) read(String.class);
    }

    public Object readObject() throws JMSException
    {
        return read(Object.class);
    }

    /**
     * Reads the current byte[] value in pieces; returns -1 once it is read to its end, and for a
     * null value.
     */
    public int readBytes(byte[] value) throws JMSException
    {
        checkBodyReadable();
        if (bytesRead < 0)
        {
            // Starting a new byte[] value: the same end and type checks as read, except that a
            // null is consumed at once and returns -1.
            if (position >= values.size())
                throw new MessageEOFException("End of the message body");
            Object v = values.get(position);
            if (v == null)
            {
                position++;
                return -1;
            }
            if (!(v instanceof byte[]))
                throw new MessageFormatException("Not a byte array");
            bytesRead = 0;
        }
        byte[] bytes = (byte[]) values.get(position);
        int n = Math.min(value.length, bytes.length - bytesRead);
        // Reached once every byte has been copied. For a 5-byte value and a 4-byte buffer, the
        // calls return 4, then 1, then -1, and only the -1 moves to the next value. An empty array
        // returns -1 on its first call. A zero-length buffer gets 0 while bytes remain.
        if (n == 0 && (bytesRead == bytes.length))
        {
            position++;
            bytesRead = -1;
            return -1;
        }
        System.arraycopy(bytes, bytesRead, value, 0, n);
        bytesRead += n;
        return n;
    }

    public void writeBoolean(boolean value) throws JMSException
    {
        write(Boolean.valueOf(value));
    }

    public void writeByte(byte value) throws JMSException
    {
        write(Byte.valueOf(value));
    }

    public void writeShort(short value) throws JMSException
    {
        write(Short.valueOf(value));
    }

    public void writeChar(char value) throws JMSException
    {
        write(Character.valueOf(value));
    }

    public void writeInt(int value) throws JMSException
    {
        write(Integer.valueOf(value));
    }

    public void writeLong(long value) throws JMSException
    {
        write(Long.valueOf(value));
    }

    public void writeFloat(float value) throws JMSException
    {
        write(Float.valueOf(value));
    }

    public void writeDouble(double value) throws JMSException
    {
        write(Double.valueOf(value));
    }

    public void writeString(String value) throws JMSException
    {
        write(value);
    }

    public void writeBytes(byte[] value) throws JMSException
    {
        // A null array throws NullPointerException here at value.length.
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException
    {
        // Copying the requested range means later changes to the caller's array do not change the
        // message; a bad offset or length throws from arraycopy.
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        write(copy);
    }

    public void writeObject(Object value) throws JMSException
    {
        // Null and the listed types are the only values allowed, the same set the read side can
        // return.
        if (value != null && !(value instanceof Boolean || value instanceof Byte || value instanceof Short
            || value instanceof Character || value instanceof Integer || value instanceof Long
            || value instanceof Float || value instanceof Double || value instanceof String
            || value instanceof byte[]))
            throw new MessageFormatException("Cannot write a " + value.getClass().getName());
        // A byte[] is cloned for the same reason as in writeBytes.
        write(value instanceof byte[] ? ((byte[]) value).clone() : value);
    }

    public Object clone()
    {
        StreamMessage copy = (StreamMessage) super.clone();
        // The copy gets its own list, so writes to one message do not appear in the other, though
        // the element objects, byte arrays included, are shared.
        copy.values = (ArrayList) values.clone();
        return copy;
    }
}
