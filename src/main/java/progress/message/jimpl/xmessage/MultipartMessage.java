package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jclient.Part;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;

/**
 * {@link MultipartMessage} used to hold and manage parts within
 * composite messages.
 */
public class MultipartMessage extends Message implements progress.message.jclient.MultipartMessage
{
    /**
     * The version for the multi-part message body.
     */
    private int version = 1;

    /**
     * The contained parts.
     */
    private java.util.Vector parts;

    /**
     * The number of parts in this message.
     */
    private int partCount;

    /**
     * The vbr inputstream used to read the multi-part body.
     */
    private ObjectInput input;

    /**
     * The vbr outputstream used to build the multi-part body.
     */
    private ObjectOutput output;

    /**
     * Flag that indicates that the part and part header information and
     * buffers need to be updated when the message is sent.
     */
    private boolean dirty = false;

    /**
     * Flag that indicates that the parsing of parts within this multipart
     * message must be done on-demand.
     */
    private boolean lazyParse = false;


    /**
     * Basic constructor: creates an empty composite message.
     */
    public MultipartMessage()
        throws JMSException
    {
        super.setExtendedType("x-sonicmq-multipart");

        this.input = null;

        // A new message writes into its envelope's buffer. It is marked dirty so the first marshal
        // writes at least the version and a zero part count.
        this.output =
            super.getEnvelope()
                .getMessage();
        this.dirty = true;
    } // MultipartMessage()


    /**
     * For the decoded message, the corresponding message object has already
     * been created and its body has been left opened. The current position of
     * its bytebuffers should be at the beginning of the body.
     */
    public MultipartMessage(progress.message.zclient.Envelope envelope)
        throws JMSException
    {
        super(envelope);

        // Rewind to the start of the body before reading. An empty buffer with capacity 0 is left
        // alone.
        if (super.envelope.getMessage().cap() != 0) {
            try {
                super.envelope.getMessage().gotoByte(0);
            }
            catch (IOException ioe) {
                throw JMSExceptionUtil.createJMSException(ioe);
            }
        }

        this.output = null;

        this.input =
            super.getEnvelope()
                .getMessage();

        try {
            // Only the version and the count are read here. parts stays null until parseParts
            // runs, so partCount can be non-zero while parts is null.
            this.version   = input.readInt();
            this.partCount = input.readInt();

            //-- Delay reading the parts, headers and bodies of the parts until
            //-- the user need access to the content. 'lazyParse' is set here
            //-- and should be tested prior to any parts access.
            this.lazyParse = true;
            this.dirty     = false;
        }
        catch (IOException ioe) {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    } // MultipartMessage()


    /**
     * {@inheritDoc}
     */
    public int getPartCount()
        throws JMSException
    {
        // This comes from the stored count without parsing, so it works on a received message
        // before any part has been read.
        return (this.partCount);
    } // getPartCount()


    /**
     * {@inheritDoc}
     */
    public Part getPart(int index)
        throws JMSException
    {
        if (this.lazyParse) {
            this.parseParts();
        }
        // A new or cleared message has no vector yet; an empty one gives the index error below.
        if (this.parts == null) {
            parts = new java.util.Vector();
        }

        Object part = null;
        try {
            // Vector throws ArrayIndexOutOfBoundsException for a negative index or one at or
            // beyond the size, and it is reported as a JMSException.
            part = this.parts.elementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException aioob) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("INVALID_INDEX") + aioob.getMessage(), aioob);
        }
        return ((Part)part);
    } // getPart()


    /**
     * {@inheritDoc}
     */
    public Part getPart(String cid)
        throws JMSException
    {
        if (this.lazyParse) {
            this.parseParts();
        }

        // The first part whose content id matches wins, and parts without an id never match. No
        // match throws rather than returning null.
        for (int i = 0, n = this.partCount; i < n; i++) {
            AbstractPart ap = (AbstractPart)this.parts.elementAt(i);
            progress.message.jclient.Header h = ap.getHeader();

            if (h.getContentId() != null &&
                h.getContentId().equals(cid)) {

                return (ap);
            }
        }
        throw JMSExceptionUtil.createJMSException(prAccessor
            .getString("PART_NOT_EXIST"), null);
    } // getPart()


    /**
     * {@inheritDoc}
     */
    public boolean doesPartExist(String cid)
        throws JMSException
    {
        // Parsing runs first so its errors still throw; after it getPart throws only when no part
        // has the id.
        if (this.lazyParse) {
            this.parseParts();
        }
        try {
            if (this.getPart(cid) != null) {
                return (true);
            }
        }
        catch (JMSException noPart) {
        }
        return (false);
    } // doesPartExist()


     /**
     * {@inheritDoc}
     */
    public javax.jms.Message getMessageFromPart(int index)
        throws JMSException
    {
        AbstractPart ap = (AbstractPart)this.getPart(index);
        // Parts with a message header are SerializableMessage instances, so the cast holds. Plain
        // content parts are rejected.
        if (ap.isHeaderPresent()) {
            return (((SerializableMessage)ap).getJmsMessage());
        }
        else {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("NOT_MESSAGE"), null);
        }
    } // getMessageFromPart()


     /**
     * {@inheritDoc}
     */
    public javax.jms.Message getMessageFromPart(String cid)
        throws JMSException
    {
        AbstractPart ap = (AbstractPart)this.getPart(cid);
        if (ap.isHeaderPresent()) {
            return (((SerializableMessage)ap).getJmsMessage());
        }
        else {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("NOT_MESSAGE"), null);
        }
    } // getMessageFromPart()


    /**
     * {@inheritDoc}
     */
    public boolean isMessagePart(int index)
        throws JMSException
    {
        AbstractPart ap = (AbstractPart)this.getPart(index);
        if (ap instanceof SerializableMessage) {
            return (true);
        }
        return (ap.isHeaderPresent());
    } // isMessagePart()


    /**
     * {@inheritDoc}
     */
    public boolean isMessagePart(String cid)
        throws JMSException
    {
        AbstractPart ap = (AbstractPart)this.getPart(cid);
        if (ap == null) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("PART_NOT_EXIST"), null);
        }
        if (ap instanceof SerializableMessage) {
            return (true);
        }
        return (ap.isHeaderPresent());
    } // isMessagePart()


    /**
     * {@inheritDoc}
     */
    public void removePart(int index)
        throws JMSException
    {
        if (this.isReadOnly()) {
            throw new MessageNotWriteableException("");
        }
        if (this.lazyParse) {
            this.parseParts();
        }
        if (this.parts == null) {
            parts = new java.util.Vector();
        }

        try {
            this.parts.removeElementAt(index);
        }
        catch (ArrayIndexOutOfBoundsException aioob) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("INVALID_INDEX") + aioob.getMessage(), aioob);
        }
        // partCount is kept equal to the size of parts, since marshal writes it as the part count.
        --this.partCount;
        this.dirty = true;
    } // removePart()


    /**
     * {@inheritDoc}
     */
    public void removePart(String cid)
        throws JMSException
    {
        if (this.isReadOnly()) {
            throw new MessageNotWriteableException("");
        }
        if (this.lazyParse) {
            this.parseParts();
        }

        for (int i = 0, n = this.partCount; i < n; i++) {
            AbstractPart p = (AbstractPart)this.parts.elementAt(i);
            progress.message.jclient.Header h = p.getHeader();

            if (h.getContentId() != null &&
                h.getContentId().equals(cid)) {

                try {
                    this.parts.removeElementAt(i);
                }
                catch (ArrayIndexOutOfBoundsException aioob) {
                    throw JMSExceptionUtil.createJMSException(prAccessor
                        .getString("INVALID_INDEX") + aioob.getMessage(),
                                   aioob);
                }
                --this.partCount;
                this.dirty = true;

                return;
            }
        }

        throw JMSExceptionUtil.createJMSException(prAccessor
            .getString("PART_NOT_EXIST"), null);
    } // removePart()


    /**
     * {@inheritDoc}
     */
    public void addPart(Part part)
        throws JMSException
    {
        // A negative index means append. addPartAt rejects negatives, so only this path appends.
        this.insertPart(part, -1);
    } // addPart()


    /**
     * {@inheritDoc}
     */
    public void addPartAt(Part part, int index)
        throws JMSException
    {
        if (index < 0) {
            throw new JMSException(prAccessor
                .getString("INVALID_INDEX"));
        }
        this.insertPart(part, index);
    } // addPartAt()


    /**
     * Inserts a part at the given index, or appends it when the index is
     * negative.
     */
    private void insertPart(Part part, int index)
        throws JMSException
    {
        if (this.isReadOnly()) {
            throw new MessageNotWriteableException("");
        }
        if (this.lazyParse) {
            this.parseParts();
        }

        Part checkPart = null;
        // getPart throws when no part has the id, so the swallowed exception means the id is free,
        // and a found part makes the insertion fail. Parts without an id are never checked.
        String cid = part.getHeader().getContentId();
        if (cid != null) {
          try {
            checkPart = getPart(cid);
          }
          catch (JMSException getPartJMSE) {
          }
          if (checkPart != null) {
              throw JMSExceptionUtil.createJMSException(prAccessor
                  .getString("PART_EXISTS"), null);
          }
        }

        // A new message has no vector until its first part is added.
        if (this.parts == null) {
            parts = new java.util.Vector();
        }
        ((AbstractPart)part).setMultipart(this);

        // The part already points at this message, so later edits to its header mark this message
        // dirty. insertElementAt accepts an index up to the current size, and an index equal to
        // the size appends.
        if (index < 0) {
            this.parts.addElement(part);
        }
        else {
            try {
                this.parts.insertElementAt(part, index);
            }
            catch (ArrayIndexOutOfBoundsException aioob) {
                throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("INVALID_INDEX") + aioob.getMessage(), aioob);
            }
        }
        ++this.partCount;
        this.dirty = true;
    } // insertPart()


    /**
     * {@inheritDoc}
     */
    public Part createPart()
    {
        return(new AbstractPart());
    } // createPart()


    /**
     * {@inheritDoc}
     */
    public Part createPart(javax.activation.DataHandler body)
        throws JMSException
    {
        return(new AbstractPart(body));
    } // createPart()


    /**
     * {@inheritDoc}
     */
    public Part createPart(Object body, String contentType)
        throws JMSException
    {
        return (new AbstractPart(body, contentType));
    } // createPart()


    /**
     * {@inheritDoc}
     */
    public Part createMessagePart(javax.jms.Message message)
        throws JMSException
    {
        // The specific message types are tested before javax.jms.Message, which matches every
        // message and serves as the fallback. The content type chosen here is what
        // isSonicMessageType recognises when the part is read back. A null message matches no test
        // and ends in MessageFormatException.
        if (message instanceof javax.jms.BytesMessage)
        {
            return
              (new SerializableMessage(message, TypeConstants.BYTES_MESSAGE_TYPE));
        }
        else if (message instanceof javax.jms.MapMessage)
        {
            return
              (new SerializableMessage(message, TypeConstants.MAP_MESSAGE_TYPE));
        }
        else if (message instanceof progress.message.jclient.MultipartMessage)
        {
            return
              (new SerializableMessage
                   (message,
                    TypeConstants.MULTIPART_MESSAGE_TYPE));
        }
        else if (message instanceof javax.jms.ObjectMessage)
        {
            return
              (new SerializableMessage(message,
                TypeConstants.OBJECT_MESSAGE_TYPE));
        }
        else if (message instanceof javax.jms.StreamMessage)
        {
            return
              (new SerializableMessage(message,
                TypeConstants.STREAM_MESSAGE_TYPE));
        }
        else if (message instanceof javax.jms.TextMessage)
        {
            return
              (new SerializableMessage(message,
                TypeConstants.TEXT_MESSAGE_TYPE));
        }
        else if (message instanceof progress.message.jclient.XMLMessage)
        {
            return
              (new SerializableMessage(message,
                TypeConstants.XML_MESSAGE_TYPE));
        }
        else if (message instanceof javax.jms.Message)
        {
            return
              (new SerializableMessage(message,
                TypeConstants.BASE_MESSAGE_TYPE));
        } else {
            throw new MessageFormatException(prAccessor
                .getString("MSG_INVALID_BODY_TYPE"));
        }
    } // createMessagePart()


    /**
     * {@inheritDoc}
     */
    public boolean isReadOnly()
        throws JMSException
    {
        return (super.isBodyReadOnly());
    } // isReadOnly()


    /**
     * {@inheritDoc}
     */
    public void clearReadOnly()
        throws JMSException
    {
        super.setBodyReadOnly(false);

        if (this.parts == null) {
            return;
        }

        //-- Set the readOnly flag of this message part to false;
        for (int i = 0, n = this.parts.size(); i < n; i++ ) {
            AbstractPart part = (AbstractPart)getPart(i);
            part.setReadOnly(false);
        }
    } // clearReadOnly()


    /**
     * {@inheritDoc}
     */
    public String getProfileName()
      throws JMSException
    {
        return ("x-sonicmq-multipart");
    } // getProfileName()


    /**
     * {@inheritDoc}
     * Marshalling includes
     * Message version
     * Number of parts in this multi-part message
     * Headers of all encapsulated messages
     * Body of of all encapsulated messages
     */
    public void marshal()
        throws JMSException
    {

        // An unchanged message keeps the bytes it arrived with; only a dirty message is rebuilt.
        if (this.dirty == false) {
            return;
        }

        //-- Always write to the current envelope's message.
        this.output =
            super.getEnvelope()
                .getMessage();

        ((progress.message.zclient.Message)this.output).setBody(null);

        try {

            // Layout is the version, the part count, every part's header, then every part's body.
            // parseParts reads the headers in one pass and the bodies in a second, so these two
            // loops must keep this order.
            output.writeInt(this.version);
            output.writeInt(this.partCount);

            // With no parts only the two integers are written. parts may be null here.
            if (this.partCount == 0) {
                return;
            }

            //-- Write each encapsulated message's headers of this composite
            //-- message.
            for (Enumeration e = this.parts.elements();
                e.hasMoreElements(); ) {

                AbstractPart part = (AbstractPart)e.nextElement();
                part.writeHeader(this.output);
            }

            //-- if some of the parts are sonicmq messages then write whole jms
            //-- message for those parts - this allows to preserve message type.
            //-- Write out the body of each encapsulated message.
            for (Enumeration e = this.parts.elements();
                e.hasMoreElements();) {

                AbstractPart part = (AbstractPart)e.nextElement();
                if (part.isHeaderPresent()) {
                    ((SerializableMessage)part).writeExternal(this.output);
                }
                part.writeBody(this.output);
            }
        }
        catch (IOException ioe)
        {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    } // marshal()


    /**
     * Returns the body size of this multipart message. Pending parts are
     * parsed first and the message is marked dirty.
     */
    public int getBodySize()
        throws JMSException
    {
        // Parsing consumes the input, so the message is marked dirty and marshal rebuilds the body
        // from the parsed parts.
        if (this.lazyParse) {
            this.parseParts();
            this.dirty = true;
        }

        return (super.getBodySize());

    } // getBodySize()


    /**
     * Reads the headers and then the bodies of all parts from the input.
     */
    private void parseParts()
        throws JMSException
    {
        // lazyParse is set only by the envelope constructor, which also sets input.
        if (this.input == null) {
            throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("NO_INPUTSTREAM"), null);
        }

        // All headers come before all bodies in the layout, so the parts are created from their
        // headers first and filled in a second pass.
        this.parts = new java.util.Vector();
        //-- Read and parse each part from the underlying inputstream.
        for (int i = 0, n = this.partCount; i < n; i++) {

            AbstractPart part          = null;
            Header       headerObj     = new Header();

            //-- Read the in the headers of each part.
            headerObj.readHeaders(this.input);

            //-- Now that we have read the in headers, we know the content type
            //-- of the part and can construct the appropriate object.
            if (headerObj.isSonicMessageType()) {
                // The content type read from the header decides the class, since message parts
                // need SerializableMessage to restore the whole message.
                part = new SerializableMessage();
            }
            else {
                part = new AbstractPart();
            }

            //-- Set the header on the part and the parts on the header.
            headerObj.setPart(part);
            part.setHeader(headerObj);

            //-- Add the part to the list of parts.
            this.parts.addElement(part);
        }
        //-- Read the in bodies of each part.
        for (int i = 0, n = this.partCount; i < n; i++) {
            AbstractPart part = (AbstractPart)this.parts.elementAt(i);
            part.setMultipart(this);
            part.readBody(this.input);
            // Parts take on the message's read-only state, so a read-only message's parts stay
            // unwritable until clearReadOnly.
            part.setReadOnly(this.isReadOnly());
            if (part.isHeaderPresent()) {
                ((SerializableMessage)part).readExternal(this.input);
            }
        }
        // This is cleared only after every part has been read, so an exception leaves the parse
        // pending.
        this.lazyParse = false;
    } // parseParts()


    /**
     * {@inheritDoc}
     */
    public void clearBody()
        throws JMSException
    {
        super.clearBody();

        // Dropping the parts and resetting the count together keeps them consistent. lazyParse is
        // cleared so the old input is not parsed over the emptied body.
        this.parts      = null;
        this.partCount  = 0;

        //-- This will cause the underlying buffers to be rebuilt.
        this.dirty     = true;
        this.lazyParse = false;
    } // clearBody()


    /**
     * Clones the message together with copies of its parts.
     */
    public Object clone()
    {
        // The clone gets its own part objects, each pointing back to the clone, so edits to one
        // message's parts do not mark or change the other.
        MultipartMessage newMessage = (MultipartMessage)super.clone();
        copyPartsTo(newMessage);
        return(newMessage);
    } // clone()


    /**
     * Clones the message together with copies of its parts.
     */
    public Object protectedClone()
    {
        MultipartMessage newMessage =
        (MultipartMessage)super.protectedClone();
        copyPartsTo(newMessage);
        return(newMessage);
    } // protectedClone()


    /**
     * Copies the parts into the given clone and rebinds its streams.
     */
    private void copyPartsTo(MultipartMessage newMessage)
    {
        if (this.parts != null) {
            newMessage.parts = new java.util.Vector();
            for (int i = 0, n = this.partCount; i < n; i++) {
                AbstractPart ap = (AbstractPart)this.parts.elementAt(i);
                AbstractPart part = null;
                // Message parts use SerializableMessage's clone, and other parts use
                // AbstractPart's.
                if (ap.isHeaderPresent()) {
                    part =
                        (AbstractPart)((SerializableMessage)ap).clone();
                }
                else {
                    part = (AbstractPart)ap.clone();
                }
                newMessage.parts.addElement(part);
                part.setMultipart(newMessage);
            }
        }
        // A clone that reads from or writes to a stream is rebound to its own envelope's message
        // instead of sharing the source's.
        if (newMessage.input != null)
        {
            newMessage.input =
                newMessage.getEnvelope().getMessage();
        }

        if (newMessage.output != null)
        {
            newMessage.output =
                newMessage.getEnvelope().getMessage();
        }
    } // copyPartsTo()


    /**
     * Mark whether the parts must be written again on marshal.
     */
    void setDirty(boolean value)
    {
        // Header setters call this through the part, so header edits are written again on the next
        // marshal.
        this.dirty = value;
    } // setDirty()

} // class MultipartMessage
