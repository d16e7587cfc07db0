/*
 * Holds and serializes the body of an acknowledgement message. The body is an optional 6-byte
 * guaranteed tracking number and an optional 4-byte transaction id (the pre-body, present as the
 * owning mgram's guaranteed and transaction flags say), followed by a fixed 16-byte block of
 * tracking number, error code and client id. The fixed block is kept both as fields and in
 * bodyBuffer, and each setter rewrites its own slice so the two agree. The pre-body is cached in
 * preBodyBuffer. Setters patch that cache in place when its layout is known; otherwise they set
 * dirty so that refreshPreBody rebuilds it from the fields before length, toByteArray or
 * memoryLength read it.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/*
* Ack Payload holds the payload (body) of an Ack message.
*
* ACK Payload bytes are as follows:
*
* Guaranteed Tracking Number (isGuaranteed ? 6 : 0)
* Transaction Id (hasTxn ? 4 : 0)
* Body Buffer (16)
*      Message Tracking Number 6 bytes
*      Errors 2 bytes
*      Client ID 8 bytes
*/

public final class AckPayload
   extends Payload
   implements
   IAckHandle,
   IWindowAckHandle
{
   static final int MEMORY_BASE_SIZE =
      MemoryUtil.estimateBaseSize ( 
      AckPayload.class );

   /**
    * Fixed part of the body, 6 + 2 + 8 = 16 bytes; every size computed in this class adds it to
    * the pre-body length.
    */
   static final byte BODY_SIZE = 6 +  // Message Tracking number
                                 2 +  // ErrCode
                                 8;  // Client Id

   /**
    * True when preBodyBuffer no longer matches guarTrackingNum, txnId or the mgram flags and must
    * be rebuilt from those fields.
    */
   private boolean   dirty            = false;
   /**
    * Cached pre-body bytes: guaranteed tracking number at offset 0 if present, then the
    * transaction id; null until the first refresh.
    */
   private byte[]    preBodyBuffer    = null;
   private long      guarTrackingNum  = -1;
   /**
    * True once a refresh has laid the guaranteed number at offset 0 of preBodyBuffer, which lets
    * setGuarenteed patch the cache in place.
    */
   private boolean   isGuarInit       = false;
   private long      trackingNumber;
   private short     err;
   private long      clientId;
   private int       txnId;
   /**
    * True once a refresh has written a transaction id into preBodyBuffer; setTxn then patches
    * offset 6 or 0, depending on isGuarInit.
    */
   private boolean   hasTxnId = false;

   private byte[]  bodyBuffer = new byte[BODY_SIZE];
  
   /**
    * Offsets within the 16-byte block: tracking number at 0..5, error at 6..7, client id at 8..15.
    */
   private static int TRACKING_OFFSET = 0;
   private static int ERR_OFFSET = TRACKING_OFFSET + 6;
   private static int CLIENT_ID_OFFSET = ERR_OFFSET + 2;

   protected boolean isDirty(){
	
	return this.dirty;
    }

   /**
    * The clone gets its own copies of both buffers, so later setters on either object cannot
    * change the other's bytes.
    */
   public Object clone(Mgram newMgram)
      throws CloneNotSupportedException
   {
      AckPayload p_clone = (AckPayload)super.clone();
      p_clone.mgram = newMgram;

      // A dirty cache is dropped rather than copied; the copied dirty flag makes the clone rebuild
      // it from its copied fields.
      if (this.preBodyBuffer != null && !this.dirty)
      {
         p_clone.preBodyBuffer = new byte[ this.preBodyBuffer.length];
         System.arraycopy(preBodyBuffer, 0, p_clone.preBodyBuffer, 0, preBodyBuffer.length);      
      } else {
         p_clone.preBodyBuffer = null;
      }
  
      p_clone.bodyBuffer = new byte[ this.bodyBuffer.length];
      System.arraycopy(bodyBuffer, 0, p_clone.bodyBuffer, 0, bodyBuffer.length);
      return p_clone;
   }

   public AckPayload(Mgram mg) {
      super(mg);
   }

   protected void readFromStream(
      InputStream in,
      StreamUtilCounter streamCounter)
     throws IOException, EMgramFormatError
   {
      // Reads the pre-body fields in the same order writeGuarAndTxn writes them but leaves
      // preBodyBuffer unset; marking dirty makes the next refresh build it.
      if (this.mgram.isGuarenteed())
      {
         this.guarTrackingNum = StreamUtil.read6ByteLong(in); 

         this.dirty = true;
      }

      if (this.mgram.hasTxn())
      {
         this.txnId = StreamUtil.readInt(in); 

         this.dirty = true;
      }

      // The 16 bytes are kept raw in bodyBuffer and also decoded into fields, so writeToStream can
      // send them unchanged.
      StreamUtil.readBytes(
         in,
         this.bodyBuffer,
         0,
         BODY_SIZE);

 	 this.trackingNumber =   ArrayUtil.read6ByteLong(
         this.bodyBuffer,
         this.TRACKING_OFFSET);
  
      this.err = ArrayUtil.readShort(
         this.bodyBuffer,
         this.ERR_OFFSET);

      this.clientId = ArrayUtil.readLong(
         this.bodyBuffer,
         this.CLIENT_ID_OFFSET);

      // Status 3 tells the dynamic header that the payload is loaded, so it takes the message
      // length from the payload.
      mgram.setStatus ( 3 );
   }

   public void setGuarenteed(long guarTrackingNum)
   {
      // In-place patching needs a clean cache that already holds the number; otherwise the whole
      // pre-body is rebuilt on the next refresh.
      if (this.isGuarInit && !this.dirty)
      {
         ArrayUtil.write6ByteLong(
            this.preBodyBuffer, 
            0, 
            guarTrackingNum);
      } else {
         this.dirty = true;
      }

      this.guarTrackingNum = guarTrackingNum;
   }

   public long getGuarenteedTrackingNum()
   {
      return this.guarTrackingNum;
   }
    
   /**
    * Pre-body plus fixed block; with both the guaranteed and transaction flags set the result is 6
    * + 4 + 16 = 26 bytes.
    */
   protected byte[] toByteArray ()
   {
      int totalSize = 0;
      int offset = 0;

      this.refreshPreBody();

      if (this.preBodyBuffer != null)
      {
         totalSize += this.preBodyBuffer.length;
      }

      totalSize += BODY_SIZE;

      byte[] bytes = new byte[totalSize];

      if (totalSize > 0)
      {
         if (this.preBodyBuffer != null)
         {
            System.arraycopy(
               this.preBodyBuffer,
               0,
               bytes,
               offset,
               this.preBodyBuffer.length);
            offset += this.preBodyBuffer.length;
         }
      }

      System.arraycopy(
         this.bodyBuffer,
         0,
         bytes,
         offset,
         BODY_SIZE);

      return bytes;
   }

   static byte[] buildBodyBuffer(
      long trackingNumber,
      long clientId,
      short err,
      boolean isGuaranteed,
      long guarTrackingNum,
      boolean hasTxnId,
      int txnId)
   {
      return (createBodyBuffer (
         trackingNumber,
         clientId,
         err, 
         isGuaranteed,
         guarTrackingNum,
         hasTxnId,
         txnId));
   }

    /**
     * Lays out a complete body from values. Example with both flags set: size = 10, guaranteed
     * number at 0..5, transaction id at size - 4 = 6..9, tracking number at 10..15, error at
     * 16..17, client id at 18..25, 26 bytes in all. With only the transaction flag set, the id
     * lands at 0.
     */
    static byte[] createBodyBuffer(
      long trackingNumber,
      long clientId,
      short err, 
      boolean isGuaranteed,
      long guarTrackingNum,
      boolean hasTxnId,
      int txnId)
   {
      byte[] bytes;
      int size = 0;

      if (isGuaranteed)
      {
         size += 6;
      }

      if (hasTxnId)
      {
         size += 4;
      }

      bytes = new byte[BODY_SIZE + size];

      if (isGuaranteed)
      {
         ArrayUtil.write6ByteLong(bytes, 0, guarTrackingNum);
      }

      if (hasTxnId)
      {
         ArrayUtil.writeInt(bytes, size - 4, txnId);
      }

      // The three fixed fields are shifted by size, so they follow whatever prefix was reserved
      // above.
      writeClientId(
         clientId,
         bytes, 
         size);
      writeErr(
         err,
         bytes, 
         size);
      writeTrackingNumber(
         trackingNumber,
         bytes, 
         size);

      return bytes;
   }

   /**
    * Must run before preBodyBuffer is read for its length or contents; when the cache is clean it
    * does nothing.
    */
   protected void refreshPreBody()
   {
      if (this.dirty)
      {
         ByteArrayOutputStream outStream = new ByteArrayOutputStream();

         try {
            // Runs while dirty is still true, so the bytes come from the fields; clearing dirty
            // first would just copy the stale cache.
            writeGuarAndTxn(outStream);
         } 
         catch (IOException ex)
         {
            ex.printStackTrace();
         }

         this.preBodyBuffer = outStream.toByteArray();

         // These flags are only ever set to true here, recording which fields the new cache holds
         // for the in-place setters.
         if (this.mgram.isGuarenteed())
         {
            this.isGuarInit = true;
         }

         if (this.mgram.hasTxn())
         {
            this.hasTxnId = true;
         }

         this.dirty = false;
      }
   }

   /**
    * A dirty payload is encoded straight from the fields and the mgram flags without updating the
    * cache; a clean one replays preBodyBuffer, and nothing is written if that buffer is null.
    */
   private void writeGuarAndTxn(OutputStream outStream)
      throws IOException
   {
      if (this.dirty)
      {
         boolean isGuaranteed = this.mgram.isGuarenteed();
         boolean hasTxnId = this.mgram.hasTxn();

         if (isGuaranteed)
         {
            StreamUtil.write6ByteLong(
               this.guarTrackingNum, 
               outStream);
         }

         if (hasTxnId)
         {
            StreamUtil.writeInt(
               this.txnId, 
               outStream);
         }
      }
      else if (this.preBodyBuffer != null)
      {
         outStream.write(this.preBodyBuffer);
      }
   }

   /**
    * Wire order is pre-body then the 16-byte block, matching readFromStream.
    */
   public void writeToStream(OutputStream outStream)
      throws IOException
   {	
      writeGuarAndTxn(outStream);

      outStream.write(this.bodyBuffer);
   }

   /**
    * Patches the id inside a clean cache at offset 6 when a guaranteed number precedes it, or at 0
    * when none does; otherwise defers to a rebuild.
    */
   public void setTxn(int txnId) 
   {
      if (this.hasTxnId && !this.dirty)
      {
         if (this.isGuarInit)
         {
            ArrayUtil.writeInt(
               this.preBodyBuffer, 
               6, 
               txnId);
         } else {
            ArrayUtil.writeInt(
               this.preBodyBuffer, 
               0, 
               txnId);
         }
      } else {
         this.dirty = true;
      }

      this.txnId = txnId;
   }

   /**
    * Forces a rebuild; whether the id is re-emitted depends on the mgram's transaction flag at
    * that time, not on this value.
    */
   void clearTxnId()
   {
      this.dirty = true;

      this.txnId = 0;
   }

   public int getTxnId()
   {
      return this.txnId;
   }

   /**
    * Refreshes first so that the pre-body length matches what toByteArray and writeToStream would
    * produce.
    */
   public int length()
   {
      refreshPreBody();

      int totalSize = 0;

      if (this.preBodyBuffer != null)
      {
         totalSize += this.preBodyBuffer.length;
      }

      totalSize += BODY_SIZE;

      return totalSize;
   }

   protected int memoryLength() 
   {
      refreshPreBody();
      return MEMORY_BASE_SIZE + length();
   }

   public long getClientID ()
   {
      return clientId;
   }

   /**
    * Each setter below writes its slice of bodyBuffer at base offset 0, keeping the raw bytes
    * equal to the field.
    */
   public void setClientID ( long clientId )
   {
      this.clientId = clientId;

      AckPayload.writeClientId(
         clientId,
         this.bodyBuffer,
         0);
   }

   private static void writeClientId(
      long clientId,
      byte[] bodyBuffer, 
      int startOffset)
   {
      ArrayUtil.writeLong(
         bodyBuffer,
         startOffset + AckPayload.CLIENT_ID_OFFSET,
         clientId);
   }

   public short getErr ()
   {
      return err;
   }

   public void setErr ( short err )
   {
      this.err = err;

      AckPayload.writeErr(
         err,
         this.bodyBuffer,
         0);
   }

   private static void writeErr(
      short err,
      byte[] bodyBuffer, 
      int startOffset)
   {
      ArrayUtil.writeShort(
         bodyBuffer,
         startOffset + AckPayload.ERR_OFFSET,
         err);
   }

   public long getTrackingNumber() 
   {
      return trackingNumber;
   }

   public boolean isEncrypted()
   {
      return false;
   }

   public void setTrackingNumber(long trackingNumber) 
   {
      this.trackingNumber = trackingNumber;

      AckPayload.writeTrackingNumber(
         trackingNumber,
         this.bodyBuffer,
         0);
   }

   static void writeTrackingNumber(
      long trackingNumber,
      byte[] bodyBuffer, 
      int startOffset)
   {
      ArrayUtil.write6ByteLong(
         bodyBuffer,
         startOffset + AckPayload.TRACKING_OFFSET,
         trackingNumber);
   }

   /**
    * The receipt tracking number is the same value as the tracking number.
    */
   public long getReceiptTrackingNumber ()
   {
      return getTrackingNumber();
   }
    
   public void setReceiptTrackingNumber ( long receiptTrackingNumber )
   {
      setTrackingNumber ( receiptTrackingNumber );
   }
    
   /**
    * The storage tracking number is stored in the client id slot, so setting either one changes
    * both.
    */
   public long getStorageTrackingNumber ()
   {
      return getClientID();
   }
    
   public void setStorageTrackingNumber ( long storageTrackingNumber )
   {
      setClientID ( storageTrackingNumber );
   }

   public IWindowAckHandle getWindowAckHandle()
   {
      return this;
   }

   public IAckHandle getAckHandle()
   {
      return this;
   }

   protected void dump()
   {
      PrintStream log = SessionConfig.getLog();

      // Locking the shared log keeps the four lines of one dump together.
      synchronized(log)
      {
         // Display the properties
         log.print("Guaranteed Tracking Number: ");
         if ( this.mgram.isGuarenteed() )
            log.println(getGuarenteedTrackingNum());
         else
            log.println("NONE");

         log.println("Acknowledged Message Tracking Number: " + 
                     getTrackingNumber());
         log.println("Error Code: " + getErr());
         log.println("Client ID: " + getClientID());
      }
   }

   /**
    * Both byte arrays go into the map by reference, not copied, so changes through the map reach
    * this payload.
    */
   public HashMap getPayloadProperties()
   {
      HashMap payloadHashMap = new HashMap();

      payloadHashMap.put("ACK_BODY_BUFFER", this.bodyBuffer);
      payloadHashMap.put("ACK_CLIENT_ID", new Long( this.clientId ));
      payloadHashMap.put("ACK_ERR", new Short( this.err ));
      payloadHashMap.put("ACK_GUAR_TRACKING_NUMBER", new Long( this.guarTrackingNum ));
      payloadHashMap.put("ACK_HAS_TXN_ID", new Boolean( this.hasTxnId ));
      payloadHashMap.put("ACK_IS_GUAR_INIT", new Boolean( this.isGuarInit ));
      payloadHashMap.put("ACK_PRE_BODY_BUFFER", this.preBodyBuffer);
      payloadHashMap.put("ACK_PRE_BODY_DIRTY", new Boolean( this.dirty ));
      payloadHashMap.put("ACK_TRACKING_NUMBER", new Long( this.trackingNumber ));
      payloadHashMap.put("ACK_TXN_ID", new Integer( this.txnId ));

      return payloadHashMap;
   }

   /**
    * Every key must be present; a missing boxed value makes its unboxing call throw
    * NullPointerException.
    */
   public void setPayloadProperties( HashMap props )
   {
      this.bodyBuffer = (byte[]) props.get("ACK_BODY_BUFFER");
      this.clientId = ((Long) props.get("ACK_CLIENT_ID")).longValue();
      this.err = ((Short) props.get("ACK_ERR")).shortValue();
      this.guarTrackingNum = ((Long) props.get("ACK_GUAR_TRACKING_NUMBER")).longValue();
      this.hasTxnId = ((Boolean) props.get("ACK_HAS_TXN_ID")).booleanValue();
      this.isGuarInit = ((Boolean) props.get("ACK_IS_GUAR_INIT")).booleanValue();
      this.preBodyBuffer = (byte[]) props.get("ACK_PRE_BODY_BUFFER");
      this.dirty = ((Boolean) props.get("ACK_PRE_BODY_DIRTY")).booleanValue();
      this.trackingNumber = ((Long) props.get("ACK_TRACKING_NUMBER")).longValue();
      this.txnId = ((Integer) props.get("ACK_TXN_ID")).intValue();
   }

   /**
    * Return a summary of the data stored in this ack payload.
    */
   public String windowAckSummaryString()
   {
      return "received=" + getReceiptTrackingNumber() +
             ",stored=" + getStorageTrackingNumber() +
             ",txn=" + getTxnId() +
	     ",err=" + getErr();
   }
}
