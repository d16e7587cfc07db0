/*
 * Declares a JMS message whose body is a sequence of Part objects, each reachable either by
 * position or by content id string through paired overloads. A part can be tested for and read
 * back as a whole javax.jms.Message. Parts are created from the message empty, from a DataHandler,
 * from content and a type, or wrapping a message, and then inserted with addPart or addPartAt.
 */
package progress.message.jclient;

import javax.activation.DataHandler;
import javax.jms.JMSException;

/**
 * A message made of parts, each with a header and a content; a part may hold a whole message.
 */
public interface MultipartMessage extends javax.jms.Message
{
    public int getPartCount() throws JMSException;

    public Part getPart(int index) throws JMSException;

    public Part getPart(String cid) throws JMSException;

    public boolean doesPartExist(String cid) throws JMSException;

    public javax.jms.Message getMessageFromPart(int index) throws JMSException;

    public javax.jms.Message getMessageFromPart(String cid) throws JMSException;

    public boolean isMessagePart(int index) throws JMSException;

    public boolean isMessagePart(String cid) throws JMSException;

    public void removePart(int index) throws JMSException;

    public void removePart(String cid) throws JMSException;

    public void addPart(Part part) throws JMSException;

    public void addPartAt(Part part, int index) throws JMSException;

    public Part createPart() throws JMSException;

    public Part createPart(DataHandler handler) throws JMSException;

    public Part createPart(Object content, String type) throws JMSException;

    public Part createMessagePart(javax.jms.Message message) throws JMSException;

    /**
     * Every method here declares JMSException, including the read-only state accessors.
     */
    public boolean isReadOnly() throws JMSException;

    public void clearReadOnly() throws JMSException;

    public String getProfileName() throws JMSException;
}
