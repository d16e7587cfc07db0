package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.jclient.Part;
import progress.message.jimpl.JMSExceptionUtil;

/**
 *  AbstractPart class represents the base part of the MIME 
 *  multipart message specification.  AbstractPart provides 
 *  the interface for the individual body part bytes as well
 *  as its attached header information.
 *  It provides mechanisms for getting and setting the part 
 *  body bytes and getting and setting the part body headers.  
 *  APIs exist to allow access to single headers and the list 
 *  of all the headers.
 *  To support common Java types APIs are provided to 
 *  directly get and set a Java object representing the 
 *  the entire part body.  There is an additional interface to support 
 *  IO Stream reading and writing.
 *
 *  @see MultipartMessage
 *
 */

class AbstractPart implements Part, progress.message.jclient.Header, Cloneable
{
 
  /**
   *  The Header object associated with the varous attributes 
   *  of the part.
   */
  protected Header header;
  
  /**
   *  The object associated with this part.  This could be a byte array
   *  or any other Java Object.
   */
  protected Object content;

  /**
   *  The byte[] associated with this part.
   */
  protected byte[] contentBytes;

  /**
   *  The DataHandler for this part
   */
  protected DataHandler dataHandler;

  /**
   * Checked by setDataHandler, getOutputStream and both setContent methods; setReadOnly also
   * passes it to the header.
   */
  protected boolean readOnly = false;

  /**
   *  The body data of this part
   */
  protected ByteArrayInputStream bodyInput;
  /**
   * When non-empty, this buffer takes precedence over all other content in getInputStream and
   * writeBody.
   */
  protected ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
    
  /**
   * Kinds of contents
   */
  protected int contentKind;
  /**
   * Selects the field that holds the content: KIND_BYTES uses contentBytes, KIND_OBJECT uses
   * content, KIND_DATA_HANDLER uses dataHandler. An unset value of 0 falls to the default
   * branches.
   */
  private static final int KIND_BYTES = 1;
  private static final int KIND_OBJECT = 2;
  private static final int KIND_DATA_HANDLER = 3;

  
  /**
   * These x-type strings are stored in the header; readBody checks for STRING_TYPE to decide
   * whether to convert the bytes to a String.
   */
  private static final String BYTE_ARRAY_TYPE = "java.lang.ByteArray";
  private static final String STRING_TYPE = "java.lang.String";
  private static final String FILE_TYPE = "java.io.File";
  private static final String USER_TYPE = "user_content_type";

  private MultipartMessage multipart;

  private boolean debug = false;

  /**
   *  Default constructor
   */
  public AbstractPart () { 
    header = new Header ();
    header.setPart (this);
  }
  
  /**
   *  Constructs a part holding the given content object.
   */
  public AbstractPart (Object content, String contentType) {
    // initHeader replaces header, so setPart must come after it.
    initHeader (content, contentType, null);
    contentKind = KIND_OBJECT;
    this.content = content;
    header.setPart (this);
  }

  /**
   *  Constructs a part from a DataHandler.
   */
  public AbstractPart (DataHandler dh)  throws JMSException {
    Object handlerContent = null;
    DataSource source = dh.getDataSource ();
    // File sources are not loaded here; the null content gives a FILE_TYPE header named after the
    // file.
    if (source != null && (source instanceof FileDataSource)) {
     handlerContent = null;
    } else {
      try {  
        handlerContent = dh.getContent ();
      } 
      catch (IOException ex) { 
        throw JMSExceptionUtil.createJMSException (ex);
      }
    }
    initHeader (handlerContent, dh.getContentType (), dh.getName ());
    contentKind = KIND_DATA_HANDLER;
    dataHandler = dh;
    header.setPart (this);
  }

  private void initHeader (Object con, String cType, String fileName) {
    // Null content without a non-empty file name gets a default Header.
    if (con == null) { 
     if ( (fileName != null)
          && !fileName.equals ("")) {
        header = new Header (cType, fileName, FILE_TYPE);
     }
    } else if (con instanceof String) { 
      header = new Header (cType, fileName, STRING_TYPE);
    } else if (con instanceof byte[]) {
      header = new Header (cType, fileName, BYTE_ARRAY_TYPE);
    } else {
      header = new Header (cType, fileName, USER_TYPE);
    }
    if (header == null)
      header = new Header ();
  }

  public progress.message.jclient.Header getHeader () {
    return header;
  }

  /**
   *  Gets the DataHandler of this part.
   *
   *  @return DataHandler for this part, or null if there is no content
   *
   *  @throws JMSException
   *
   *  @see javax.activation.DataHandler
   * 
   */
  public DataHandler getDataHandler () throws JMSException {
    // A set DataHandler wins, then contentBytes, then content.
    if (dataHandler != null)
      return dataHandler;
    Object con = null;
    if (contentBytes != null)
      con = contentBytes;
    else if (content != null)
      con = content;
    if (con != null) {
      return new DataHandler (con, getContentType ());
    }
    return null;
  }

  /**
   *  Sets the DataHandler of this part.
   *
   *  @param dataHandler to set the part.
   *
   *  @throws JMSException
   *  @throws MessageNotWriteableException
   *
   *  @see javax.activation.DataHandler
   * 
   */
  public void setDataHandler (DataHandler dataHandler) 
    throws JMSException {
    
    // Checked before any state changes.
    if (readOnly)
      throw new MessageNotWriteableException ("");  
    Object handlerContent = null;
    DataSource source = dataHandler.getDataSource ();
    if (source != null && (source instanceof FileDataSource)) {
     // A file source is not read; content is cleared and the content id is set from the file name.
     content = null;
     header.setContentXType (FILE_TYPE);
     header.setContentType (dataHandler.getContentType ());
     header.setContentId (dataHandler.getName ());
    } else {
      try {  
        handlerContent = dataHandler.getContent ();
      } 
      catch (IOException ex) { 
        throw JMSExceptionUtil.createJMSException (ex);
      }
      setContent (handlerContent, dataHandler.getContentType ());
    }
    this.dataHandler = dataHandler;
    // Set last, so it overrides the KIND_OBJECT that setContent assigns.
    contentKind = KIND_DATA_HANDLER;
    if (multipart != null) multipart.setDirty (true);
  }

  /**
   *  Gets the content InputStream for this part.
   *
   *  @return InputStream
   *
   *  @throws JMSException
   */
  public InputStream getInputStream () throws JMSException {
    // if body exisit
    if (bodyInput != null)
      return bodyInput;
    
    // Order: stream left by readBody, then a copy of bodyBuffer, then content chosen by kind.
    if (bodyBuffer.size() > 0)
      return new ByteArrayInputStream (bodyBuffer.toByteArray());

    try {
    switch (contentKind) {
      // if a byte[] is passed directly
      case KIND_BYTES:
        return new ByteArrayInputStream (contentBytes);

      case KIND_OBJECT:
        // Wraps content in a new DataHandler, replacing the field, and falls through into the data
        // handler case.
        dataHandler = new DataHandler (content, this.getContentType ());
     
      // we come down here regardless of passed in DH vs
      // generated DH
      case KIND_DATA_HANDLER:
        Object con = null;
        DataSource source = dataHandler.getDataSource ();
        // file contents are read through the DataHandler stream
        if (source != null && (source instanceof FileDataSource)) {
         con = null;
        } else {
          con =  dataHandler.getContent ();           
        }

        // Strings are encoded with the platform default charset.
        if (con != null && con instanceof String) 
          return  new ByteArrayInputStream (((String)con).getBytes ());
        else if (con != null && con instanceof byte[])
          return  new ByteArrayInputStream ((byte [])con);
        else {
          return dataHandler.getInputStream ();
        }
      // contentKind was never set.
      default:
        return null;
    }
    } catch (IOException ex) {
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }
 
  /**
   *   Gets the output stream of this part for writing.
   *
   *   @return OutputStream
   *
   *   @throws JMSException
   *   @throws MessageNotWriteableException
   */
  public OutputStream getOutputStream () throws JMSException { 
    if (readOnly)
      throw new MessageNotWriteableException ("");
    // Callers write straight into the part's buffer; it is not copied.
    return bodyBuffer;
  }

  /**
   *  Gets the content object for this part
   *
   *  @return Object
   */
  public Object getContent () throws JMSException {
    if (content == null) 
      if (dataHandler != null) {
        try {
        return dataHandler.getContent ();
        } catch (IOException ex) { 
          throw JMSExceptionUtil.createJMSException (ex);
        }
      } else {
        return null;
      }
    else
      return content;
  }

  /**
   *  Gets the content buffer for this part 
   *
   *  @return bytes
   */
  public byte [] getContentBytes () throws JMSException { 
    if (contentBytes != null) 
      return contentBytes;
    Object value = getContent ();
    if (value == null)
      return null;
    if (value instanceof byte[])
      return (byte[])value;
    if (value instanceof String) 
      return ((String)value).getBytes (); 
    return null;
  }
  
  /**
   *  Sets the content object for this part 
   *
   *  @param content Object
   *  @param contentType String
   *
   *  @throws JMSException
   *  @throws MessageNotWriteableException
   */
  public void setContent (Object content, String contentType) 
    throws JMSException, MessageNotWriteableException {  

    if (readOnly)
      throw new MessageNotWriteableException ("");

    this.content = content;
    if (content instanceof String) 
      header.setContentXType (STRING_TYPE);
    else if (content instanceof byte[]) 
      header.setContentXType (BYTE_ARRAY_TYPE);
    else header.setContentXType (USER_TYPE);

    header.setContentType (contentType);    
    contentKind = KIND_OBJECT;    
    if (multipart != null) multipart.setDirty (true);
  }
 
  /**
   *  Sets the content byte for this part 
   *
   *  @param contentBytes byte[]
   *
   *  @throws JMSException
   *  @throws MessageNotWriteableException
   */
  public void setContent (byte [] contentBytes) 
     throws JMSException, MessageNotWriteableException {
    if (readOnly)
      throw new MessageNotWriteableException ("");
    // The array is stored as given. content is left untouched, so getContent and getContentBytes
    // can return different values.
    this.contentBytes = contentBytes;  
    header.setContentXType (BYTE_ARRAY_TYPE);
    contentKind = KIND_BYTES;    
    if (multipart != null) multipart.setDirty (true);
  }

  public String getContentId () { 
    return header.getContentId ();
  }

  public void setContentId (String id) 
    throws JMSException, MessageNotWriteableException { 
    header.setContentId (id);
    if (multipart != null) multipart.setDirty (true);
  }

  public void setContentType (String type) 
    throws JMSException, MessageNotWriteableException { 
    header.setContentType (type);
  }
 
  public String getContentType () {
    return header.getContentType ();
  }
  
  public Enumeration getHeaderFieldNames () {
    return header.getHeaderFieldNames ();
  }

  public String getHeaderField (String field) {
    return header.getHeaderField (field);
  }

  public String getHeaderField (String field, String defaultValue) 
{
    return header.getHeaderField (field, defaultValue);
  }

  public void setHeaderField (String name, String value) 
    throws JMSException, MessageNotWriteableException { 
    header.setHeaderField (name, value);
    if (multipart != null) multipart.setDirty (true);
  }

  public void removeHeaderField (String name) 
    throws JMSException { 
    header.removeHeaderField (name);
    if (multipart != null) multipart.setDirty (true);
  }

  public void removeAllHeaders ()
    throws JMSException { 
    header.removeAllHeaders ();
    if (multipart != null) multipart.setDirty (true);
  }

  /**
   *  Write the header
   *
   *  @param out  StreamOut to write message
   *
   *  @throws JMSException
   */
  void writeHeader (ObjectOutput out) 
    throws JMSException {
    header.writeHeaders (out);
  }

  /**
   *  Write the body content
   *
   *  @param out  StreamOut to write message
   *
   *  @throws JMSException
   */
  void writeBody (ObjectOutput out) 
    throws JMSException {
    try { 
    // Each body is written as an int length followed by that many bytes; a non-empty bodyBuffer is
    // written as it stands.
    if (bodyBuffer.size() > 0) {
      out.writeInt (bodyBuffer.size ());
      out.write (bodyBuffer.toByteArray ());
      return;
    }

    switch (contentKind) {
      case KIND_BYTES: 
        // possible in certain cases, avoid NPE
        if (contentBytes == null) {
          out.writeInt (0);
          break;
        } else {
          out.writeInt(contentBytes.length);
          out.write(contentBytes);
          break;
        }
      case KIND_OBJECT:
        // Same fall-through into the data handler case as getInputStream.
        dataHandler = new DataHandler (content, this.getContentType ());
        // fall through, we come here regardless of DH passed by the user,
	// or DH set from setContent
      case KIND_DATA_HANDLER:
          Object con = null;
          DataSource source = dataHandler.getDataSource ();
          // file contents are written through the DataHandler
          if (source != null && (source instanceof FileDataSource)) {
           con = null;
          } else {
            con =  dataHandler.getContent ();           
            if (con == null) {
              out.writeInt (0);
              break;
            }
          }
          byte[] temp = null;
          if (con != null && con instanceof String) {
            temp = ((String)con).getBytes ();
            out.writeInt (temp.length);
            out.write (temp);
          } else if (con != null && con instanceof byte[]) {
            temp = (byte[])con;
            out.writeInt (temp.length);
            out.write (temp);
          } else {
            // Appends the handler's output to bodyBuffer. From then on, writeBody and
            // getInputStream return that buffer.
            dataHandler.writeTo (bodyBuffer);
            out.writeInt (bodyBuffer.size ());
            out.write (bodyBuffer.toByteArray ());
            if (debug) System.out.println ("marshal out DH size  = " + bodyBuffer.size ());
          }          
          break;
      // contentKind was never set.
      default:
        // possible in certain cases, avoid NPE
        if (contentBytes != null) {
          int len = contentBytes.length;
          out.writeInt(len);
          if (len > 0)
            out.write(contentBytes);
        } else {
          out.writeInt (0);
        }
        break; 
    }
    } catch (IOException ex) {
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }

  /** 
   *  Read object header
   *
   *  @param in  ObjectInput 
   *
   *  @throws JMSException
   */
  void readHeader (ObjectInput in) 
    throws JMSException {   
    header.readHeaders (in);
  }
  
  /** 
   *  Read object data
   *
   *  @param in  ObjectInput 
   *
   *  @throws JMSException
   */
  void readBody (ObjectInput in) 
      throws JMSException {
      try { 
        // An int length prefix, then exactly that many bytes.
        contentBytes = readContentBytes (in, in.readInt());

        // convert content byte [] into known types
        if (getContentClassName().equals (STRING_TYPE)) 
          setContentValue (new String (contentBytes));
        else
          setContentValue (contentBytes);
        // getInputStream returns this same stream on every call, so reads consume it.
        bodyInput = new ByteArrayInputStream (contentBytes);      
      } catch (IOException ex) {
        throw JMSExceptionUtil.createJMSException (ex);
      }
  }

  /**
   *  Reads len bytes of part content, growing the buffer as data arrives.
   */
  private static byte[] readContentBytes (ObjectInput in, int len)
      throws IOException {
    // A negative length is rejected; zero returns an empty array.
    if (len < 0)
      throw new IOException ("Invalid part length: " + len);
    // The buffer grows only by bytes actually read, so a large declared length with short input
    // ends in EOFException instead of a large allocation. For example, len 10000 reads up to 8192,
    // then 1808.
    byte[] chunk = new byte [Math.min (len, 8192)];
    ByteArrayOutputStream buf = new ByteArrayOutputStream (chunk.length);
    int remaining = len;
    while (remaining > 0) {
      // read may return fewer bytes than asked, so the loop runs until remaining is 0; -1 means
      // the stream ended early.
      int n = in.read (chunk, 0, Math.min (remaining, chunk.length));
      if (n < 0)
        throw new EOFException ();
      buf.write (chunk, 0, n);
      remaining -= n;
    }
    return buf.toByteArray ();
  }

  /**
   *  Set the ReadOnly to control access to content
   *
   */ 
  void setReadOnly (boolean value) {
    readOnly = value;
    header.setReadOnly (value);
  }
  
  /**
   *   Replaces the header of this part
   */
  void setHeader (Header header) {
    this.header = header;
  }

  /**
   *  Whether the header's content type is one of the message types, so the part holds a JMS message
   */
  boolean isHeaderPresent () {
    return header.isSonicMessageType ();
  }

  /**
   *  Clones this part with its own header and body buffer.
   *
   *  @return copy of this part.
   */
  public Object clone () {
    try {
      AbstractPart copy = (AbstractPart)super.clone();
      // The header is cloned and pointed at the copy, and bodyBuffer is copied. content,
      // contentBytes, dataHandler, bodyInput and multipart stay shared with the original.
      copy.header = (Header)header.clone();
      copy.header.setPart (copy);
      copy.bodyBuffer = new ByteArrayOutputStream ();
      if (bodyBuffer.size() > 0)
        copy.bodyBuffer.write (bodyBuffer.toByteArray ());
      return copy;
    } catch (IOException ex) {
      // Both checked exceptions become InternalError.
      throw new InternalError (ex.getMessage ());      
    } catch (CloneNotSupportedException ex) {
      throw new InternalError (ex.getMessage ());      
    }
 }

  /** 
   *  Get the object content class name for comparison.
   */
  String getContentClassName () {
    return header.getContentXType ();
  }

  /** 
   *  Helper function to check duplication of part id
   *
   *  @param id  String
   *
   *  @return true if a part with the same value exisit.
   */
  boolean hasPart (String id) {
    // Without an enclosing multipart, or if the lookup throws, the answer is false.
    if (multipart == null)
      return false;
    AbstractPart part = null;
    try {
      part = (AbstractPart)multipart.getPart (id);
    } catch (JMSException ex) {
      return false;
    }
    if (part != null)
      return true;
    return false;    
  }

  MultipartMessage getMultipart () {
    return multipart;
  }

  void setMultipart (MultipartMessage mp) {
    multipart = mp;
  }

  /**
   * A byte[] gives KIND_BYTES; anything else, null included, gives KIND_OBJECT. contentBytes is
   * not changed.
   */
  protected void setContentValue (Object con) {
    this.content = con;
    if (con instanceof byte[]) {
      contentKind = KIND_BYTES;
      byte[] bytes = (byte[])con;
      if (debug) System.out.println ("unpack get an obj of byte[] size  = "+bytes.length);
    } else {
      contentKind = KIND_OBJECT;
    }
  }

} // end of class AbstractPart
