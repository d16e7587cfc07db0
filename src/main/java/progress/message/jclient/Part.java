/*
 * Declares one part as a Header plus content reachable as a DataHandler, input and output streams,
 * an object, or raw bytes. Content is set as an object with a type string or as bytes; only
 * getHeader declares no JMSException.
 */
package progress.message.jclient;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.jms.JMSException;

/**
 * One part of a multipart message: its header and its content.
 */
public interface Part
{
    public Header getHeader();

    public DataHandler getDataHandler() throws JMSException;

    public void setDataHandler(DataHandler handler) throws JMSException;

    public InputStream getInputStream() throws JMSException;

    public OutputStream getOutputStream() throws JMSException;

    public Object getContent() throws JMSException;

    public byte[] getContentBytes() throws JMSException;

    public void setContent(Object content, String type) throws JMSException;

    public void setContent(byte[] content) throws JMSException;
}
