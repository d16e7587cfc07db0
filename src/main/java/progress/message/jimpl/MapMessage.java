/*
 * Keeps a map message's named entries in a HashMap and converts them to and from the envelope
 * body. The receiving constructor decodes the body, and marshal encodes it before sending. The
 * typed getters go through get and Message.convert to apply the allowed conversions. Setters go
 * through set, which refuses changes while the body is read only. Byte arrays are copied on the
 * way in and out, so callers never hold a stored array.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.Envelope;

/**
 * A message whose body maps names to typed values, read with the conversions JMS allows. The body
 * holds the count, then for each entry its name, a presence byte and the value tagged with its type.
 */
public class MapMessage extends Message implements javax.jms.MapMessage
{
    /**
     * Values are boxed primitives, Strings, byte arrays or null; a name mapped to null still
     * counts for itemExists.
     */
    private HashMap map = new HashMap();

    public MapMessage() throws JMSException
    {
        // createMessage reads this body type back to choose MapMessage on receipt.
        envelope.setBodyType(MAP);
    }

    public MapMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
        byte[] body = envelope.getMessage().getBody();
        // An empty body means no entries were marshalled, so the map stays empty.
        if (body.length == 0)
            return;
        try
        {
            TypedInputStream in = new TypedInputStream(new ByteArrayInputStream(body));
            for (int n = in.readInt(); n > 0; n--)
            {
                String name = in.readUTF();
                // A false presence byte restores the entry with a null value, keeping its name.
                map.put(name, in.readBoolean() ? in.readObject() : null);
            }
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
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TypedOutputStream out = new TypedOutputStream(bytes);
            out.writeInt(map.size());
            // Entries are written in HashMap order; the reader puts them back by name, so their
            // order carries no meaning.
            for (Iterator it = map.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                out.writeUTF((String) e.getKey());
                // The presence flag lets null values round-trip, since writeObject is called only
                // for non-null values.
                out.writeBoolean(e.getValue() != null);
                if (e.getValue() != null)
                    out.writeObject(e.getValue());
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
        // super.clearBody makes the body writable again; the fresh map drops every entry.
        map = new HashMap();
    }

    /**
     * The checks run in this order: a byte array is readable only as a byte array, a char only as
     * a char or String, and a byte array request matches only a byte array or a missing entry. The
     * rest goes to convert, e.g. an Integer 5 read as Long gives 5L, and a String "12" read as
     * Short gives 12.
     */
    private Object get(String name, Class to) throws JMSException
    {
        Object v = map.get(name);
        if (v instanceof byte[] && to != byte[].class)
            throw new MessageFormatException("Cannot read a byte array as " + to.getName());
        if (v instanceof Character && to != Character.class && to != String.class)
            throw new MessageFormatException("Cannot read a char as " + to.getName());
        if (to == byte[].class && v != null && !(v instanceof byte[]))
            throw new MessageFormatException("Not a byte array: " + name);
        if (to == byte[].class)
            return v;
        Object converted = convert(v, to);
        // A missing entry converts to null; String and Boolean callers accept that, while the
        // other primitive readers get an exception instead of unboxing null.
        if (converted == null && to != String.class && to != Boolean.class)
        {
            if (to == Character.class)
                throw new NullPointerException("No char named " + name);
            throw new NumberFormatException("No number named " + name);
        }
        return converted;
    }

    private void set(String name, Object value) throws JMSException
    {
        checkBodyWriteable();
        // Null or empty names are refused here; a name already present simply has its value
        // overwritten.
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("A map entry needs a name");
        map.put(name, value);
    }

    public boolean getBoolean(String name) throws JMSException
    {
        Object v = get(name, Boolean.class);
        // A missing entry reads as false.
        return v != null && ((Boolean) v).booleanValue();
    }

    public byte getByte(String name) throws JMSException
    {
        // convert returns an object of exactly the requested class or throws, so the cast holds.
        return ((Byte) get(name, Byte.class)).byteValue();
    }

    public short getShort(String name) throws JMSException
    {
        return ((Short) get(name, Short.class)).shortValue();
    }

    public char getChar(String name) throws JMSException
    {
        return ((Character) get(name, Character.class)).charValue();
    }

    public int getInt(String name) throws JMSException
    {
        return ((Integer) get(name, Integer.class)).intValue();
    }

    public long getLong(String name) throws JMSException
    {
        return ((Long) get(name, Long.class)).longValue();
    }

    public float getFloat(String name) throws JMSException
    {
        return ((Float) get(name, Float.class)).floatValue();
    }

    public double getDouble(String name) throws JMSException
    {
        return ((Double) get(name, Double.class)).doubleValue();
    }

    public String getString(String name) throws JMSException
    {
        return (String) get(name, String.class);
    }

    public byte[] getBytes(String name) throws JMSException
    {
        byte[] v = (byte[]) get(name, byte[].class);
        // The caller gets a copy, so it cannot alter the stored array.
        return v == null ? null : v.clone();
    }

    public Object getObject(String name) throws JMSException
    {
        Object v = map.get(name);
        // No conversion happens here; the stored object comes back, with byte arrays copied.
        return v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    public Enumeration getMapNames() throws JMSException
    {
        // The enumeration walks the live key set, so adding entries while enumerating makes
        // HashMap's iterator throw ConcurrentModificationException.
        return Collections.enumeration(map.keySet());
    }

    public boolean itemExists(String name) throws JMSException
    {
        return map.containsKey(name);
    }

    public void setBoolean(String name, boolean value) throws JMSException
    {
        set(name, Boolean.valueOf(value));
    }

    public void setByte(String name, byte value) throws JMSException
    {
        set(name, Byte.valueOf(value));
    }

    public void setShort(String name, short value) throws JMSException
    {
        set(name, Short.valueOf(value));
    }

    public void setChar(String name, char value) throws JMSException
    {
        set(name, Character.valueOf(value));
    }

    public void setInt(String name, int value) throws JMSException
    {
        set(name, Integer.valueOf(value));
    }

    public void setLong(String name, long value) throws JMSException
    {
        set(name, Long.valueOf(value));
    }

    public void setFloat(String name, float value) throws JMSException
    {
        set(name, Float.valueOf(value));
    }

    public void setDouble(String name, double value) throws JMSException
    {
        set(name, Double.valueOf(value));
    }

    public void setString(String name, String value) throws JMSException
    {
        set(name, value);
    }

    public void setBytes(String name, byte[] value) throws JMSException
    {
        set(name, value == null ? null : value.clone());
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
    {
        // Copies length bytes starting at offset; a range outside value makes System.arraycopy
        // throw IndexOutOfBoundsException, e.g. offset 3 with length 4 on a 5-byte array.
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        set(name, copy);
    }

    public void setObject(String name, Object value) throws JMSException
    {
        // Only the types the typed setters store are allowed, Character and byte arrays included;
        // null is kept as a null entry.
        if (value != null && !(value instanceof Boolean || value instanceof Byte || value instanceof Short
            || value instanceof Character || value instanceof Integer || value instanceof Long
            || value instanceof Float || value instanceof Double || value instanceof String
            || value instanceof byte[]))
            throw new MessageFormatException("Cannot set a " + value.getClass().getName());
        set(name, value instanceof byte[] ? ((byte[]) value).clone() : value);
    }

    public Object clone()
    {
        MapMessage copy = (MapMessage) super.clone();
        // The map is cloned so each copy's entries change independently; the values are immutable
        // boxes, Strings, or arrays that no method here writes into.
        copy.map = (HashMap) map.clone();
        return copy;
    }
}
