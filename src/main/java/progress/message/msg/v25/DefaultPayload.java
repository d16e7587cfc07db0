/*
 * Holds the header fields, optional subject, sideband and body of an Mgram's payload, parses them
 * from a stream and writes them back in the same field order. readFromStream reads the header
 * fields through readPreBodyFromStream, then either the flagged extended fields or a legacy body,
 * as the Mgram type decides, and marks the header dirty. The header bytes are then rebuilt from
 * the fields by ensureRawBuffer when next needed. Setters mark the header dirty and copy any
 * protected arrays first, giving copy-on-write sharing with clones made after protect or
 * protectedClone. Encryption hands the header, sideband and body buffers over as a CryptoInfo
 * list, keeps the returned pad array and makes the payload read-only until decryption re-parses
 * the raw buffer; operation Mgrams also carry an operation type and a list of child Mgrams.
 */
package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IDefaultPayloadHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;
import progress.message.zclient.prAccessor;

/**
 * Acts as its own operation handle once the Mgram passes the operation-frame assertion; the input
 * and output handles are separate wrapper objects built around it.
 */
public class DefaultPayload extends Payload implements IOperationHandle, IDefaultPayloadHandle {
    private static final boolean DEBUG = false;
    
    /**
     * Fixed part of the memory estimate; updateMemoryLength adds the lengths of the arrays and
     * strings held to it.
     */
    final static int BASE_SIZE =
        MemoryUtil.estimateBaseSize(DefaultPayload.class);
    
    // chunk size for writing out the body, 64K by default
    private static int chunkSize = 65536;
    
    /**
     * Address format codes as read from the Mgram and from the reply priority byte: NONE reads and
     * writes nothing, FIXED is four bytes, VAR is two length bytes followed by the address, and
     * code 1, used as a literal below, is a UTF string.
     */
    private static final int ADDRESS_NONE = 0;
    
    private static final int ADDRESS_FIXED = 2;
    private static final int ADDRESS_VAR = 3;
    
    //Bits of the flags byte that tells which extended fields are present
    private static final byte FLAG_SUBJECT = (1 << 0);
    /**
     * With a subject and a body but no sideband the flags byte is 0x03.
     */
    private static final byte FLAG_BODY = (1 << 1);
    private static final byte FLAG_SIDEBAND = (1 << 2);

    /**
     * Serialized header fields; rebuilt from the fields while dirty and not encrypted, and parsed
     * back by readFromStream after decryption.
     */
    private byte[] rawBuffer = null;
    private int rawLength = 0; //length of rawBuffer or length of headers
    /**
     * True when rawBuffer no longer matches the fields; it starts true so the first
     * ensureRawBuffer builds the buffer.
     */
    private boolean dirty = true;
    
    /**
     * May be longer than bodyLength; only the first bodyLength bytes are written, copied or
     * counted in the wire length.
     */
    private byte[] bodyBuffer = null;
    private int bodyLength = 0;
    private boolean hasBody = false;
    
    private boolean hasId = false;
    private long idHigh = 0;
    private long idLow = 0;
    
    private boolean hasSideband = false;
    
    /**
     * Addresses in format VAR keep their two length bytes at the start of the array.
     */
    private byte[] destAddress = null;
    private byte[] sourceAddress = null;
    private byte[] replyAddress = null;
    
    private int replyPriority;
    
    private int replyAddressFormat;
    
    private byte requestProtection;
    private String replyString;
    
    private String subject;
    private byte[] subjectUtf;
    private boolean hasSubject = false;
    
    private int txnId;
    private long trackingNumber;
    
    /**
     * Counter all stream reads go through; readFromStream sets it before any field is read.
     */
    private StreamUtilCounter counter = null;
    private ISidebandData sideband;
    /**
     * Serialized sideband including its 4-byte length prefix, kept until the sideband is first
     * needed as an object; parseSideband turns it into the object and clears it.
     */
    private byte[] sidebandCache = null;
    /**
     * Set when sidebandCache is replaced, so updateMemoryLength recomputes even though neither the
     * header nor the sideband object is dirty.
     */
    private boolean sidebandCacheLenDirty = false;
    /**
     * Security pad: the bytes returned by encryption, written after the body while encrypted.
     */
    private byte[] padArray = null;
    
    /**
     * Copy-on-write flags for the header, sideband and body: when set, that part's arrays may be
     * shared with a clone and are copied before the next change.
     */
    private boolean headerProtected = false;
    
    private boolean sidebandProtected = false;
    private boolean bodyProtected = false;
    
    /**
     * readOnly makes every setter throw through checkReadOnly; markEncrypted sets it and
     * clearReadOnly clears it.
     */
    private boolean readOnly = false;
    private boolean encrypted = false;
    
    /**
     * -1 means not computed yet and forces updateMemoryLength to recompute.
     */
    private int cachedMemoryLength = -1;
    
    /**
     * Written and read only for operation Mgrams; stays -1 until set or read.
     */
    private int operationType = -1;
    /**
     * Child Mgrams of an operation, created on the first addMgram.
     */
    private LinkedList mgramList = null;
    
    public DefaultPayload(Mgram mg)
    {
    	super(mg);
    }

    /**
     * Deep copy: the raw buffer (only when clean, since a dirty one is rebuilt anyway), the
     * sideband, the sideband cache and the body get fresh arrays on the copy.
     */
    public Object clone(Mgram parent) throws CloneNotSupportedException
    {
        DefaultPayload newPayload = (DefaultPayload) super.clone(parent);
        
        // copy the rawBuffer
        if(!dirty)
        {
            newPayload.rawBuffer = new byte[rawLength];
            System.arraycopy(rawBuffer, 0, newPayload.rawBuffer, 0,
                             rawLength);
        }
        
        // copy the sideband
        if(sideband != null)
        {
            newPayload.sideband = (SidebandData) sideband.clone();
        }
        
        //copy the sideband cache
        if(sidebandCache != null)
        {
            newPayload.sidebandCache = new byte[sidebandCache.length];
            System.arraycopy(sidebandCache, 0, newPayload.sidebandCache, 0,
                             sidebandCache.length);
        }
        
        // copy the body
        if(bodyBuffer != null)
        {
            // Only bodyLength bytes are copied, so a longer source array is trimmed in the copy.
            newPayload.bodyBuffer = new byte[bodyLength];
            System.arraycopy(bodyBuffer, 0, newPayload.bodyBuffer, 0,
                             bodyLength);
        }
        
        // The copy starts unprotected whatever this payload's flags are.
        newPayload.sidebandProtected = false;
        newPayload.bodyProtected = false;
        newPayload.headerProtected = false;
        
        return newPayload;
    }
    
    /**
     * Makes no array copies here; only the sideband object is replaced by its own shallow clone.
     */
    public Object shallowClone(Mgram parent) throws CloneNotSupportedException
    {
        DefaultPayload newPayload = (DefaultPayload) super.clone(parent);
        
        if(sideband != null)
        {
            newPayload.sideband = (SidebandData) sideband.shallowClone();
        }
        
        return newPayload;
    }
    
    /**
     * Flags all three parts on this payload before cloning, so the next change here copies the
     * arrays first instead of writing into ones the clone may share.
     */
    public Object protectedClone(Mgram parent) throws CloneNotSupportedException
    {
        headerProtected = true;
        sidebandProtected = true;
        bodyProtected = true;
        return super.clone(parent);
    }

    @Override
    protected boolean isDirty()
    {
        // A change inside the parsed sideband counts as dirty even when the header fields are
        // unchanged.
        return dirty || (sideband != null ? sideband.isDirty() : false);
    }
    
    /**
     * mark the entire payload as protected, meaning
     * it should be copied before a change is made
     */
    public
    void protect()
    {
        headerProtected = true;
        sidebandProtected = true;
        bodyProtected = true;
    }
    
    /**
     * Replaces each shared header array with a private copy, once per protection. The raw buffer
     * is copied only when clean, because a dirty one is rebuilt before use; a read-only payload
     * throws through checkReadOnly instead.
     */
    private
    void copyProtectedHeader()
    {
        if (headerProtected) {
            checkReadOnly();
            if (rawBuffer != null && !dirty) {
                rawBuffer = copyBytes(rawBuffer);
            }
            if (destAddress != null) {
				destAddress = copyBytes(destAddress);
            }
            if (sourceAddress != null) {
				sourceAddress = copyBytes(sourceAddress);
            }
            if (replyAddress != null) {
            	replyAddress = copyBytes(replyAddress);
            }
            if (subjectUtf != null) {
            	subjectUtf = copyBytes(subjectUtf);
            }
            headerProtected = false;
        }
    }
    
    private
    void copyProtectedSideband()
    {
        // While read-only nothing is copied and the flag stays set, so the copy happens on the
        // first call after clearReadOnly.
        if (sidebandProtected) {
			if (!readOnly) {
				checkReadOnly();
				if (sideband != null) {
				sideband = (SidebandData) sideband.clone();
				}
				if (sidebandCache != null) {
					byte[] newBuffer = new byte[sidebandCache.length];
					System.arraycopy(sidebandCache, 0, newBuffer, 0,
							sidebandCache.length);
					sidebandCache = newBuffer;
				}
				sidebandProtected = false;
			}
        }
    }
    
    public void checkReadOnly()
    {
        if (readOnly) {
            throw new EAssertFailure("Payload is read only");
        }
    }
    
    /**
     * Copies the body and pad arrays before the first change after protection; encryption and
     * decryption call it before handing these arrays to the protection.
     */
    private
    void copyProtectedBody()
    {
        if (bodyProtected) {
            checkReadOnly();
            if (bodyBuffer != null) {
            	bodyBuffer = copyBytes(bodyBuffer);           	
            }
            if (padArray != null) {
                padArray = copyBytes(padArray);
            }
            bodyProtected = false;
        }
    }
    
    /**
     * Full-length copy; every caller checks for null first, since a null source would throw.
     */
    private
    byte[] copyBytes(byte[] source)
    {
        byte target[] = new byte[source.length];
        System.arraycopy(source, 0, target, 0, target.length);
        return target;
    }

    /**
     * Parses the payload fields: the header fields, then either the flagged extended fields or a
     * legacy body, then skips the security pad. Sideband and body bounds are taken from the
     * Mgram's message length minus the counter's count, so the counter must have seen everything
     * before them. A null counter is replaced by a new one.
     */
    protected void readFromStream(
            InputStream is, StreamUtilCounter counter)
            throws IOException, EMgramFormatError
    {
        checkReadOnly();
    
        this.counter = counter;
        
        if (this.counter == null) {
            this.counter = new StreamUtilCounter(false);
        }
        
        //reads the header fields that precede the extended fields
        readPreBodyFromStream(is);

        if (hasExtendedFields())
        {
            // The flags byte follows the header fields; rawLength then covers everything counted
            // up to it, and after a subject it is moved past the subject too.
            byte flags = this.counter.readByte(is);
            rawLength = this.counter.getCounter();
            
            if((flags & FLAG_SUBJECT) != 0)
            {
                hasSubject = true;
                subjectUtf = this.counter.readUTFString(is);
                //clear the subject
                subject = null;
                
                //the raw length now includes the subject
                rawLength = this.counter.getCounter();
            }
            
            if((flags & FLAG_SIDEBAND) != 0)
            {
                hasSideband = true;
                sideband = null;
                // The length includes its own four bytes, so a value of 12 means 8 more bytes
                // follow. Below 4, or more than the message has left, the Mgram is rejected.
                int sidebandLength = this.counter.readInt(is);
                if (sidebandLength < 4 ||
                    sidebandLength - 4 > super.mgram.getMessageLength() - this.counter.getCounter())
                {
                    throw new EMgramFormatError("Invalid sideband length: " + sidebandLength);
                }
                this.counter.checkMessageLegth(sidebandLength);
                // The cache keeps the prefix too: for a length of 12, bytes 4 to 11 are read and
                // the length is written back into bytes 0 to 3, so the cache can be written out
                // unchanged.
                sidebandCache = new byte[sidebandLength];
                this.counter.readBytes(is, sidebandCache, 4, sidebandLength -4);
                
                ArrayUtil.writeInt(sidebandCache, 0, sidebandLength);
                
                // A new cache array changes the memory size, so the next updateMemoryLength must
                // recompute it.
                sidebandCacheLenDirty = true;
            }
            
            if((flags & FLAG_BODY) != 0)
            {
                hasBody = true;
                //calculate body length
                int numBytes = super.mgram.getMessageLength() - this.counter.getCounter();
                // The body is everything from here to the message end, so it must be the last
                // extended field; the counter checks the length before the array is allocated.
                this.counter.checkMessageLegth(numBytes);
                bodyBuffer = new byte[numBytes];
                bodyLength = numBytes;
                this.counter.readBytes(is, bodyBuffer, 0, numBytes);
            }
        }
        else if(hasLegacyBody())
        {
            //get body length
            int numBytes = super.mgram.getMessageLength() - this.counter.getCounter();
            // A zero or negative remainder leaves the payload without a body instead of failing.
            if(numBytes > 0) { //=0 is ok
                bodyBuffer = new byte[numBytes];
                bodyLength = numBytes;
                this.counter.readBytes(is, bodyBuffer, 0, numBytes);
                hasBody = true;
            }
            else {
                hasBody = false;
            }
        }
        else {
            // A type that is neither extended nor legacy has no known layout and is rejected with
            // its type number.
            throw new EMgramFormatError(prMessageFormat.format(prAccessor.getString("STR071"),
                    new Object [] {Byte.toString(super.mgram.getType())}));
        }
        
        //skip over the security pad
        if(super.mgram.isSecure())
        {
            // The pad bytes are consumed but not kept; their count comes from the Mgram.
            this.counter.skip(is, super.mgram.getMessagePad());
        }
    
        super.mgram.setStatus(3);
    }
    
    
    /**
     * Installs header bytes as they are, without a copy, and marks the header clean, so writes use
     * them until a setter marks it dirty again.
     */
    void setRawBuffer(byte[] buf)
    {
        checkReadOnly();
        
        rawBuffer = buf;
        dirty = false;
        rawLength = rawBuffer.length;
    }
    
    /**
     * When the sideband is already parsed the bytes go to it; otherwise they replace the cache and
     * the memory length is flagged for recomputation.
     */
    void setSidebandCache(byte[] buf)
    {
        checkReadOnly();
        
        if(sideband != null)
        {
            sideband.setSidebandBuffer(buf);
        }
        else
        {
            sidebandCache = buf;
            sidebandCacheLenDirty = true;
        }
    }
    
    /**
     * Stored without a copy; while encrypted it is written after the body and added to the crypto
     * list.
     */
    void
    setPadArray(byte[] padArray)
    {
        checkReadOnly();
        this.padArray = padArray;
    }
    
    byte[] getPadArray()
    {
        return padArray;
    }
    
    //reads the header fields from the stream
	public void readPreBodyFromStream(InputStream is)
	throws IOException,
		   EMgramFormatError
    {
        // Reads through the counter field, which readFromStream sets before calling. dirty is set
        // first because the header is not kept as bytes here: it is rebuilt from these fields when
        // next needed. The order ID, destination, source, reply fields, tracking number,
        // transaction, operation type must match writeRawFields.
        dirty = true;

    	if(super.mgram.hasID())
    	{
    		idHigh = counter.readLong(is);
    		idLow = counter.readLong(is);
            hasId = true;
    	}
        
        destAddress = readAddress(is, super.mgram.getDestinationAddressFormat());
        // The source is read with format NONE, so nothing is consumed and sourceAddress becomes
        // null.
        sourceAddress = readAddress(is, ADDRESS_NONE);
        
        readReplyAddressFields(is);
        
        if(super.mgram.isGuarenteed())
        {
            // Six bytes, present only for guaranteed Mgrams.
            trackingNumber = counter.read6ByteLong(is);
        }
        
        if(super.mgram.hasTxn())
        {
            txnId = counter.readInt(is);
        }

        if(super.mgram.getType() == Mgram.TYPE_OPERATION)
        {
        	operationType = counter.readInt(is);
        }

        // Covers the fields read so far; readFromStream extends rawLength past the flags byte and
        // the subject.
        rawLength = counter.getCounter();
    }
    
    //reads an address in the given format from the stream
    private byte[] readAddress(InputStream is, int addressFormat)
            throws IOException, EMgramFormatError
    {
        // NONE yields null, format 1 a UTF string read by the counter, FIXED four bytes, VAR a
        // length-prefixed array; any other format is rejected.
        byte addrBuff[] = null;
        switch(addressFormat)
        {
            case(ADDRESS_NONE):
                addrBuff = null;
                break;
            case(1):
                addrBuff = counter.readUTFString(is);
                break;
            case(ADDRESS_FIXED):
                addrBuff = new byte[4];
                counter.readBytes(is, addrBuff, 0, 4);
                break;
            case(ADDRESS_VAR):
            	byte first = counter.readByte(is);
            	byte second = counter.readByte(is);
                // The two bytes give the length in units of four: first=0, second=5 gives 5<<2 =
                // 20 bytes, first=1, second=0 gives 1<<10 = 1024, and the largest is 261120 + 1020
                // = 262140.
                int addrLength = ((first & 0xFF) << 10) | ((second & 0xFF) << 2);
                // A zero length keeps just the two length bytes, so the empty address is written
                // back as it came.
                //the two leading bytes hold the length
                addrBuff = new byte[addrLength + 2];
                // The address goes after the prefix and the prefix is stored in front, so the
                // 20-byte example becomes a 22-byte array that can be written back unchanged.
                counter.readBytes(is, addrBuff, 2, addrLength);
                addrBuff[0] = first;
                addrBuff[1] = second;
                break;
            default:
                throw new EMgramFormatError(
                            prMessageFormat.format(prAccessor.getString("STR079"),
                                new Object [] {Integer.toString(addressFormat)}));
        }
        
        return addrBuff;
    }
    
    private int addressLength(byte[] addrBuff, int addressFormat)
    {
        // Bytes the address takes in the header. For VAR it comes from the length prefix plus 2,
        // not from the array length, so a 20-byte address counts 22; NONE and unknown formats
        // count 0 and never touch the array.
        int numBytes = 0;
        
        switch(addressFormat)
        {
            case(ADDRESS_NONE):
                break;
            case(1):
            case(ADDRESS_FIXED):
                numBytes += addrBuff.length;
                break;
            case(ADDRESS_VAR):
                numBytes = ((addrBuff[0] & 0xFF) << 10) | ((addrBuff[1] & 0xFF) << 2);
                numBytes += 2;
                break;
            default:
                break;
        }

        return numBytes;
    }
    
    //this returns how many bytes were copied into the buffer
    private int copyAddressInto(byte[] mgramBuff, int bufOffset, byte[] addrBuff, int addressFormat)
    {
        // Returns the bytes written, which equals addressLength for the same address and format,
        // so computeRawLength and writeRawFields agree.
        int numBytes = 0;
        int startingOffset = bufOffset;
        
        switch(addressFormat)
        {
            case(1):
            case(ADDRESS_FIXED):
                System.arraycopy(addrBuff, 0, mgramBuff, bufOffset, addrBuff.length);
                bufOffset += addrBuff.length;
                break;
            case(ADDRESS_VAR):
                numBytes = ((addrBuff[0] & 0xFF) << 10) | ((addrBuff[1] & 0xFF) << 2);
                numBytes += 2; //bytes for length
                System.arraycopy(addrBuff, 0, mgramBuff, bufOffset, numBytes);
                bufOffset += numBytes;
                break;
            default:
                ;//do nothing
        }

        return bufOffset - startingOffset;
    }
    
    //this writes out an address to a Mgram's output stream
    private void writeAddress(OutputStream os, byte[] addrBuff, int addressFormat)
    throws IOException
    {
        // Stream form of copyAddressInto; for VAR it writes the prefix plus the decoded length, so
        // bytes past that in the array are not sent.
        switch(addressFormat)
        {
            case(1):
            case(ADDRESS_FIXED):
                os.write(addrBuff, 0, addrBuff.length);
                break;
            case(ADDRESS_VAR):
                os.write(addrBuff, 0, (((addrBuff[0] & 0xFF) << 10) | ((addrBuff[1] & 0xFF) << 2)) + 2);
                break;
            default:
                ; 
        }
    }

    private void readReplyAddressFields(InputStream is)
    throws IOException,
           EMgramFormatError
    {
        // Field type 0 has no reply fields; 3 has none on the wire and only takes the Mgram's
        // security for a secure Mgram; 2 reads the priority byte, the reply address and, for types
        // other than 0, control and ping, a reply string. Other values are rejected.
        switch(super.mgram.getRequestReplyFieldType())
        {
            case(0):
                break;
            case(3):
                if(super.mgram.isSecure())
                {
                    requestProtection = super.mgram.getSecurity();
                }
                break;
            case(2):
                byte prioBuff = counter.readByte(is);
                // Low nibble is the priority, high nibble the address format: 0x35 gives priority
                // 5 and format 3, which is VAR.
                replyPriority = prioBuff & 0x0F;
                replyAddressFormat = (prioBuff & 0xF0) >>> 4;

                replyAddress = readAddress(is, replyAddressFormat);
                
                int mType = super.mgram.getType();
                if (((mType != 0) && (mType != Mgram.TYPE_CONTROL) && (mType != Mgram.TYPE_PING))) {
                    // Read only for Mgram types other than 0, control and ping; both write paths
                    // and replyFieldsLength use the same test.
                    replyString = StringUtil.UTFToString(counter.readUTFString(is), 0);
                }
                
                if(super.mgram.isSecure())
                {
                    requestProtection = super.mgram.getSecurity();
                }
                break;
            default:
                throw new EMgramFormatError(
                            prMessageFormat.format(prAccessor.getString("STR067"),
                                new Object [] {Integer.toString(super.mgram.getRequestReplyFieldType())}));
        }
    }
    
    /**
     * Counts what writeReplyFields writes: one priority byte, the reply address, and the encoded
     * reply string for the same types. Field type 3 counts 0 since none of it is written, and a
     * string that cannot be encoded is left out here just as in the write, keeping the two in
     * step.
     */
    private int replyFieldsLength()
    {
        int numBytes = 0;
        byte[] utf = null;
        
        switch(super.mgram.getRequestReplyFieldType())
        {
            case(0):
                break;
            case(2):
                byte prioBuff = (byte)(replyPriority & 0x0F);
                prioBuff |= ((replyAddressFormat & 0x0F) << 4);
                numBytes++;
                numBytes += addressLength(replyAddress, replyAddressFormat);
                
                int type = super.mgram.getType();
                if (((type != 0) && (type != Mgram.TYPE_CONTROL) && (type != Mgram.TYPE_PING))) {
					try {
					    utf = StringUtil.stringToUTF(replyString);
					    numBytes += utf.length;
					} catch (UTFDataFormatException e) {
					    // an unencodable reply string adds no bytes
					}
                }
                
                break;
            default:
                break;
        }
        return numBytes;
    }
    
    /**
     * Returns the bytes written. The priority byte keeps only the low four bits of each value, so
     * a priority of 17 is written as 1.
     */
    private int writeReplyFields(byte[] mgramBuff, int bufOffset)
    {
        byte prioBuff = 0;
        int startingOffset = bufOffset;
        
        switch(super.mgram.getRequestReplyFieldType())
        {
            case(0):
                break;
            case(2):
                prioBuff = (byte)(replyPriority & 0x0F);
                prioBuff |= ((replyAddressFormat & 0x0F) << 4);
                mgramBuff[bufOffset++] = (byte)(prioBuff & 0xFF);
                bufOffset += copyAddressInto(mgramBuff, bufOffset, replyAddress, replyAddressFormat);
                
                int type = super.mgram.getType();
                if (((type != 0) && (type != Mgram.TYPE_CONTROL) && (type != Mgram.TYPE_PING)))
                {
				    try {
				        byte[] utf = StringUtil.stringToUTF(replyString);
				        System.arraycopy(utf, 0, mgramBuff, bufOffset, utf.length);
					    bufOffset += utf.length;
					} catch (UTFDataFormatException e) {
					    // an unencodable reply string is left out
					}
                }
                
                break;
            default:
                break;
        }
        return bufOffset - startingOffset;
    }
    
    /**
     * Unlike the buffer form, an encoding failure of the reply string is not caught here;
     * UTFDataFormatException is an IOException and reaches the caller.
     */
    private void writeReplyFields(OutputStream os)
    throws IOException
    {
        switch(super.mgram.getRequestReplyFieldType())
        {
            case(0):
                break;
            case(2):
                byte prioBuff = (byte)(replyPriority & 0x0F);
                prioBuff |= ((replyAddressFormat & 0x0F) << 4);
                os.write((byte)(prioBuff & 0xFF));
                writeAddress(os, replyAddress, replyAddressFormat);
                
                int type = super.mgram.getType();
                if (((type != 0) && (type != Mgram.TYPE_CONTROL) && (type != Mgram.TYPE_PING)))
				    os.write(StringUtil.stringToUTF(replyString));
                break;
            default:
                break;
        }
    }
    
    boolean hasId()
    {
        return hasId;
    }

    /**
     * A new 16-byte array on each call, idHigh in bytes 0 to 7 and idLow in bytes 8 to 15, the
     * layout setMessageId reads back.
     */
    byte[] getMessageId()
    {
        byte[] id = new byte[16];
        ArrayUtil.writeLong(id, 0, idHigh);
        ArrayUtil.writeLong(id, 8, idLow);
        return id;
    }

    /**
     * Reads the first 16 bytes of id. hasId is left as it is; whether the ID is written depends on
     * the Mgram's hasID flag.
     */
    void setMessageId(byte[] id)
    {
        checkReadOnly();
        
        markDirty();
        
        copyProtectedHeader();
        
        idHigh = ArrayUtil.readLong(id, 0);
        idLow = ArrayUtil.readLong(id, 8);
    }

    public boolean isEncrypted()
    {
        return encrypted;
    }
    
	/**
	 * Makes this payload and its sideband read-only, so setters throw until clearReadOnly.
	 */
	void
	markEncrypted()
	{
		readOnly = true;
        
        if(sideband != null)
        {
            sideband.setReadOnly();
        }
        
		encrypted = true;
	}
	
	/**
	 * Leaves the read-only state as it is; decryption clears that separately.
	 */
	void
	clearEncrypted()
	{
		encrypted = false;
	}


	void
	clearReadOnly()
	{
		readOnly = false;
        if(sideband != null)
        {
            sideband.disableReadOnly();
        }
	}

	/**
	 * The ID is written only when the Mgram has a transaction; setting the value alone does not
	 * add the field.
	 */
	void setTxn(int txn)
    {
    	checkReadOnly();
    	markDirty();
    	copyProtectedHeader();	
        this.txnId = txn;
    }
    
    void clearTxn()
    {
        setTxn(0);
    }
    
    int getTxnId()
    {
        return txnId;
    }
    
    /**
     * Throws on a read-only payload before marking, so no setter can leave a read-only payload
     * dirty.
     */
    private void markDirty()
    {
    	checkReadOnly();
        this.dirty = true;
    }
    
    /**
     * Marks dirty and copies protected arrays only when an ID is present, so clearing an
     * already-empty ID leaves a clean raw buffer in use.
     */
    void clearMessageId()
    {
    	checkReadOnly();
        if ((idHigh != 0) || (idLow != 0) || hasId) {
		markDirty();
			copyProtectedHeader();
        }
        idHigh = 0;
        idLow = 0;
        hasId = false;
    }
    
    /**
     * Clears the destination address along with the reply address and format, dirtying the header
     * only when any of them was set.
     */
    void clearReplyAddress()
    {
    	checkReadOnly();
        if ((replyAddressFormat != 0) ||
            (destAddress != null) ||
            (replyAddress != null)) {
		markDirty();
		copyProtectedHeader();
        }
        replyAddressFormat = 0;
        replyAddress = null;
        destAddress = null;
    }

    /**
     * Rebuilds the raw buffer first if the fields changed; the returned array is the internal one,
     * not a copy.
     */
    byte[] getRawBuffer()
    {
        ensureRawBuffer();
        return rawBuffer;
    }
    
    /**
     * The tracking number is written only for a guaranteed Mgram.
     */
    public void setGuarenteed(long trackingNumber)
    {
        checkReadOnly();
        markDirty();
        copyProtectedHeader();
        this.trackingNumber = trackingNumber;
    }

    /**
     * The address is kept without a copy and the format forced to VAR, so it must start with the
     * two length bytes that readAddress produces.
     */
    void setReplyAddress(byte[] replyAddress, String replyString)
    {
        checkReadOnly();
        
        markDirty();
        copyProtectedHeader();
        
        this.replyAddress = replyAddress;
        this.replyString = replyString;
        this.replyAddressFormat = ADDRESS_VAR;
    }
    
    /**
     * Dirties the header only when the value changes, treating two nulls as equal.
     */
    void setReplyString(String replyString)
    {
        checkReadOnly();
        
        if (replyString != null)
        {
		    if (!replyString.equals(this.replyString)) {
			    markDirty();
			    copyProtectedHeader();
		    }
        }
        else if (this.replyString != null)
        {
            markDirty();
            copyProtectedHeader();
        }
        
        this.replyString = replyString;
    }

    byte[] getReplyAddressBytes()
    {
        return replyAddress;
    }
    
    int getReplyAddressFormat()
    {
        return replyAddressFormat;
    }
    
    /**
     * Changes and dirties only when the format differs; the format also decides how replyAddress
     * is sized and written.
     */
    public void setReplyToAddressFormat(int replyToAddrFormat)
    {
        checkReadOnly();
        if (replyAddressFormat != replyToAddrFormat)
        {
            replyAddressFormat = replyToAddrFormat;
            markDirty();
            copyProtectedHeader();
        }
    }

    /**
     * Calls checkReadOnly, so it throws while the payload is read-only, as after encryption.
     */
    String getReplyString()
    {
        checkReadOnly();
        return replyString;
    }
    
    void setDestinationAddress(byte[] address)
    {
        checkReadOnly();
        markDirty();
        copyProtectedHeader();
        this.destAddress = address;
    }
    
    byte[] getDestinationAddress()
    {
        return destAddress;
    }
    
    /**
     * True for an address of at least four bytes, the size of a FIXED address.
     */
    boolean hasFullDestinationAddress()
    {
        return (destAddress != null && destAddress.length >= 4);
    }

    /**
     * Serializes the payload as header, sideband and body, without the security pad.
     * updateMemoryLength runs first because it syncs the sideband and rebuilds the raw buffer, so
     * rawLength and the sideband length are current before the array is sized.
     */
    protected byte[] toByteArray()
    {
        updateMemoryLength();
        int numBytes = 0;
        numBytes += rawLength;
        
        if(hasSideband)
        {
            if(sideband != null)
            {
                numBytes += getSideband().getSerializedLength();
            }
            else
            {
                // The cache already holds its length prefix, so its whole length counts.
                numBytes += sidebandCache.length;
            }
        }
        
        if(getBodyBuffer() != null)
        {
            numBytes += getBodyLength();
        }
        
        byte[] buf = new byte[numBytes];
        
        int offset = 0;
        
        //copy rawBuffer
        if(rawBuffer != null)
        {
            System.arraycopy(rawBuffer, 0, buf, offset, rawLength);
            offset += rawLength;
        }
        
        //copy sideband
        if(hasSideband)
        {
            int sidebandLen;
            byte[] sideband;
            if(this.sideband != null)
            {
                // Only getSerializedLength bytes of the object's buffer are copied.
                sideband = this.sideband.getRawSidebandBuffer();
                sidebandLen = this.sideband.getSerializedLength();
            }
            else
            {
                sideband = sidebandCache;
                sidebandLen = sideband.length;
            }
                
            System.arraycopy(sideband, 0, buf, offset, sidebandLen);
            offset += sidebandLen;
        }
        
        //copy body
        if(hasBody)
        {
            System.arraycopy(bodyBuffer, 0, buf, offset, bodyLength);
            offset += bodyLength;
        }
        
        return buf;
    }
    
    /**
     * Brings the parsed sideband's serialized form up to date when it has changed. The protected
     * copy is made first so the sync does not write into a sideband a clone may share; a read-only
     * payload syncs without copying.
     */
    void syncSideband()
    {
        if ((hasSideband) && (sideband != null))
        {
            if (sideband.isDirty())
            {
                if (!readOnly)
                {
                    copyProtectedSideband();
                }

                if (sideband != null)
                {
                    sideband.sync();
                }
            }
        }
    }
    
    byte[] getSidebandRawBuffer()
    {
        if(sideband != null)
        {
            return sideband.getRawSidebandBuffer();
        }
        else
        {
            return sidebandCache;
        }
    }
    
    byte[] getBodyBuffer()
    {
        return bodyBuffer;
    }
    
    /**
     * Rebuilds rawBuffer from the fields when dirty. While encrypted the current buffer is kept,
     * since decryption parses it. Size and contents come from computeRawLength and writeRawFields,
     * which must list the same fields in the same order.
     */
    private void ensureRawBuffer()
    {
        if(dirty && !isEncrypted())
        {
            checkReadOnly();
            copyProtectedHeader();
            
            rawLength = computeRawLength();
            rawBuffer = new byte[rawLength];
            writeRawFields(rawBuffer);
            dirty = false;
        }
    }

    /**
     * Example: an ID, a FIXED destination, no reply fields, guaranteed, in a transaction and an
     * extended type without subject gives 16 + 4 + 0 + 6 + 4 + 1 = 31 bytes. When clean or
     * encrypted the current buffer's length is used.
     */
    private int computeRawLength()
    {
        int numBytes = 0;
        
        if(dirty && !isEncrypted())
        {
            if(super.mgram.hasID())
                numBytes += 16;
                
            //destAddress
            numBytes += addressLength(destAddress, super.mgram.getDestinationAddressFormat());
            
            //sourceAddress
            numBytes += addressLength(sourceAddress, ADDRESS_NONE);
            
            numBytes += replyFieldsLength();

            if(super.mgram.isGuarenteed())
            {
                numBytes += 6;
            }
            
            if(super.mgram.hasTxn())
            {
                numBytes += 4;
            }
            
            // One flags byte, plus the encoded subject after it when there is one.
            if(hasExtendedFields())
            {
                numBytes += 1;
                
                if(hasSubject())
                {
                    numBytes += subjectUtf.length;
                }
            }
            
            // Four bytes of operation type for operation Mgrams.
            if(super.mgram.getType() == Mgram.TYPE_OPERATION) {
            	numBytes += 4;
            }
        }
        else
        {
            numBytes = rawBuffer.length;
        }
        return numBytes;
    }
    
    /**
     * The field order is the order read back by readPreBodyFromStream and readFromStream: ID,
     * destination, source, reply fields, tracking number, transaction, operation type, flags, subject.
     */
    private void writeRawFields(byte[] rawBuf)
    {
        int offset = 0;

        if(super.mgram.hasID())
        {
            ArrayUtil.writeLong(rawBuf, offset, idHigh);
            offset += 8;

            ArrayUtil.writeLong(rawBuf, offset, idLow);
            offset += 8;
        }
        
        //copy destAddress
        offset += copyAddressInto(rawBuf, offset, destAddress, super.mgram.getDestinationAddressFormat());
        
        //copy sourceAddress
        offset += copyAddressInto(rawBuf, offset, sourceAddress, ADDRESS_NONE);
        
        offset += writeReplyFields(rawBuf, offset);
        
        if(super.mgram.isGuarenteed())
        {
            ArrayUtil.write6ByteLong(rawBuf, offset, trackingNumber);
            offset += 6;
        }
    
        if(super.mgram.hasTxn())
        {
            ArrayUtil.writeInt(rawBuf, offset, txnId);
            offset += 4;
        }

        // The operation type goes before the flags byte, the order readPreBodyFromStream reads it
        // in.
        if(super.mgram.getType() == Mgram.TYPE_OPERATION) {
        	ArrayUtil.writeInt(rawBuf, offset, operationType);
        	offset += 4;
        }
        
        if(hasExtendedFields())
        {
            byte flags = 0;
            if(hasSubject())
            {
                flags |= FLAG_SUBJECT;
            }
            
            if(hasSideband)
            {
                flags |= FLAG_SIDEBAND;
            }
            
            if(hasBody)
            {
                flags |= FLAG_BODY;
            }
            
            // Readers use this byte to know which extended fields follow the header.
            rawBuf[offset] = flags;
            offset++;
            
            if(hasSubject())
            {
                // The sideband and body are not part of the raw buffer; writeToStream and
                // toByteArray append them after it.
                System.arraycopy(subjectUtf, 0, rawBuf, offset, subjectUtf.length);
            }
        }
    }
    
    /**
     * Header output. When dirty it streams the fields directly without building rawBuffer, so
     * dirty stays set; otherwise, and always while encrypted, it writes the cached buffer.
     */
    private void writeRawMessage(OutputStream os)
    throws IOException
    {
        if(dirty && !isEncrypted())
        {
            if(super.mgram.hasID())
            {
                StreamUtil.writeLong(idHigh, os);
                StreamUtil.writeLong(idLow, os);
            }
            
            writeAddress(os, destAddress, super.mgram.getDestinationAddressFormat());
            
            //sourceAddress
            writeAddress(os, sourceAddress, ADDRESS_NONE);
            
            writeReplyFields(os);

            if(super.mgram.isGuarenteed())
                StreamUtil.write6ByteLong(trackingNumber, os);

            if(super.mgram.hasTxn())
                StreamUtil.writeInt(txnId, os);

            // the operation type precedes the flags byte, as it is read back
            if(super.mgram.getType() == Mgram.TYPE_OPERATION)
            	StreamUtil.writeInt(operationType, os);

            if(hasExtendedFields())
            {
                int flags = 0;
    
                if(hasSubject())
                {
                    flags |= FLAG_SUBJECT;
                }
                
                if(hasSideband)
                {
                    flags |= FLAG_SIDEBAND;
                }
                
                if(hasBody)
                {
                    flags |= FLAG_BODY;
                }
                
                // write(int) sends the low eight bits, the same byte writeRawFields stores.
                os.write(flags);
                
                if(hasSubject())
                {
                    os.write(subjectUtf);
                }
            }
        }
        else
        {
            os.write(rawBuffer, 0, rawLength);
        }
    }
    
    /**
     * Writes the header, then the sideband for extended types, then the body in chunks, then the
     * security pad for secure Mgrams. Unencrypted, a zero-filled pad of the Mgram's pad length
     * follows, left out when the stream is an ISecureOutputStream whose protection's cipher-suite
     * check returns false, and a secure stream is then finished with doFinal. Encrypted, the pad
     * array kept by encryption is written instead.
     */
    public void writeToStream(OutputStream os)
    throws IOException
    {
        writeRawMessage(os);
            
        if(hasExtendedFields())
        {
            if(hasSideband)
            {
                if(sideband != null)
                {
                    sideband.writeToStream(os);
                }
                else
                {
                    // The cache carries its own length prefix, so it is written as is.
                    os.write(sidebandCache);
                }
            }
        }
        
        // A body is sent only for extended or legacy types; for any other type a body that was set
        // is left out.
        if((hasExtendedFields() || hasLegacyBody()) && hasBody)
        {
            writeChunked(os, bodyBuffer, 0, bodyLength, chunkSize);
        }
    
        if (super.mgram.isSecure()) {
            if (!isEncrypted()) {
    			
				boolean writePad = true;
				ISecureOutputStream secureOs = null;
                
                if (os instanceof ISecureOutputStream) {
                    secureOs = (ISecureOutputStream) os;
					IMessageProtection mProt = secureOs.getMessageProtection();
					if (!mProt.isSonicCipherSuite()) {
						writePad = false;
					}
				}

				if (writePad) {
					os.write(new byte[super.mgram.getMessagePad()]);
				}

                if (secureOs != null) {
                    secureOs.doFinal();
                }

            }
            else {
                if (padArray != null) {
                    os.write(padArray);
                } 
            }
        }
    }
    
    /**
     * Check whether there is a certain subset of extra fields in the payload.
     * Return true if yes.
     */
    private boolean hasExtendedFields()
    {
        // These types use the flags-byte layout; readFromStream rejects a type that is in neither
        // this list nor the legacy one.
        switch (super.mgram.getType())
        {
            case Mgram.TYPE_DATA:
            case 11:
            case 12:
            case 13:
            case Mgram.TYPE_OPERATION:
            case 30:
            case 31:
                return true;
            default:
                return false;
        }
    }
    
    private boolean hasLegacyBody()
    {
        // In these types the body is whatever follows the header fields, with no flags byte,
        // subject or sideband.
        switch(super.mgram.getType())
        {
            case -2:
            case -1:
            case 0:
            case Mgram.TYPE_CONNECT:
            case Mgram.TYPE_CONNECT_REPLY:
            case Mgram.TYPE_PING:
            case Mgram.TYPE_PING_REPLY:
            case Mgram.TYPE_DISCONNECT:
            case Mgram.TYPE_CONTROL:
            case Mgram.TYPE_CONTROL_REPLY:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 33:
                return true;
            default:
                return false;
        }
    }
    
    private void writeChunked(OutputStream os,
            byte[] buf,
            int offset,
            int len,
            int chunkSize)
    throws IOException
    {
        // Example: 150000 bytes in chunks of 65536 are two full chunks, each followed by a flush,
        // then an 18928-byte tail from offset + 131072. A length under one chunk is a single write
        // with no flush.
        int bytesLeft = len % chunkSize;
        int chunkCount = len / chunkSize;
        
        if(chunkCount != 0)
        {
            int pos = offset;
            for(int i=0; i<chunkCount; i++)
            {
                os.write(buf, pos, chunkSize);
                pos += chunkSize;
                os.flush();
            }
            
            if(bytesLeft != 0)
            {
                os.write(buf, (len - bytesLeft) + offset, bytesLeft);
            }
        }
        else
        {
            os.write(buf, offset, len);
        }
    }
    
    int getReplyPriority()
    {
        return replyPriority;
    }
    
    /**
     * Dirties the header only on a change; only the low four bits survive serialization.
     */
    void setReplyPriority(int replyPriority)
    {
        checkReadOnly();
        
        if(replyPriority != this.replyPriority)
        {
            this.replyPriority = replyPriority;
            markDirty();
            copyProtectedHeader();
        }
    }

    boolean hasSubject()
    {
        return hasSubject;
    }

    /**
     * Makes the protected copy and parses a cached sideband before returning; null when the
     * payload has neither.
     */
    ISidebandData getSideband()
    {
        copyProtectedSideband();
        parseSideband();
        return sideband;
    }
    
    boolean hasSideband()
    {
        return hasSideband;
    }
    
    /**
     * Creates an empty sideband only when there is neither an object nor a cache; otherwise an
     * existing cache is parsed and kept.
     */
    void createSideband()
    {
        if(sideband == null && sidebandCache == null)
        {
            checkReadOnly();
            hasSideband = true;
            sideband = new SidebandData();
            sidebandProtected = false;
            markDirty();
        }
        else
        {
            parseSideband();
        }
    }
    
    /**
     * Turns the serialized cache into a SidebandData and drops the cache, so from then on the
     * object is the only copy; without a cache it does nothing.
     */
    private void parseSideband()
    {
        if(sidebandCache != null)
        {
            sideband = new SidebandData();
            sideband.fromByteArray(sidebandCache, 0);
            sidebandCache = null;
            sidebandCacheLenDirty = false;
        }
    }

    /**
     * Decodes subjectUtf on first use and keeps the string; a decoding failure is printed and null
     * returned.
     */
    String getSubject()
    {
    	if(subject == null && subjectUtf != null)
    	{
    		try {
				subject = StringUtil.UTFToString(subjectUtf, 0);
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			}
    	}
    	return subject;
    }

    void setSubject(String subject)
    {
        checkReadOnly();
        
        // A null subject clears the flag and the text, so no subject is written or read back.
        // subjectUtf is re-encoded only when the text changes.
        markDirty();
        if (subject != null) {
            copyProtectedHeader();
        	hasSubject = true;
        	
    		// After a stream read subject is null, so the first set always encodes; later sets
    		// re-encode only when the text differs.
    		if(subject == null || !subject.equals(this.subject))
    		{
    			this.subject = subject;
		    	try 
                {
					subjectUtf = StringUtil.stringToUTF(subject);
				} 
		    	catch (UTFDataFormatException e) 
                {
					throw new EAssertFailure("UTF Format Exception in given subject");
				}
    		}
        }
        else
        {
            hasSubject = false;
            this.subject = null;
            subjectUtf = null;
        }
    }
    
    /**
     * Returns the tracking number.  If the Mgram is not
     * guaranteed, the result will not be meaningful.
     */
    public long getGuarenteedTrackingNum()
    {
        return trackingNumber;
    }
    
    boolean hasBody()
    {
        return hasBody;
    }
    
    void setBody(byte[] in, int len)
    {
			checkReadOnly();
			
        // The array is kept without a copy, so the caller must not change it afterwards. A null
        // array or len <= 0 removes the body. The flags byte of the header changes with it.
        markDirty();
        if(in != null && len > 0) {
            bodyBuffer = in;
            bodyLength = len;
            hasBody = true;
            bodyProtected = false;
        }
        else {
            hasBody = false;
			bodyBuffer = null;
			bodyLength = 0;
			bodyProtected = false;
        }
    }
    
    int getBodyLength()
    {
        return bodyLength;
    }

    /**
     * The body bytes, exactly as long as the body; an empty array when there is none.
     */
    byte[] getBody()
    {
        // The internal array is returned when its length is exact, so the caller then shares it;
        // otherwise a trimmed copy, so a 100-byte buffer with bodyLength 60 gives a new 60-byte
        // array.
        if(!hasBody)
        {
            return new byte[0];
        }
        if(bodyBuffer.length == bodyLength)
        {
            return bodyBuffer;
        }
        byte[] body = new byte[bodyLength];
        System.arraycopy(bodyBuffer, 0, body, 0, bodyLength);
        return body;
    }

    /**
     * Rebuilds first so the length matches the current fields.
     */
    int getRawLength()
    {
        ensureRawBuffer();
        return rawLength;
    }
    
    /**
     * A non-null sideband replaces both the object and the cache and is kept without a copy; null
     * only clears hasSideband.
     */
    void setSideband(ISidebandData sideband)
    {
        checkReadOnly();
        markDirty();
        
        if(sideband != null)
        {
            this.sideband = sideband;
            sidebandCache = null;
            sidebandCacheLenDirty = false;
            hasSideband = true;
            sidebandProtected = false;
        }
        else
        {
            hasSideband = false;
        }
    }

    /**
     * Wire length without the security pad: header plus sideband plus body. The sideband is synced
     * and the header rebuilt first so both lengths are current.
     */
    public int length()
    {
        syncSideband();
        ensureRawBuffer();
        int len = 0;
        
        if(hasSideband)
        {
            if(sideband != null)
            {
                len += sideband.getSerializedLength();
            }
            else
            {
                len += sidebandCache.length;
            }
        }
        
        len += rawLength;
        
        if(hasBody)
        {
            len += bodyLength;
        }
        
        return len;
    }

    /**
     * Estimated memory held by this payload, recomputed only when something changed since the last
     * estimate.
     */
    protected
    int memoryLength() {
        updateMemoryLength();

        return cachedMemoryLength;
    }
    
    protected
    void updateMemoryLength()
    {
        int len = 0;
        
        // Taken before syncSideband and ensureRawBuffer run; ensureRawBuffer clears dirty, so
        // reading it afterwards would miss the change.
        boolean dirty = (cachedMemoryLength == -1) ||
                        (sidebandCacheLenDirty) ||
                        isDirty();

        syncSideband();
        ensureRawBuffer();
        
        if(dirty)
        {
            len += BASE_SIZE;
            len += (bodyBuffer == null ? 0 : bodyBuffer.length);
            len += (rawBuffer == null ? 0 : rawBuffer.length);
            len += (sideband == null ? 0 : sideband.memoryLength());
            len += (sidebandCache == null ? 0 : sidebandCache.length);
            len += (destAddress == null ? 0 : destAddress.length);
            len += (padArray == null ? 0 : padArray.length);
            len += (replyAddress == null ? 0 : replyAddress.length);
            // The reply string counts one unit per char.
            len += (replyString == null ? 0 : replyString.length());
            len += (sourceAddress == null ? 0 : sourceAddress.length);
            len += (subjectUtf == null ? 0 : subjectUtf.length);
            cachedMemoryLength = len;
        }
    }
    
    /**
     * Encrypts the payload with the message key and keeps the
     * returned bytes as the pad array.
     */
    public byte[] encryptMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException
    {
        checkReadOnly();
        // Each part gets its own arrays first, so the buffers handed to the protection are not
        // shared with a clone; updateMemoryLength then brings the raw buffer and sideband up to
        // date.
        copyProtectedHeader();
        copyProtectedSideband();
        copyProtectedBody();
        updateMemoryLength();
        
        // The IV is a copy of the Mgram's message key, so the protection gets its own array.
        byte[] ivBytes = new byte[super.mgram.getMessageKey().length];
        System.arraycopy(super.mgram.getMessageKey(), 0, ivBytes, 0, ivBytes.length);
        // buildCryptoInfoList recalculates the pad first and, since the payload is not yet
        // encrypted, puts the pad length on the last entry.
        padArray = protection.encrypt(ivBytes, buildCryptoInfoList(protection));
        
        // From here the payload is read-only and ensureRawBuffer keeps rawBuffer as it is.
        markEncrypted();
        return padArray;
    }
    
    /**
     * Does nothing unless encrypted. Read-only is cleared first so the copies and the re-parse can
     * change fields; the crypto list still includes the pad array, because the payload counts as
     * encrypted until after the decrypt call. A decryption failure is held until the payload has
     * been re-parsed, then thrown.
     */
    void decryptMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException
    {
        if (!isEncrypted()) {
            return;
        }

        clearReadOnly();
        copyProtectedHeader();
        copyProtectedSideband();
        copyProtectedBody();
        updateMemoryLength();
        
        byte[] ivBytes = new byte[super.mgram.getMessageKey().length];
        System.arraycopy(super.mgram.getMessageKey(), 0, ivBytes, 0, ivBytes.length);
        ESecurityGeneralException failure = null;
        try {
            protection.decrypt(ivBytes, buildCryptoInfoList(protection));
        } catch (ESecurityGeneralException e) {
            // what failed its check is parsed all the same, and the failure thrown after
            failure = e;
        }
        
        // The pad belongs to the encrypted form only; clearing it keeps it out of later memory
        // counts.
        padArray = null;
     
        clearEncrypted();
        
        //parse the decrypted payload
        try {
            // The raw buffer holds the whole payload as read, and its pad. Read and format errors
            // here are printed, not thrown.
            readFromStream(new ByteArrayInputStream(rawBuffer), new StreamUtilCounter(true));
        } catch (IOException e) {
			e.printStackTrace();
		} catch (EMgramFormatError e) {
			e.printStackTrace();
		}
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Like buildCryptoInfoList without any pad handling: header, sideband and body entries, after
     * the raw buffer and sideband are brought up to date.
     */
    CryptoInfoLinkedList getCryptoInfoList()
    {
        updateMemoryLength();
        
        parseSideband();
        
        CryptoInfoLinkedList cryptoInfoList = new CryptoInfoLinkedList();
        
        CryptoInfo rawInfo = new CryptoInfo(rawBuffer, 0, rawLength);
        cryptoInfoList.addLast(rawInfo);
        
        byte[] sidebandBuffer = getSidebandRawBuffer();
        if(sidebandBuffer != null)        
        {
            // After parseSideband a non-null buffer here comes from the sideband object, whose
            // serialized length bounds the entry.
            CryptoInfo sidebandInfo = new CryptoInfo(sidebandBuffer, 0, sideband.getSerializedLength());
            cryptoInfoList.addLast(sidebandInfo);
        }
        
        if(bodyBuffer != null)
        {
            CryptoInfo bodyInfo = new CryptoInfo(bodyBuffer, 0, bodyLength);
            cryptoInfoList.addLast(bodyInfo);
        }

        return cryptoInfoList;
    }
    
    /**
     * Recalculates the pad, then lists header, sideband and body entries in wire order.
     */
    CryptoInfoLinkedList buildCryptoInfoList(IMessageProtection protection)
    {
        updateMemoryLength();
        
        parseSideband();
        
        super.mgram.recalculatePad(protection);
        int messagePadLength = super.mgram.getMessagePad();
        CryptoInfoLinkedList cryptoInfoList = new CryptoInfoLinkedList();
        
        // An empty header adds no entry, so the pad may land on the sideband or body entry.
        if(rawLength > 0)
        {
            CryptoInfo rawInfo = new CryptoInfo(rawBuffer, 0, rawLength);
            cryptoInfoList.addLast(rawInfo);
        }
        
        byte[] sidebandBuffer = getSidebandRawBuffer();
        if(sidebandBuffer != null)        
        {
            CryptoInfo sidebandInfo = new CryptoInfo(sidebandBuffer, 0, sideband.getSerializedLength());
            cryptoInfoList.addLast(sidebandInfo);
        }
        
        if(bodyBuffer != null)
        {
            CryptoInfo bodyInfo = new CryptoInfo(bodyBuffer, 0, bodyLength);
            cryptoInfoList.addLast(bodyInfo);
        }

        // Before encryption the pad length rides on the last entry; once encrypted the pad array
        // is its own final entry and the last entry's pad is set to 0.
        if(!isEncrypted())
        {
            //append the message pad to the last entry
            CryptoInfo lastInfo = cryptoInfoList.getLast();
            lastInfo.setPad(messagePadLength);
        }
        else
        {
            //add the pad array as its own entry
            if(padArray != null)
            {
                CryptoInfo padInfo = new CryptoInfo(padArray, 0, padArray.length);
                cryptoInfoList.addLast(padInfo);
            }
            
            cryptoInfoList.getLast().setPad(0);
        }
        
        return cryptoInfoList;        
    }
    
    
    /**
     * Prints the header fields to the session log while holding the log's lock, so the lines stay
     * together against other output taken under the same lock.
     */
    protected
    void dump()
    {
        PrintStream ps = SessionConfig.getLog();
        synchronized(ps) {
            dumpMessageId();
            dumpDestinationAddress();
            dumpReplyAddressFormat();
            dumpReplyPriority();
            dumpReplyAddress();
            dumpTrackingNumber();
            printMgramTransactionID();
            if (hasSubject()) {
                ps.println("Subject: " + getSubject());
            }
        }
    }

    /**
     * Each byte is printed with Integer.toHexString, without separators or zero padding.
     */
    private
    void dumpMessageId() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Message ID: ");

            if (hasId()) {
                byte[] msgId = getMessageId();

                for (int ii = 0; ii < msgId.length; ii++) {
                    ps.print(Integer.toHexString(msgId[ii]));
                }

                ps.println();
            } else {
                ps.println("NONE");
            }
        }
    }

    private
    void dumpDestinationAddress() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Destination Address: ");
            dumpAddress(super.mgram.getDestinationAddressFormat(),
            getDestinationAddress());
        }
    }

    /**
     * Format 1 prints the address as a string, FIXED as one int, VAR through SubjectUtil; NONE
     * prints NONE, and other formats print nothing, not even a line end.
     */
    private
    void dumpAddress(int format, byte[] addrBytes) {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            switch (format) {
                case ADDRESS_NONE:
                ps.println("NONE");

                break;

				case 1:
                ps.println(ArrayUtil.getString(addrBytes, 0));

				break;

                case ADDRESS_FIXED:
                ps.println(ArrayUtil.readInt(addrBytes, 0));

                break;

                case ADDRESS_VAR:
                ps.println(SubjectUtil.crackDestAddr(addrBytes, 0));

				break;
				
                default:

                break;
            }
        }
    }

    private
    void dumpReplyAddressFormat() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Reply Address Format: ");

            // Reply fields are printed only for request Mgrams.
            if (super.mgram.isRequest()) {
                dumpAddressFormat(getReplyAddressFormat());
            } else {
                ps.println("NONE");
            }
        }
    }

    private
    void dumpAddressFormat(int format) {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            switch (format) {
                case 0:
                ps.println("NONE");

                break;

                case 1:
                ps.println("AF_STRING");

                break;

                case 2:
                ps.println("AF_FIXED");

                break;

                case 3:
                ps.println("AF_VAR");

                break;

                default:
                ps.println("UNKNOWN");

                break;
            }
        }
    }

    private
    void dumpReplyPriority() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Reply Priority: ");

            if (super.mgram.isRequest()) {
                ps.println(getReplyPriority());
            } else {
                ps.println("NONE");
            }
        }
    }

    private
    void dumpReplyAddress() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Reply Address: ");

            if (super.mgram.isRequest()) {
                dumpAddress(super.mgram.getReplyToAddressFormat(),
                getReplyAddressBytes());
            } else {
                ps.println("NONE");
            }
        }
    }

    private
    void dumpTrackingNumber() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Guaranteed Tracking #: ");

            if (super.mgram.isGuarenteed()) {
                ps.println(getGuarenteedTrackingNum());
            } else {
                ps.println("NONE");
            }
        }
    }

    public
    void printMgramTransactionID() {
        PrintStream ps = SessionConfig.getLog();

        synchronized(ps) {
            ps.print("Transaction ID: ");

            if (super.mgram.hasTxn()) {
                ps.println(getTxnId());
            } else {
                ps.println("NONE");
            }
        }
    }

	public ObjectInput getPayloadInputStreamHandle() {
    	return new DefaultPayloadInputWrapper(this);
    }
    
    public ObjectOutput getPayloadOutputStreamHandle() {
    	return new DefaultPayloadOutputWrapper(this);
    }

    /**
     * Asserts the Mgram is an operation frame, then hands out this payload as the handle.
     */
    final IOperationHandle asOperationHandle ()
    {
    	super.mgram.assertOperationFrame ();
    	return this;
    }
	
	/**
	 * Asserts the operation frame before the read-only check; the type is part of the header, so
	 * it dirties the header.
	 */
	public void setOperationType (int type) {
    	super.mgram.assertOperationFrame ();
		checkReadOnly ();
        markDirty();
        copyProtectedHeader();
		operationType = type;
	}
	
	public int getOperationType () {
    	super.mgram.assertOperationFrame ();
		return operationType;
	}
	
	/**
	 * Kept by reference in insertion order; the list is created on first use.
	 */
	public void addMgram (IMgram mg) {
    	super.mgram.assertOperationFrame ();
		checkReadOnly ();
		if (mgramList == null) {
			mgramList = new LinkedList ();
		}
		mgramList.addLast (mg);
	}
	
	/**
	 * Returns the internal list, or null when no Mgram was added.
	 */
	public LinkedList getMgramList () {
    	super.mgram.assertOperationFrame ();
		return mgramList;
	}

	/**
	* @return the total length of the IMgrams in the IMgram list, in bytes.
	*/
	public int getMgramListSerializedLength () {
		// Sums each child's serialized length; 0 for no list or an empty one. Unlike the accessors
		// above it does not assert an operation frame.
		int len = 0;
		if ((mgramList == null) || (mgramList.size () == 0)) {
			return len;
		}
		Iterator it = mgramList.iterator (); 
		while (it.hasNext ()) {
			IMgram imsg = (IMgram) it.next ();
			len += imsg.serializedLength ();
		}
		return len;
	}

	/**
	 * Same walk over the children, summing their network lengths.
	 */
	public int getMgramListNetworkLength () {
		int len = 0;
		if ((mgramList == null) || (mgramList.size () == 0)) {
			return len;
		}
		Iterator it = mgramList.iterator (); 
		while (it.hasNext ()) {
			IMgram imsg = (IMgram) it.next ();
			len += imsg.networkLength ();
		}
		return len;
	}
	
	/**
	* @return the total memory length of IMgrams in the IMgram List
	*/
	public int getMgramListMemoryLength () {
		int len = 0;
		if ((mgramList == null) || (mgramList.size () == 0)) {
			return len;
		}
		Iterator it = mgramList.iterator (); 
		while (it.hasNext ()) {
			IMgram imsg = (IMgram) it.next ();
			len += imsg.memoryLength ();
		}
		return len;
	}
	
	/**
	 * MACs each child's whole message through its own broker handle, in list order; an empty or
	 * missing list does nothing.
	 */
	public void macMgramListMessagesWithMessageKey(IMessageProtection
                                                    mProt)
	throws ESecurityGeneralException
	{
		if ((mgramList == null) || (mgramList.size () == 0)) {
			return;
		}
		Iterator it = mgramList.iterator (); 
		while (it.hasNext ()) {
			IMgram imsg = (IMgram) it.next ();
			imsg.getBrokerHandle ().macMessageWithMessageKey(mProt);
		}
	}

	/**
	 * Same walk, MACing only each child's header.
	 */
	public void macMgramListHeadersWithMessageKey (IMessageProtection mProt)
	throws ESecurityGeneralException
	{
		if ((mgramList == null) || (mgramList.size () == 0)) {
			return;
		}
		Iterator it = mgramList.iterator (); 
		while (it.hasNext ()) {
			IMgram imsg = (IMgram) it.next ();
			imsg.getBrokerHandle ().macHeaderWithMessageKey (mProt);
		}
	}
	
    /**
     * Snapshot of the fields under fixed keys. Arrays, the sideband and the child list go in by
     * reference; the raw buffer, the dirty flag, the counter and the header protection flag are
     * not included.
     */
    public HashMap getPayloadProperties()
    {
        HashMap value = new HashMap();
        value.put("DP_BODY_BUFFER", bodyBuffer);    
        value.put("DP_BODY_BUFFER_LENGTH", new Integer(bodyLength));
        value.put("DP_BODY_PROTECTED", new Boolean(bodyProtected));
        value.put("DP_CACHED_MEMORY_LENGTH", new Integer(cachedMemoryLength));
        value.put("DP_DESTINATION_ADDRESS", destAddress);
        value.put("DP_HAS_BODY", new Boolean(hasBody));
        value.put("DP_HAS_ID", new Boolean(hasId));
        value.put("DP_HAS_SIDEBAND", new Boolean(hasSideband));
        value.put("DP_HAS_SUBJECT", new Boolean(hasSubject));
        value.put("DP_ID_HIGH", new Long(idHigh));
        value.put("DP_ID_LOW", new Long(idLow));
        value.put("DP_IS_ENCRYPTED", new Boolean(encrypted));
        value.put("DP_IS_READ_ONLY", new Boolean(readOnly));
        value.put("DP_OPERATION_LINKED_LIST", mgramList);
        value.put("DP_OPERATION_TYPE", new Integer(operationType));
        value.put("DP_PAD_ARRAY", padArray);
        value.put("DP_RAF", new Integer(replyAddressFormat));
        value.put("DP_REPLY_ADDRESS", replyAddress);
        value.put("DP_REPLY_PRIO", new Integer(replyPriority));
        value.put("DP_REPLY_STRING", replyString);
        value.put("DP_REQUEST_PROTECTION", new Byte(requestProtection));
        value.put("DP_SIDEBAND_DATA", sideband);    
        value.put("DP_SIDEBAND_DATA_CACHE", sidebandCache); 
        value.put("DP_SIDEBAND_DATA_CACHE_LEN_DIRTY", new Boolean(sidebandCacheLenDirty));
        value.put("DP_SIDEBAND_PROTECTED", new Boolean(sidebandProtected));
        value.put("DP_SOURCE_ADDRESS", sourceAddress);
        value.put("DP_SUBJECT", subject);
        value.put("DP_SUBJECT_UTF", subjectUtf);
        value.put("DP_TRACKING_NUMBER", new Long(trackingNumber));     
        value.put("DP_TXN_ID", new Integer(txnId));
        
        return value;

    }
    
    /**
     * Restores the fields saved by getPayloadProperties. Every boxed entry must be present, since
     * unboxing a missing value throws NullPointerException; arrays and objects are taken by
     * reference.
     */
    public void setPayloadProperties(HashMap values)
    {
        this.bodyBuffer = (byte[]) values.get("DP_BODY_BUFFER");  
        this.bodyLength = (Integer) values.get("DP_BODY_BUFFER_LENGTH");
        this.bodyProtected = (Boolean) values.get("DP_BODY_PROTECTED") ;
        this.cachedMemoryLength = (Integer) values.get("DP_CACHED_MEMORY_LENGTH");
        this.destAddress = (byte[]) values.get("DP_DESTINATION_ADDRESS");
        this.hasBody = (Boolean) values.get("DP_HAS_BODY");
        this.hasId = (Boolean) values.get("DP_HAS_ID");
        this.hasSideband = (Boolean) values.get("DP_HAS_SIDEBAND");
        this.hasSubject = (Boolean) values.get("DP_HAS_SUBJECT");
        this.idHigh = (Long) values.get("DP_ID_HIGH");
        this.idLow = (Long) values.get("DP_ID_LOW");
        this.encrypted = (Boolean) values.get("DP_IS_ENCRYPTED");
        this.readOnly = (Boolean) values.get("DP_IS_READ_ONLY");
        this.mgramList = (LinkedList) values.get("DP_OPERATION_LINKED_LIST");
        this.operationType = (Integer) values.get("DP_OPERATION_TYPE");
        this.padArray = (byte[]) values.get("DP_PAD_ARRAY");
        this.replyAddressFormat = (Integer) values.get("DP_RAF");
        this.replyAddress = (byte[]) values.get("DP_REPLY_ADDRESS");
        this.replyPriority = (Integer) values.get("DP_REPLY_PRIO");
        this.replyString = (String) values.get("DP_REPLY_STRING"); 
        this.requestProtection = (Byte) values.get("DP_REQUEST_PROTECTION");
        this.sideband = (ISidebandData) values.get("DP_SIDEBAND_DATA");
        this.sidebandCache = (byte[]) values.get("DP_SIDEBAND_DATA_CACHE");
        this.sidebandProtected =  (Boolean) values.get("DP_SIDEBAND_PROTECTED");
        this.sourceAddress =  (byte[]) values.get("DP_SOURCE_ADDRESS");
        this.subject = (String) values.get("DP_SUBJECT"); 
        this.subjectUtf = (byte[]) values.get("DP_SUBJECT_UTF");
        this.trackingNumber = (Long) values.get("DP_TRACKING_NUMBER");
        this.txnId = (Integer) values.get("DP_TXN_ID");
        
        // The raw buffer is not in the map, so it must be rebuilt from the restored fields.
        // updateMemoryLength then recomputes the memory length.
        this.dirty = true;
        updateMemoryLength();
    }
}
