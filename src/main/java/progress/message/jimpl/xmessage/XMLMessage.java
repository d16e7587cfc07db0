/*
 * Keeps an XML document as the text of a text message. setDocument turns a DOM document into text
 * and stores it with setText, and getDocument parses the stored text back into a new DOM document.
 * Any failure other than a JMSException in either direction is wrapped in a JMSException.
 */
package progress.message.jimpl.xmessage;

import java.io.StringReader;
import java.io.StringWriter;

import javax.jms.JMSException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.TextMessage;
import progress.message.zclient.Envelope;

/**
 * A text message whose text is an XML document, read and written as a DOM document too.
 */
public class XMLMessage extends TextMessage implements progress.message.jclient.XMLMessage
{
    public XMLMessage() throws JMSException
    {
        // This extended type is what XMessageFactory.createMessage compares to rebuild an
        // XMLMessage from a received envelope.
        setExtendedType(TypeConstants.XML_MESSAGE_TYPE);
    }

    public XMLMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
    }

    public void setDocument(Document document) throws JMSException
    {
        try
        {
            StringWriter text = new StringWriter();
            // A transformer made without a stylesheet copies its input as is, so the DOM tree is
            // written out as XML text.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                new StreamResult(text));
            setText(text.toString());
        }
        catch (JMSException e)
        {
            // A JMSException, such as one from setText, is rethrown as it is so the general catch
            // below does not wrap it again.
            throw e;
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException("The document cannot be written", e);
        }
    }

    /**
     * The text parsed as a document; null when there is no text.
     */
    public Document getDocument() throws JMSException
    {
        String text = getText();
        if (text == null)
            return null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps element and attribute namespace URIs in the parsed
            // document.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException("The text is not an XML document", e);
        }
    }
}
