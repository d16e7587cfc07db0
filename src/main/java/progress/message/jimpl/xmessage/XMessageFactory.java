/*
 * Builds XML and multipart messages, both new ones and ones rebuilt from a received envelope.
 * createMessage picks the class by the envelope's extended type and returns null for any other
 * type.
 */
package progress.message.jimpl.xmessage;

import javax.jms.JMSException;

import progress.message.jimpl.IXMessageFactory;
import progress.message.jimpl.Message;
import progress.message.zclient.Envelope;

/**
 * Makes XML and multipart messages; the session loads it by name.
 */
public class XMessageFactory implements IXMessageFactory
{
    /** the extended type a new multipart message carries */
    private static String multipartType = null;

    public XMessageFactory()
    {
    }

    public progress.message.jclient.XMLMessage createXMLMessage() throws JMSException
    {
        return new XMLMessage();
    }

    public progress.message.jclient.MultipartMessage createMultipartMessage() throws JMSException
    {
        return new MultipartMessage();
    }

    public Message createMessage(Envelope envelope) throws JMSException
    {
        String type = envelope.getExtendedType();
        if (TypeConstants.XML_MESSAGE_TYPE.equals(type))
            return new XMLMessage(envelope);
        // The multipart type is found once, by building an empty MultipartMessage and caching its
        // extended type. The lock on the class keeps two first calls from both setting the cached
        // value.
        synchronized (XMessageFactory.class)
        {
            if (multipartType == null)
                multipartType = new MultipartMessage().getExtendedType();
        }
        return multipartType.equals(type) ? new MultipartMessage(envelope) : null;
    }
}
