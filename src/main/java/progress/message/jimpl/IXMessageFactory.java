package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.zclient.Envelope;

/**
 * Makes the XML and multipart messages, which live apart from the other message types.
 */
public interface IXMessageFactory
{
    public XMLMessage createXMLMessage() throws JMSException;

    public MultipartMessage createMultipartMessage() throws JMSException;

    /**
     * The received message of the extended type the envelope names, or null for a type this
     * factory does not make.
     */
    public Message createMessage(Envelope envelope) throws JMSException;
}
