/*
 * Holds the JMS header fields and properties of every message type and carries them in an Envelope
 * beside the body. Sending calls marshalAll, which runs the subclass marshal for the body and
 * writes the header fields and properties into the envelope's header bytes. Receiving goes through
 * createMessage, which picks the subclass by extended type or body type, and through the Envelope
 * constructor, which reads the header bytes back in the same order. Property getters share convert
 * with MapMessage for JMS type conversions. acknowledge reaches the session through the consumer
 * or connection consumer set on delivery.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.Envelope;

/**
 * A message with no body; the base of every message type. The JMS header fields and properties
 * travel beside the body in the envelope's header bytes; each subclass marshals its body into the
 * envelope's body stream, and reads it from there when it is received.
 */
public class Message implements javax.jms.Message, Cloneable
{
    /** body types, kept in the envelope */
    static final short MESSAGE = 0;
    /**
     * Each subclass constructor stores its own constant; createMessage maps it back, and any value
     * it does not know gives a plain Message.
     */
    static final short BYTES = 1;
    static final short MAP = 2;
    static final short OBJECT = 3;
    static final short STREAM = 4;
    static final short TEXT = 5;

    /**
     * Loaded by name, and only for envelopes that carry an extended type.
     */
    private static final String X_MESSAGE_FACTORY = "progress.message.jimpl.xmessage.XMessageFactory";

    /**
     * Holds the body and the marshalled header bytes; subclasses write their body into its
     * message.
     */
    protected Envelope envelope;

    /**
     * A new message starts with no id, timestamp 0, persistent delivery, no expiration and the JMS
     * default priority; readHeaders overwrites these on receipt.
     */
    private String messageID = null;
    private long timestamp = 0;
    private byte[] correlationID = null;
    private Destination replyTo = null;
    private Destination destination = null;
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private boolean redelivered = false;
    private String type = null;
    private long expiration = 0;
    private int priority = DEFAULT_PRIORITY;
    /**
     * Hashtable takes no null keys or values; setObjectProperty refuses a null value before it
     * reaches the table.
     */
    private Hashtable properties = new Hashtable();

    private boolean propertiesReadOnly = false;
    /**
     * bodyReadOnly true means the body may be read but not written, and false the reverse; the two
     * checks below throw accordingly.
     */
    private boolean bodyReadOnly = false;

    /**
     * Set on delivery so acknowledge can find the session; acknowledgeEnabled stays false until a
     * receive path enables it.
     */
    private MessageConsumer consumer = null;
    private IConnectionConsumer connectionConsumer = null;
    private Session connectionConsumerSession = null;
    private boolean acknowledgeEnabled = false;

    public Message() throws JMSException
    {
        // A new message gets a fresh envelope; its header bytes are written only by marshalAll.
        envelope = new Envelope(new progress.message.zclient.Message());
        envelope.setBodyType(MESSAGE);
    }

    /**
     * A received message: its header fields and properties are read from the envelope.
     */
    public Message(Envelope envelope) throws JMSException
    {
        this.envelope = envelope;
        readHeaders(envelope.getHeaderBytes());
        // Either the marshalled flag or the envelope's own flag marks the message redelivered.
        redelivered = redelivered || envelope.isRedelivered();
    }

    /**
     * The message of the type the envelope names.
     */
    public static Message createMessage(Envelope envelope) throws JMSException
    {
        // With an extended type the factory is asked first; a null result falls back to the body
        // type switch below.
        if (envelope.getExtendedType() != null)
        {
            Message m;
            try
            {
                m = ((IXMessageFactory) Class.forName(X_MESSAGE_FACTORY).newInstance()).createMessage(envelope);
            }
            catch (JMSException e)
            {
                // A JMSException from the factory passes on unwrapped.
                throw e;
            }
            catch (Exception e)
            {
                // Loading, instantiating or casting the factory failed; the reason is the text
                // looked up for LOAD_CLASS_FAILED followed by the factory class name, and the
                // failure is linked.
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("LOAD_CLASS_FAILED")
                    + X_MESSAGE_FACTORY, e);
            }
            if (m != null)
                return m;
        }
        switch (envelope.getBodyType())
        {
            case BYTES:
                return new BytesMessage(envelope);
            case MAP:
                return new MapMessage(envelope);
            case OBJECT:
                return new ObjectMessage(envelope);
            case STREAM:
                return new StreamMessage(envelope);
            case TEXT:
                return new TextMessage(envelope);
            default:
                return new Message(envelope);
        }
    }

    public Envelope getEnvelope()
    {
        return envelope;
    }

    public String getExtendedType()
    {
        return envelope.getExtendedType();
    }

    public void setExtendedType(String type)
    {
        envelope.setExtendedType(type);
    }

    // --- marshalling

    /**
     * Writes the body into the envelope; a message without a body writes nothing.
     */
    public void marshal() throws JMSException
    {
    }

    /**
     * Marshals the body and puts the header fields and properties beside it, ready to send.
     */
    void marshalAll() throws JMSException
    {
        // The body is marshalled first; then the priority is also copied to the envelope, which
        // carries it outside the header bytes.
        marshal();
        envelope.setPriority(priority);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            TypedOutputStream out = new TypedOutputStream(bytes);
            // A null id is written as an empty string and readHeaders turns it back into null, so
            // an empty id also reads back as null.
            out.writeUTF(messageID == null ? "" : messageID);
            out.writeLong(timestamp);
            // A length of -1 marks a null correlation id, so an empty array of length 0 stays
            // distinct from null.
            out.writeInt(correlationID == null ? -1 : correlationID.length);
            if (correlationID != null)
                out.write(correlationID);
            out.writeUTF(DestinationUtil.toText(replyTo));
            out.writeUTF(DestinationUtil.toText(destination));
            out.writeInt(deliveryMode);
            out.writeBoolean(redelivered);
            out.writeUTF(type == null ? "" : type);
            out.writeLong(expiration);
            out.writeInt(priority);
            // The property count comes first, so readHeaders knows how many name and value pairs
            // follow; writeObject tags each value with its type.
            out.writeInt(properties.size());
            for (Enumeration e = properties.keys(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                out.writeUTF(name);
                out.writeObject(properties.get(name));
            }
            // Flushing before toByteArray makes any bytes the typed stream still holds reach the
            // buffer.
            out.flush();
            envelope.setHeaderBytes(bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    private void readHeaders(byte[] header) throws JMSException
    {
        // Without header bytes, every field keeps its default.
        if (header == null || header.length == 0)
            return;
        try
        {
            TypedInputStream in = new TypedInputStream(new ByteArrayInputStream(header));
            // Fields are read in exactly the order marshalAll writes them; changing one side means
            // changing the other.
            messageID = emptyToNull(in.readUTF());
            timestamp = in.readLong();
            int len = in.readInt();
            // A negative length is the marker for a null id; otherwise exactly len bytes follow.
            if (len >= 0)
            {
                correlationID = new byte[len];
                in.readFully(correlationID);
            }
            replyTo = DestinationUtil.fromText(in.readUTF());
            destination = DestinationUtil.fromText(in.readUTF());
            deliveryMode = in.readInt();
            redelivered = in.readBoolean();
            type = emptyToNull(in.readUTF());
            expiration = in.readLong();
            priority = in.readInt();
            // Name and value pairs are read until the count written by marshalAll is used up.
            for (int n = in.readInt(); n > 0; n--)
                properties.put(in.readUTF(), in.readObject());
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    private static String emptyToNull(String s)
    {
        // Undoes the empty-string encoding marshalAll uses for a null id or type.
        return s.length() == 0 ? null : s;
    }

    /**
     * The number of bytes the body takes when marshalled.
     */
    public int getBodySize() throws JMSException
    {
        // The body is marshalled again on each call, so the size reflects its current content.
        marshal();
        return envelope.getMessage().cap();
    }

    // --- read-only states

    public boolean isBodyReadOnly()
    {
        return bodyReadOnly;
    }

    public void setBodyReadOnly(boolean readOnly)
    {
        bodyReadOnly = readOnly;
    }

    public void setPropertiesReadOnly(boolean readOnly)
    {
        propertiesReadOnly = readOnly;
    }

    void checkBodyWriteable() throws MessageNotWriteableException
    {
        // Writers call this; it fails on a read-only body until clearBody resets the flag.
        if (bodyReadOnly)
            throw new MessageNotWriteableException("The message body is read only");
    }

    void checkBodyReadable() throws javax.jms.MessageNotReadableException
    {
        // Readers call this; it fails while the body is still in its writable state.
        if (!bodyReadOnly)
            throw new javax.jms.MessageNotReadableException("The message body is write only");
    }

    public void clearBody() throws JMSException
    {
        // Only the flag is reset here; subclasses also drop their body contents, and properties
        // and header fields stay.
        bodyReadOnly = false;
    }

    // --- delivery and acknowledgement

    void setConsumer(MessageConsumer consumer)
    {
        this.consumer = consumer;
    }

    MessageConsumer getConsumer()
    {
        return consumer;
    }

    public void setConnectionConsumer(IConnectionConsumer cc, Session session, MessageConsumer mc)
    {
        // In acknowledge, the connection consumer's session takes precedence over the consumer's
        // own session.
        connectionConsumer = cc;
        connectionConsumerSession = session;
        consumer = mc;
    }

    public Object getConnectionConsumer()
    {
        return connectionConsumer;
    }

    void enableAcknowledge()
    {
        // MessageConsumer.receive enables this on the copy it returns when the session keeps
        // messages unacknowledged, as with client acknowledgement or a transaction.
        acknowledgeEnabled = true;
    }

    /**
     * Acknowledges, as the session's acknowledge mode says, the messages its consumers received.
     */
    public void acknowledge() throws JMSException
    {
        // If acknowledgement is not enabled, or no session is reachable, the call returns without
        // acknowledging anything.
        if (!acknowledgeEnabled)
            return;
        Session session = connectionConsumerSession != null ? connectionConsumerSession
            : consumer == null ? null : consumer.session;
        if (session == null)
            return;
        // A closing session refuses with the exception the session builds for that case.
        if (session.isClosing())
            throw session.createClosedException();
        session.acknowledgeReceived(this);
    }

    /**
     * A copy that shares the envelope's frame until either changes it; equal to this message.
     */
    public Object clone()
    {
        try
        {
            Message copy = (Message) super.clone();
            // super.clone copies every field; the envelope and the property table are then copied
            // so that changes to one message do not show in the other. The correlation id array
            // stays shared, which holds because it is only ever replaced, never written into.
            copy.envelope = (Envelope) envelope.protectedClone();
            copy.properties = (Hashtable) properties.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public Object protectedClone()
    {
        return clone();
    }

    /**
     * A received message equals its copies: same broker tracking number and message id.
     */
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof Message))
            return false;
        Message m = (Message) o;
        // A tracking number of 0 makes a message equal only to itself. Example: two copies with
        // tracking 42 and id "ID:1" are equal, while with tracking 0 they are not.
        long tracking = envelope.getTrackingNumber();
        return tracking != 0 && tracking == m.envelope.getTrackingNumber()
            && (messageID == null ? m.messageID == null : messageID.equals(m.messageID));
    }

    public int hashCode()
    {
        // Equal messages share tracking number and id, so their hash codes match; the cast keeps
        // only the low 32 bits of the tracking number.
        return (int) envelope.getTrackingNumber() ^ (messageID == null ? 0 : messageID.hashCode());
    }

    // --- header fields

    public String getJMSMessageID() throws JMSException
    {
        return messageID;
    }

    public void setJMSMessageID(String id) throws JMSException
    {
        messageID = id;
    }

    public long getJMSTimestamp() throws JMSException
    {
        return timestamp;
    }

    public void setJMSTimestamp(long timestamp) throws JMSException
    {
        this.timestamp = timestamp;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        // Returned as a copy, and stored as a copy by the setter, so callers never share the
        // array.
        return correlationID == null ? null : correlationID.clone();
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException
    {
        correlationID = id == null ? null : id.clone();
    }

    public String getJMSCorrelationID() throws JMSException
    {
        try
        {
            // The string form is the UTF-8 decoding of the stored bytes; bytes that are not valid
            // UTF-8 decode to replacement characters.
            return correlationID == null ? null : new String(correlationID, "UTF-8");
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void setJMSCorrelationID(String id) throws JMSException
    {
        try
        {
            // Stored as UTF-8 bytes, e.g. "ab" becomes two bytes and é also two, so the string and
            // byte setters share one field.
            correlationID = id == null ? null : id.getBytes("UTF-8");
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        return replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException
    {
        this.replyTo = replyTo;
    }

    public Destination getJMSDestination() throws JMSException
    {
        return destination;
    }

    public void setJMSDestination(Destination destination) throws JMSException
    {
        this.destination = destination;
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int mode) throws JMSException
    {
        deliveryMode = mode;
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return redelivered;
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException
    {
        this.redelivered = redelivered;
    }

    /**
     * @param internal set by the client itself, not by the application
     */
    public void setJMSRedelivered(boolean redelivered, boolean internal) throws JMSException
    {
        this.redelivered = redelivered;
    }

    public String getJMSType() throws JMSException
    {
        return type;
    }

    public void setJMSType(String type) throws JMSException
    {
        this.type = type;
    }

    public long getJMSExpiration() throws JMSException
    {
        return expiration;
    }

    public void setJMSExpiration(long expiration) throws JMSException
    {
        this.expiration = expiration;
    }

    public int getJMSPriority() throws JMSException
    {
        return priority;
    }

    public void setJMSPriority(int priority) throws JMSException
    {
        this.priority = priority;
    }

    // --- properties

    public Hashtable getProperties()
    {
        // Returns the table itself, so changes made through it skip the read-only and type checks
        // of setObjectProperty.
        return properties;
    }

    public void clearProperties() throws JMSException
    {
        properties.clear();
        // Clearing also makes the properties writable again.
        propertiesReadOnly = false;
    }

    public boolean propertyExists(String name) throws JMSException
    {
        return properties.containsKey(name);
    }

    public Enumeration getPropertyNames() throws JMSException
    {
        // The names are copied into a list first, so later property changes do not affect the
        // enumeration.
        return Collections.enumeration(Collections.list(properties.keys()));
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return properties.get(name);
    }

    public void setObjectProperty(String name, Object value) throws JMSException
    {
        // Fails while setPropertiesReadOnly(true) is in force, until clearProperties resets the
        // flag.
        if (propertiesReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("A property needs a name");
        // Unlike map entries, Character, byte arrays and null are refused; null fails every
        // instanceof check and gets a MessageFormatException.
        if (!(value instanceof Boolean || value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Long || value instanceof Float
            || value instanceof Double || value instanceof String))
            throw new MessageFormatException("Not a property value: " + value);
        properties.put(name, value);
    }

    /**
     * A property's value converted as JMS allows: a String to any type (as valueOf reads it), a
     * number to a wider number of its kind, anything to a String. A missing property reads as null.
     */
    static Object convert(Object value, Class to) throws JMSException
    {
        // A value already of the asked class comes back unchanged, and null stays null, so each
        // getter decides what a missing property means.
        if (value == null || to.isInstance(value))
            return value;
        if (value instanceof String)
        {
            String s = (String) value;
            // Strings parse with valueOf: "true" in any case gives true and any other text false;
            // a number that does not parse, e.g. "12x" as Integer, throws NumberFormatException.
            if (to == Boolean.class) return Boolean.valueOf(s);
            if (to == Byte.class) return Byte.valueOf(s);
            if (to == Short.class) return Short.valueOf(s);
            if (to == Integer.class) return Integer.valueOf(s);
            if (to == Long.class) return Long.valueOf(s);
            if (to == Float.class) return Float.valueOf(s);
            if (to == Double.class) return Double.valueOf(s);
        }
        // Any value reads as a String through toString, e.g. Integer 5 gives "5"; a String asked
        // as any other class not listed above ends in the exception at the end.
        if (to == String.class)
            return value.toString();
        if (value instanceof Byte && (to == Short.class || to == Integer.class || to == Long.class)
            || value instanceof Short && (to == Integer.class || to == Long.class)
            || value instanceof Integer && to == Long.class)
        {
            // Every integer widening goes through long, which holds each source value exactly:
            // Byte 7 read as Integer gives 7, while Integer read as Short is not listed and
            // throws.
            long v = ((Number) value).longValue();
            return to == Short.class ? (Object) Short.valueOf((short) v)
                : to == Integer.class ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
        }
        // Float to Double is the only floating widening; Double to Float and any integer to a
        // floating type throw.
        if (value instanceof Float && to == Double.class)
            return Double.valueOf(((Float) value).doubleValue());
        throw new MessageFormatException("Cannot convert " + value.getClass().getName() + " to " + to.getName());
    }

    private Object property(String name, Class to) throws JMSException
    {
        return convert(properties.get(name), to);
    }

    private static Number number(Object value, Class to)
    {
        // Missing numeric properties throw NumberFormatException instead of unboxing null.
        if (value == null)
            throw new NumberFormatException("null cannot be read as " + to.getName());
        return (Number) value;
    }

    public boolean getBooleanProperty(String name) throws JMSException
    {
        Object v = property(name, Boolean.class);
        // A missing boolean property reads as false.
        return v != null && ((Boolean) v).booleanValue();
    }

    public byte getByteProperty(String name) throws JMSException
    {
        return number(property(name, Byte.class), Byte.class).byteValue();
    }

    public short getShortProperty(String name) throws JMSException
    {
        return number(property(name, Short.class), Short.class).shortValue();
    }

    public int getIntProperty(String name) throws JMSException
    {
        return number(property(name, Integer.class), Integer.class).intValue();
    }

    public long getLongProperty(String name) throws JMSException
    {
        return number(property(name, Long.class), Long.class).longValue();
    }

    public float getFloatProperty(String name) throws JMSException
    {
        Object v = property(name, Float.class);
        // A missing float property throws NullPointerException, unlike the integer getters.
        if (v == null)
            throw new NullPointerException("No float property " + name);
        return ((Float) v).floatValue();
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        Object v = property(name, Double.class);
        if (v == null)
            throw new NullPointerException("No double property " + name);
        return ((Double) v).doubleValue();
    }

    public String getStringProperty(String name) throws JMSException
    {
        return (String) property(name, String.class);
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException
    {
        // Each typed setter boxes its value and relies on setObjectProperty for the read-only and
        // name checks.
        setObjectProperty(name, Boolean.valueOf(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException
    {
        setObjectProperty(name, Byte.valueOf(value));
    }

    public void setShortProperty(String name, short value) throws JMSException
    {
        setObjectProperty(name, Short.valueOf(value));
    }

    public void setIntProperty(String name, int value) throws JMSException
    {
        setObjectProperty(name, Integer.valueOf(value));
    }

    public void setLongProperty(String name, long value) throws JMSException
    {
        setObjectProperty(name, Long.valueOf(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException
    {
        setObjectProperty(name, Float.valueOf(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException
    {
        setObjectProperty(name, Double.valueOf(value));
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        setObjectProperty(name, value);
    }
}
