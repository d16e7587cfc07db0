package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/*
* This is the default implementation of the DynamicHeader.
*
* DynamicHeader bytes are as follows:
   int - length
*/
/**
 * A simple length header for the default mgram format.
 */
public final class DefaultDynamicHeader
    extends DynamicHeader
{
    static final int MEMORY_BASE_SIZE =
        MemoryUtil.estimateBaseSize(DefaultDynamicHeader.class);

    private int messageLength;

	private final static int HEADER_SIZE = 4;

    void dumpHeader()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized ( log )
        {
            log.println ("Message Length: " + getMessageLength());
        }
    }

    public Object clone(Mgram newMgram)
        throws CloneNotSupportedException
    {
        return super.clone(newMgram);
	}

    public Object shallowClone(Mgram newMgram)	
        throws CloneNotSupportedException
    {
        return super.shallowClone(newMgram);
	}

    public Object protectedClone(Mgram newMgram)
        throws CloneNotSupportedException
    {
        return super.clone(newMgram);
    }

    public void protect()
    {
        // nop
    }

    public DefaultDynamicHeader(Mgram mg) {
        super (mg);
        messageLength = 0;
    }

    void readHeader(InputStream in)
        throws IOException
    {
        messageLength = StreamUtil.readInt(in);
        mgram.setStatus ( 2 );
    }

    public int getMessageLength()
    {
        // If we have an mgram that already holds its entity,
        // then get the payload length from it.
        //
        if ((mgram != null) &&
            (mgram.getStatus() >= 3))
        {
            messageLength = mgram.getPayloadLength(); // it's ok to set the local variable here
            return messageLength;

        }
        else
            return messageLength;
    }
    
   /**
    * Converts the header to a byte array and returns it.
    */
   public byte[] toByteArray()
    {
        byte[] header = new byte[HEADER_SIZE];
        if (mgram != null)
        {
            ArrayUtil.writeInt(header, 0, mgram.getPayloadLength());
        }
        else
        {
            ArrayUtil.writeInt(header, 0, messageLength);
        }

        return header;
    }

    int headerLength()
    {
        return HEADER_SIZE;
    }

    public void setMessageLength(int messageLength) {
        this.messageLength = messageLength;
    }

    /**
     * static utility method for setting the message length on the messageBuffer
     */
    public static void setMessageLength(int messageLength, byte[] messageBuffer) {
        ArrayUtil.writeInt(messageBuffer, 0, messageLength);	  
    }	

    int memoryLength() {
        return (MEMORY_BASE_SIZE);
    }

    void writeLength(OutputStream out) throws IOException {
        StreamUtil.writeInt(getMessageLength(), out);
    }

   void writeHeader(OutputStream out, IMessageProtection p) throws IOException
   {
      writeLength(out);
   }

   public void writeToStream (
      OutputStream out,
      IMessageProtection p,
      byte[] preBodyBuf, 
      byte[] bodyBuf ) 
      throws IOException
   {
      writeLength (out);
   }

   void clearProtection ()
   {
   }
   
   boolean isProtected()
   {
      return false;
   }

   DynamicHeader createSecure(IMessageProtection prot)
   {
      return new SecureDynamicHeader(prot, this);
   }
   
   DynamicHeader unwrap()
   {
      return this;
   }
}
