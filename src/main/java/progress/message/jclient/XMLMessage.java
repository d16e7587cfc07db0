package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * A text message whose text is an XML document.
 */
public interface XMLMessage extends javax.jms.TextMessage
{
    public void setDocument(Document document) throws JMSException;

    public Document getDocument() throws JMSException;
}
