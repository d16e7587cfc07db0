/*
 * Keeps an object body as serialized bytes. setObject serializes the object at once, getObject
 * builds a new copy from the bytes on every call, and marshal copies the bytes into the envelope.
 * The envelope constructor takes the bytes back from a received body.
 */
package progress.message.jimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import progress.message.zclient.Envelope;

/**
 * A message whose body is a serialized object; the object is serialized when it is set, so later
 * changes to it do not reach the message.
 */
public class ObjectMessage extends Message implements javax.jms.ObjectMessage
{
    private byte[] serialized = null;

    public ObjectMessage() throws JMSException
    {
        // A newly created message marks its envelope's body type as OBJECT.
        envelope.setBodyType(OBJECT);
    }

    public ObjectMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
        byte[] body = envelope.getMessage().getBody();
        // An empty body is read as no object, so getObject returns null for it.
        serialized = body.length == 0 ? null : body;
    }

    public void setObject(Serializable object) throws JMSException
    {
        checkBodyWriteable();
        if (object == null)
        {
            // A null object clears the body instead of serializing null.
            serialized = null;
            return;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            serialized = bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.link(
                new MessageFormatException("The object cannot be serialized: " + e), e);
        }
    }

    public Serializable getObject() throws JMSException
    {
        if (serialized == null)
            return null;
        try
        {
            // Classes are looked up first through the calling thread's context class loader, and
            // only if that fails through ObjectInputStream's default resolution.
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized))
            {
                protected Class resolveClass(java.io.ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    try
                    {
                        return Class.forName(desc.getName(), false, loader);
                    }
                    catch (ClassNotFoundException e)
                    {
                        return super.resolveClass(desc);
                    }
                }
            };
            // Each call deserializes again, so changing the returned object does not change the
            // message.
            return (Serializable) in.readObject();
        }
        catch (Exception e)
        {
            // Any failure, including a missing class or a result that is not Serializable, becomes
            // a MessageFormatException with the cause linked.
            throw JMSExceptionUtil.link(
                new MessageFormatException("The object cannot be read: " + e), e);
        }
    }

    public void marshal() throws JMSException
    {
        // The envelope body reflects setObject only once this has run.
        envelope.getMessage().setBody(serialized);
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        // The serialized bytes are dropped as well, so getObject returns null afterwards.
        serialized = null;
    }
}
