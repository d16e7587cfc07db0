package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;

/**
 * Header of a part within a multipart message.
 */
public class Header implements progress.message.jclient.Header, Cloneable
{

    /**
     * The contentType for this part.
     */
    private String contentType;

    /**
     * The contentId for this part.
     */
    private String contentId;

    /**
     * A hashtable of String values.
     */
    private Hashtable headerFields = new Hashtable();

    /**
     * Boolean to indicate whether properties are read only.
     */
    private boolean readOnly = false;

    /**
     * An optional content extended type used to specialize the content more
     * specifically.
     */
    private String contentXType;

    /**
     * part this header belongs to
     */
    private AbstractPart part;


    /**
     * Default Constructor.
     */
    Header()
    {
    } // Header()


    /**
     * Constructor.
     *
     * @param contentType
     */
    Header(String contentType)
    {
        // Other fields stay null until set; writeHeaders leaves null content values out of the
        // output.
        this.contentType = contentType;
    } // Header()


    /**
     * Constructor.
     *
     * @param contentType
     * @param contentId
     * @param contentXType
     */
    Header(String contentType, String contentId, String contentXType)
    {
        this.contentType = contentType;
        this.contentId   = contentId;
        this.contentXType = contentXType;
    } // Header()


    /**
     * Get the identifier of this content of this part within the
     * multipart message.
     * @return The value of contentId or null if not set.
     */
    public String getContentId()
    {
        return this.contentId;
    } // getContentId()


    /**
     * Set the identifier of this content of this part within the
     * multipart message.
     * @param contentId  The contentId to use for this part.
     * @exception JMSException  JMS internal exception
     * @exception MessageNotWriteableException JMS internal exception
     */
    public void setContentId(String contentId)
        throws JMSException,
               MessageNotWriteableException
    {
        // The read-only check comes first, so a read-only header throws
        // MessageNotWriteableException even for an id that is already taken.
        if (this.readOnly) {
            throw new MessageNotWriteableException("");
        }
        // The id is checked against the owning part before it is assigned, so a failed check
        // leaves the old id in place.
        if (isContentIdTaken(contentId)) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("CID_ALREADY_EXISTS"), null);
        }
        this.contentId = contentId;
        // Marking the multipart dirty makes its next marshal rewrite the body. A header not yet
        // attached to a multipart marks nothing.
        if (part != null && part.getMultipart() != null) {
            part.getMultipart().setDirty(true);
        }
    } // setContentId()


    /**
     * Set the jms content mime-type for this part.
     * @param contentType  The content type to use for the this part.
     * @exception JMSException  JMS internal exception
     * @exception MessageNotWriteableException JMS internal exception
     */
    public void setContentType(String contentType)
        throws JMSException,
               MessageNotWriteableException
    {
        if (this.readOnly) {
            throw new MessageNotWriteableException("");
        }
        this.contentType = contentType;
        if (part != null && part.getMultipart() != null) {
            part.getMultipart().setDirty(true);
        }
    }


    /**
     * Get the jms content mime-type for this part.
     * @return The value for the content-type jms header.
     */
    public String getContentType()
    {
        return this.contentType;
    } // getContentType()


    /**
     * {@inheritDoc}
     */
    public Enumeration getHeaderFieldNames()
    {
        // Once writeHeaders has run, the keys also include those of CONTENT_TYPE, CONTENT_ID and
        // CONTENT_XTYPE that are set, because it copies them into this table.
        return this.headerFields.keys();
    } // getHeaderFieldNames()


    /**
     * {@inheritDoc}.  Defaults to string value of null.
     */
    public String getHeaderField(String field)
    {
        return this.getHeaderField(field, null);
    } // getHeaderField()


    /**
     * {@inheritDoc}
     */
    public String getHeaderField(String field, String defaultValue)
    {
        Object propObj;

        // The default is returned only for an absent field. A present value that is not a String
        // yields null, not the default.
        if ((propObj = this.headerFields.get(field)) == null) {
          return defaultValue;
        } else if (propObj instanceof String) {
          return (String)propObj;
        }
        else {
            return (null);
        }
    } // getHeaderField()


    /**
     * {@inheritDoc}
     */
    public void setHeaderField(String field, String value)
        throws JMSException
    {
        //-- A null <code>value</code> has the effect of removing the field.
        if (this.readOnly) {
            throw new MessageNotWriteableException(prAccessor
                .getString("MSG_PROPS_READ_ONLY"));
        }
        // Hashtable rejects null values, so a null value becomes a removal instead of a put.
        if (value == null) {
            if (headerFields.get(field) != null) {
                headerFields.remove(field);
            }
        } else {
            this.headerFields.put(field, value);
        }
        if (part != null && part.getMultipart() != null) {
            part.getMultipart().setDirty(true);
        }
    } // setHeaderField(String, String)


    /**
     * {@inheritDoc}
     */
    public void removeHeaderField(String field)
        throws JMSException
    {
        if (this.readOnly) {
            throw new MessageNotWriteableException(prAccessor
                .getString("MSG_PROPS_READ_ONLY"));
        }
        this.headerFields.remove(field);
        if (part != null && part.getMultipart() != null) {
            part.getMultipart().setDirty(true);
        }
    } // removeHeaderField(String)


    /**
     * {@inheritDoc}
     */
    public void removeAllHeaders()
        throws JMSException
    {
        if (this.readOnly) {
            throw new MessageNotWriteableException(prAccessor
                .getString("MSG_PROPS_READ_ONLY"));
        }
        this.headerFields.clear();
        if (part != null && part.getMultipart() != null) {
            part.getMultipart().setDirty(true);
        }
    } // removeAllHeaders()


    /**
     * Write the headers of this message part to the given output.
     */
    void writeHeaders(ObjectOutput out)
        throws JMSException
    {
        try {
            // The content values are copied into the field table so the count written below covers
            // them. Null ones are removed from it, so a value cleared since the last write is not
            // written again.
            if (this.contentType != null) {
                headerFields.put("CONTENT_TYPE", this.contentType);
            } else {
                headerFields.remove("CONTENT_TYPE");
            }
            if (this.contentId != null) {
                headerFields.put("CONTENT_ID", this.contentId);
            } else {
                headerFields.remove("CONTENT_ID");
            }
            if (this.contentXType != null) {
                headerFields.put("CONTENT_XTYPE", this.contentXType);
            } else {
                headerFields.remove("CONTENT_XTYPE");
            }
            // Layout is the field count, then key and value pairs as UTF strings. readHeaders
            // expects exactly this order.
            out.writeInt(headerFields.size());
            for (Enumeration e = headerFields.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                out.writeUTF  (key);

                //-- Assume the value is a String.
                out.writeUTF  ((String)(this.headerFields.get(key)));
            }
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    } // writeHeaders()


    /**
     * Read the headers of this message part from the given input.
     */
    void readHeaders(ObjectInput in)
        throws JMSException
    {
        String fieldName = null;
        try {
            int expectedPropCount = in.readInt();
            // The reserved names go back to their own fields rather than the table, mirroring
            // writeHeaders. A later duplicate name overwrites an earlier one.
            for (int i = 0, n = expectedPropCount; i < n; i++) {
                fieldName = in.readUTF();
                String fieldValue = in.readUTF();
                if (fieldName.equals("CONTENT_TYPE")) {
                    this.contentType = fieldValue;
                } else if (fieldName.equals("CONTENT_ID")) {
                    this.contentId = fieldValue;
                } else if (fieldName.equals("CONTENT_XTYPE")) {
                    this.contentXType = fieldValue;
                }
                else {
                    headerFields.put(fieldName, fieldValue);
                }
            }
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    } // readHeaders()


    /**
     * Set the readOnly state.
     */
    void setReadOnly(boolean value)
    {
        this.readOnly = value;
    } // setReadOnly()


    /**
     * Returns true if the content-type is
     * one of application/x-sonicmq-message|bytesmessage|...
     */
    boolean isSonicMessageType()
    {
        // Only exact, case-sensitive matches against TypeConstants count. The result decides
        // whether parseParts builds a SerializableMessage or a plain AbstractPart.
        if (this.contentType == null) {
            return (false);
        }

        if (this.contentType.equals(TypeConstants.BASE_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.BYTES_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.MAP_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.OBJECT_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.STREAM_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.TEXT_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.XML_MESSAGE_TYPE) ||
            this.contentType.equals(TypeConstants.MULTIPART_MESSAGE_TYPE)) {

            return (true);
        }

        return (false);
    } // isSonicMessageType()


    public Object clone()
    {
        try {
            // super.clone carries contentType, contentId, contentXType, readOnly and the part
            // reference over as they are. Only the field table gets its own copy, and its String
            // values are shared.
            Header newHeader = (Header)super.clone();

            // deep copy headerFields
            newHeader.headerFields = (Hashtable)headerFields.clone();

            return (newHeader);
        }
        catch (CloneNotSupportedException cne) {
            // This cannot happen, since this class implements Cloneable.
            throw new InternalError(cne.getMessage());
        }
    } // clone()


    /**
     * Get content x-type
     */
    String getContentXType()
    {
        return (contentXType);
    } // getContentXType()


    /**
     * Set the optional content x-type.
     */
    void setContentXType(String contentXType)
    {
        this.contentXType = contentXType;
    } // setContentXType()


    /**
     * Get the part this header belong to
     */
    AbstractPart getPart()
    {
        return (part);
    } // getPart()


    /**
     * Set the part this header belongs to.
     */
    void setPart(AbstractPart part)
    {
        this.part = part;
    } // setPart()


    /**
     * Check id contentId is already taken
     */
    private boolean isContentIdTaken(String contentId)
    {
        // A header without a part has nothing to collide with, so any id is accepted.
        if (part == null) {
            return (false);
        }

        return (part.hasPart(contentId));
    } // isContentIdTaken()

} // class Header
