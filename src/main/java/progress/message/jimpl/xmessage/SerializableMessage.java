package progress.message.jimpl.xmessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

import progress.message.jclient.MessagePart;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.Topic;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;

/**
 * Part whose content is a JMS Message. It has two wire forms: writeEnvelope/parseMessage carry the
 * whole mgram, and writeExternal/readExternal carry a typed field layout.
 */
class SerializableMessage
  extends AbstractPart
  implements MessagePart
{
  private Message jmsMessage;

  /**
   *  Default constructor
   */
  SerializableMessage () 
  {
  } 

  /**
   *  Constructs a SerializableMessage with a given content Message
   *
   *  @param content  the JMS Message to be serialized to bytes
   *  @param contentType  MIME type for the content
   *
   *  @throws JMSException
   */
  SerializableMessage (javax.jms.Message content, String contentType) 
    throws JMSException
  {
    // save the Object value in base class
    super (content, contentType);
    // The content must be this package's Message implementation, or the cast throws
    // ClassCastException.
    jmsMessage = (Message)content;
  }

  /**
   *  De-serialize the message body to a JMS Message object with header.
   *
   *  @throws JMSException
   */
  void readMessage () 
    throws JMSException
  {
    InputStream in = getInputStream ();
    // Replaces any held message with a freshly parsed one whose properties and body are read-only.
    jmsMessage = parseMessage (in);
  }

  /**
   *  Marshal the JMS message and write it to the output stream of this part
   *
   *  @throws JMSException
   */
  void writeWithBody () 
    throws JMSException
  {
    // cause the JMS Message body to be marshalled
    ensureBodyMarshalled ();

    OutputStream out = getOutputStream ();
    // The body is marshalled first so the envelope's body bytes hold the current JMS body before
    // the mgram is written.
    writeEnvelope (out);
  }

  void writeEnvelope (OutputStream out)
    throws JMSException
  {
    try 
    {
      Envelope env = jmsMessage.getEnvelope ();
      // The envelope is marked non-secure and synced before its mgram is fetched, and the mgram is
      // synced before writing; keep this order.
      env.setNonSecure ();
      env.syncEnvelopeData ();

     // get the marshalled message from the message 
      IMgram mgram = env.getMgram ();
      mgram.sync ();
      mgram.writeMgramToStream (out);
    }
    catch (IOException ex) 
    {  
      // Only IOException is caught here; it is rethrown as JMSException.
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }

  /**
   *   Builds a read-only JMS message from the stream content
   */
  Message parseMessage (InputStream in)
    throws JMSException
  {
    try 
    {
      // Reads one mgram from the stream; both format errors and I/O errors surface as
      // JMSException.
      IMgram mgram = MgramFactory.getMgramFactory().createMgram(in);
      Envelope env = new Envelope (mgram, false, null, null);
      env.setNonSecure ();
      Message aMessage= Message.createMessage (env);
      // The returned message cannot be modified, in either its properties or its body.
      aMessage.setPropertiesReadOnly (true);
      aMessage.setBodyReadOnly (true);
      return aMessage;
    } 
    catch (EMgramFormatError ex) 
    { 
      throw JMSExceptionUtil.createJMSException (ex);
    }
    catch (IOException ex) 
    { 
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }

  /**
   *  Returns the JMS message
   * 
   *  @return the JMS message or null
   */
  javax.jms.Message getJmsMessage () 
  {
    return jmsMessage; 
  }

  /**
   *  Clones this part together with its JMS message.
   *
   *  @return copy of this part.
   */
  public Object clone () 
  {
    SerializableMessage copy = (SerializableMessage)super.clone ();
    // The copy gets its own JMS message, not a shared one; jmsMessage must be non-null here.
    copy.jmsMessage = (Message)(jmsMessage.protectedClone ());
    return copy;
  }

  /**
   *   Causes the JMS Message body to be marshalled to the
   *   appropriate body storage form in the message envelope.
   */
  private void ensureBodyMarshalled ()
    throws JMSException
  {
    try 
    {  
      Envelope env = jmsMessage.getEnvelope ();
      byte[] bytes = env.getMessage().getBody();
      // Marshals only when the envelope body is null or empty, so a non-empty body is never
      // marshalled again.
      if (bytes == null || bytes.length == 0) 
      {
        jmsMessage.marshal ();
      }
    } 
    catch (Exception ex)
    {
      // Every exception, runtime ones included, is rethrown as JMSException.
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }

  /**
   * Write body type, extended type, body, JMS header fields and
   * application properties to the output stream of this part.
   */
  void writeExternal (ObjectOutput out)
    throws JMSException
  {
    try 
    {
      // The part is made writable first, because getOutputStream throws
      // MessageNotWriteableException while read-only.
      setReadOnly (false);
      // Each marshal writes the message afresh, so a message sent again carries its current
      // fields and not a copy appended behind the first.
      bodyBuffer.reset ();
      // Layout: short body type, string extended type, int body length plus bytes, int header
      // count plus name/object pairs, int property count plus name/object pairs. readExternal
      // reads the same order.
      TypedOutputStream tout = new TypedOutputStream 
                            (new DataOutputStream (getOutputStream ()));

      // cause the JMS Message body to be marshalled
      ensureBodyMarshalled ();
      Envelope env = jmsMessage.getEnvelope ();

      // write body type
      tout.writeShort (env.getBodyType ());

      // write extented type name
      String exType = "";
      // A null extended type is written as "", which readExternal treats as absent.
      if (jmsMessage.getExtendedType () != null) 
        exType = jmsMessage.getExtendedType ();
      tout.writeString (exType);

      // write message body 
      byte[] mbody = env.getMessage().getBody();
      // A null body is written as length 0, and the reader then leaves the body null.
      if (mbody == null) 
      {
        tout.writeInt (0);
      } 
      else 
      {
        tout.writeInt (mbody.length);
        if (mbody.length > 0)
          tout.writeBytes(mbody);
      }

      // write out JMS header fields
      Hashtable head = jmsHeadersToTable (jmsMessage);
      int count = 0;
      if (head != null)
        count = head.size();
      tout.writeInt (head.size ());
      if (head.size() > 0) 
      {
        Enumeration names = head.keys ();
        while (names.hasMoreElements())
        {
          String name = (String)names.nextElement ();
          tout.writeString (name);
	  // Values are the String, Integer, Long or Boolean objects built by jmsHeadersToTable;
	  // readJmsHeaders casts them back to those types.
	  tout.writeObject (head.get(name));
        }
      }

      // Save any application property fields
      Hashtable props = jmsMessage.getProperties ();
      if (props == null) 
        count = 0;
      else
        count = props.size ();

      tout.writeInt (count);

      if (count > 0) 
      {
        Enumeration names = props.keys ();
        while (names.hasMoreElements()) 
        {
          String name = (String)names.nextElement ();
          tout.writeString (name);
	  tout.writeObject (props.get(name));
        }
      }
    }
    catch (IOException ex)
    {
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }


  /**
   * Read in message fields from the input stream of this part.
   *
   */
  void readExternal (ObjectInput in)
      throws JMSException
  {
    try 
    {
      TypedInputStream tin = new TypedInputStream 
                             (new DataInputStream (getInputStream ()));
      // Fields must be read in exactly the order writeExternal wrote them.
      short btype = tin.readShort ();
      String exType = tin.readString ();

      int len = tin.readInt ();
      byte[] body = null; 
      // A length of zero or less leaves the body null.
      if (len > 0) 
      {
        body = readBodyBytes (tin, len);
      }

      Envelope env = new Envelope (new progress.message.zclient.Message (body));

      // set body type and extented type name
      env.setBodyType (btype);
      if (!exType.equals("")) 
        env.setExtendedType (exType);

      // create a JMS message
      jmsMessage = Message.createMessage (env);

      // get JMS header fields
      len = tin.readInt();
      // Headers and properties are applied to jmsMessage, so it must be created before they are
      // read.
      if (len > 0)
        readJmsHeaders (len, tin);

      // get application property fields
      len = tin.readInt ();
      if (len > 0) 
        readProperties (len, tin);
      
      // Makes the JMS message the part content, which sets contentKind to KIND_OBJECT.
      setContentValue (jmsMessage);
      // The message takes the part's current read-only state.
      jmsMessage.setPropertiesReadOnly (readOnly);
      jmsMessage.setBodyReadOnly (readOnly);
    }
    catch (IOException ex)
    {
      throw JMSExceptionUtil.createJMSException (ex);
    }
  }


/**
 * Reads len bytes of message body, growing the buffer as data arrives.
 */
private static byte[] readBodyBytes (TypedInputStream tin, int len)
  throws IOException
{
  // The buffer starts at no more than 8192 bytes and grows per chunk, so a large declared length
  // is not allocated at once. For example, len 20000 reads chunks of 8192, 8192 and 3616.
  ByteArrayOutputStream buf = new ByteArrayOutputStream (Math.min (len, 8192));
  int remaining = len;
  while (remaining > 0)
  {
    byte[] chunk = new byte[Math.min (remaining, 8192)];
    tin.readBytes (chunk);
    buf.write (chunk, 0, chunk.length);
    // Each chunk is counted as fully read.
    remaining -= chunk.length;
  }
  return buf.toByteArray ();
}

/**
 * Save JMS header fields into a table
 */
Hashtable jmsHeadersToTable ( Message msg )
  throws JMSException
{
  // A null message yields a null table.
  if(msg == null){ return null;}

  Hashtable headers = new Hashtable();	
  
  try 
  {
    if ( msg.getJMSCorrelationID() != null )
    {
      headers.put( "JMSCorrelationID", msg.getJMSCorrelationID () );
    }
    
    // Delivery mode, expiration, priority, redelivered and timestamp are always put; the string
    // and destination headers are put only when non-null.
    headers.put( "JMSDeliveryMode", new Integer( msg.getJMSDeliveryMode() ) );
    
    Destination destination = msg.getJMSDestination();
    if ( destination != null )
    {
      String strDestination = destination.toString();
      if (destination instanceof Queue)
          strDestination = "$Q."+strDestination;
      headers.put( "JMSDestination",  strDestination );
    }
    
    headers.put( "JMSExpiration", new Long( msg.getJMSExpiration() ) );
    
    if ( msg.getJMSMessageID() != null )
    {
      headers.put( "JMSMessageID", msg.getJMSMessageID() );
    }
    
    headers.put( "JMSPriority", new Integer( msg.getJMSPriority() ) );
    
    headers.put( "JMSRedelivered", new Boolean( msg.getJMSRedelivered() ) );

    Destination replyTo = msg.getJMSReplyTo();
    if ( replyTo != null )
    {
      String strRepTo = replyTo.toString();
      if (replyTo instanceof Queue)
          strRepTo = "$Q."+strRepTo;

      headers.put( "JMSReplyTo",  strRepTo );
    }
    
    headers.put( "JMSTimestamp", new Long( msg.getJMSTimestamp() ) );
    
    if ( msg.getJMSType() != null )
    {
      headers.put( "JMSType",  msg.getJMSType() );
    }
    
    
  } 
  catch (JMSException ex) 
  { 
    throw JMSExceptionUtil.createJMSException (  ex );
  }
  
  return headers;
}

/**
 * Read back JMS header fields and set values in header of this message.
 *
 */ 
void readJmsHeaders ( int count, TypedInputStream tin )
  throws JMSException
{
  try 
  {
    // get back object JMS header fields
    for ( int i = 0; i < count ; i++ )
    { 
      String name = tin.readString();
      Object content = tin.readObject();
     
      // Unknown names are skipped. A value of the wrong type throws ClassCastException, which is
      // rethrown as JMSException.
      if (name.equals("JMSCorrelationID")) 
      {
        jmsMessage.setJMSCorrelationID (((String)content));
      }
      else if (name.equals("JMSDeliveryMode")) 
      {
        jmsMessage.setJMSDeliveryMode (((Integer)content).intValue ());
      }
      else if (name.equals("JMSDestination")) 
      {
        String strDest = (String)content;
        // The prefix is stripped, so "$Q.orders" becomes the queue "orders".
        if(strDest.startsWith("$Q.")) {
            jmsMessage.setJMSDestination (new progress.message.jimpl.Queue (strDest.substring("$Q.".length()),true));
        } else {
            jmsMessage.setJMSDestination (new Topic (strDest,true));
        }
      }
      else if (name.equals("JMSExpiration")) 
        jmsMessage.setJMSExpiration (((Long)content).longValue ());
      else if (name.equals("JMSMessageID")) 
      {
        jmsMessage.setJMSMessageID (((String)content));
      }
      else if (name.equals("JMSPriority")) 
      { 
        jmsMessage.setJMSPriority (((Integer)content).intValue ());
      }
      else if (name.equals("JMSRedelivered")) 
      {
        jmsMessage.setJMSRedelivered (((Boolean)content).booleanValue (),true);
      }
      else if (name.equals("JMSReplyTo")) 
      {
        String strDest = (String)content;
        if(strDest.startsWith("$Q.")) {
            jmsMessage.setJMSReplyTo (new progress.message.jimpl.Queue (strDest.substring("$Q.".length()), true));
        } else {
            jmsMessage.setJMSReplyTo (new Topic (strDest, true));
        }
      }
      else if (name.equals("JMSTimestamp")) 
      {
        jmsMessage.setJMSTimestamp (((Long)content).longValue ());
      }
      else if (name.equals("JMSType")) 
      { 
        jmsMessage.setJMSType (((String)content));
      }
    }
  }
  catch (IOException ex) 
  {
    throw JMSExceptionUtil.createJMSException (ex);
  }
  catch (Exception ex)
  {
    throw JMSExceptionUtil.createJMSException (ex);  
  }
}
 
/**
 * Read back application properties and set them on this message.
 *
 */ 
void readProperties ( int count, TypedInputStream tin )
  throws JMSException
{
  try 
  {
    for ( int i = 0; i < count ; i++ )
    { 
      String name = tin.readString();
      Object content = tin.readObject();
      // Each name/value pair is set as an object property, in stream order.
      jmsMessage.setObjectProperty(name, content);
    }  // end of for
  }
  catch (IOException ex) 
  {
   throw JMSExceptionUtil.createJMSException ( ex ); 
  }
  catch (Exception ex)
  {
    throw JMSExceptionUtil.createJMSException ( ex ); 
  }
}

} // end of class SerializableMessage
