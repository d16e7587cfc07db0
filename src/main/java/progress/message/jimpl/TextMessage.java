/*
 * Keeps the body as one String field. The Envelope constructor decodes a received body into it,
 * setText and clearBody change it, and marshal writes it back to the body. A presence boolean
 * comes first, so a null text survives the round trip and is kept apart from an empty one.
 */
package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;

/**
 * A message whose body is a string. The body is a presence byte and the text's UTF-8 bytes.
 */
public class TextMessage extends Message implements javax.jms.TextMessage
{
    private String text = null;

    public TextMessage() throws JMSException
    {
        envelope.setBodyType(TEXT);
    }

    public TextMessage(Envelope envelope) throws JMSException
    {
        super(envelope);
        progress.message.zclient.Message body = envelope.getMessage();
        try
        {
            // An empty body leaves text null, as does a false presence flag.
            if (body.cap() > 0)
            {
                body.gotoByte(0);
                if (body.readBoolean())
                {
                    // Everything after the one presence byte is the UTF-8 text.
                    byte[] bytes = new byte[body.cap() - 1];
                    body.readFully(bytes);
                    text = new String(bytes, "UTF-8");
                }
            }
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void setText(String text) throws JMSException
    {
        // Fails once the body is read-only, as on a received message.
        checkBodyWriteable();
        this.text = text;
    }

    public String getText() throws JMSException
    {
        return text;
    }

    public void marshal() throws JMSException
    {
        progress.message.zclient.Message body = envelope.getMessage();
        // Resets the body before writing, so marshal writes only the current text.
        body.setBody(null);
        try
        {
            // Written false for null text, and then no bytes follow, matching the decode in the
            // constructor.
            body.writeBoolean(text != null);
            if (text != null)
                body.write(text.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        text = null;
    }
}
