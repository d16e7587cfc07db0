/*
 * Declares a part header as named text fields, with the content id and content type also reachable
 * through their own methods. Every method that changes the header declares JMSException, while the
 * getters declare none.
 */
package progress.message.jclient;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * The header fields of a part of a multipart message.
 */
public interface Header
{
    public String getContentId();

    public void setContentId(String cid) throws JMSException;

    public String getContentType();

    public void setContentType(String type) throws JMSException;

    public Enumeration getHeaderFieldNames();

    public String getHeaderField(String name);

    public String getHeaderField(String name, String defaultValue);

    public void setHeaderField(String name, String value) throws JMSException;

    public void removeHeaderField(String name) throws JMSException;

    public void removeAllHeaders() throws JMSException;
}
