package progress.message.strm.v1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Checksum;

import progress.message.client.EChecksumValidationFailed;
import progress.message.strm.IStreamSegment;
import progress.message.strm.StrmCommon;
import progress.message.strm.util.CRC16;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.DebugMasks;
import progress.message.zclient.DebugObject;

/**
 * This class handles a single segment of stream-data, which includes validation checks on the stream.
 * The validation fails if the segment header does not carry the stream id or the current version,
 * if the data length is not within 0..32k, or if a crc is used and it does not match.
 */
public class StreamSegment extends DebugObject implements IStreamSegment
{
  /**
   * Written into every header, and readHeader rejects any other version byte, so changing it makes
   * segments written with the old value unreadable.
   */
  public static byte VERSION = 1;
	
  /**
   * Header layout: 4-byte id at 0, 1-byte version at 4, 4-byte big-endian data length at 5, 1-byte
   * flags at 9, 10 bytes in all.
   */
  private static final int ID_OFFSET = 0;	
  private static final int VERSION_OFFSET = 4;	
  private static final int LENGTH_OFFSET = 5;
  private static final int FLAGS_OFFSET = 9;
  
  private static final int HEADER_SIZE = 10;
  
  private byte flags;  
  private byte crcFlags; 
  private int crcType;
  private Checksum checksum;
  private int segmentLength;
  
  private boolean headerRead;	
  private byte [] header = new byte [HEADER_SIZE];
  private byte [] crcBytes;
  private boolean segmentDebugEnabled;
  
	public byte getVersion()
	{
	  return VERSION;	
	}
	
  /**
   * The crc type used for the segments is taken from the given flags.
   */
  public StreamSegment(byte crcFlags)
  {
    super("StreamSegment ");
       
    this.crcFlags = crcFlags;
    
    // Only crc type 1 creates a checksum; for any other type checksum stays null, and no crc bytes
    // are written or read.
    crcType = StrmCommon.getCRCType(this.crcFlags);
    
    // DIAG_LEVEL1 in debugFlags turns on the extra segment debug output.
    segmentDebugEnabled =  ((debugFlags & DebugMasks.DIAG_LEVEL1) > 0);
        
    // crc type 1 is CRC16
    if (crcType == 1)
    {    
      if (segmentDebugEnabled) 
        debug("Using CRC16");
      
      crcBytes = new byte [2];
    		
      checksum = new CRC16();
    }
   	  
    if (segmentDebugEnabled) debug("crcType = " + crcType);
    
    // The id and version are set once here; writeHeader rewrites only the length, so this array is
    // reused for every segment written.
    ArrayUtil.writeInt(header,ID_OFFSET,-1156514067);
    header[VERSION_OFFSET] =  VERSION;
    header[FLAGS_OFFSET] = 0;          
  }
      
  
  public int getCRCType()
  {
    return crcType;
  }
  
  /**
   * If the header is not read, returns the next segment length
   * If it is called the first time before reading header, then
   * the header will be read;  if it is called multiple times
   * after the header has been read, this will have no effect
   *
	 * Returns the data length of the next segment (as given in its header)
	 */
	public int getNextSegmentLength(InputStream istream) throws IOException, EOFException
	{
	  // A length of -1 means an EOF was already seen; every later call fails at once.
	  if (segmentLength == -1) throw new EOFException();
	  
	  // Repeated calls return the cached length without consuming more input.
	  if (headerRead) return segmentLength;
	  
	  readHeader(istream);
	  
	  return segmentLength;
	}
	
	
  
  /**
   * This routine will throw an EChecksumValidationFailed error if the header is invalid
   * or the crc does not match
   */
	public int readSegment(InputStream istream, byte [] buffer, int offset, int maxBufferSize) throws IOException, EOFException, EChecksumValidationFailed	                                                        
	{
	  int actualSegmentLength = 0;
	  
	  if (segmentLength == -1) 	
	    throw new EOFException();	 //we've shut down this object.
	  
	  if (!headerRead)
	    readHeader(istream);	  	  
   
	  try
	  {
  	  // A zero-length segment reads no data, but its crc is still read and checked.
  	  if (segmentLength > 0)
  	  {
  	    if (maxBufferSize < segmentLength)
  	      throw new IOException ("StreamSegment: Buffer too small for segment; segment size= " + segmentLength + " bufSize= " + maxBufferSize);
  	    
  	    StreamUtil.readBytes(istream, buffer, offset,segmentLength);
  	  	  	
  	  	actualSegmentLength = segmentLength;
  	  }
  	  
  	  // readHeader reset the checksum and fed it the header, so the crc covers header plus data,
  	  // matching writeSegment.
  	  if (checksum != null)
  	  {
  	    checksum.update(buffer, offset, actualSegmentLength);
    	    
      	long calculatedCRC = checksum.getValue();
    	        	    
        long crcInStream = readCrc(istream);
      	    
      	if (calculatedCRC != crcInStream)
      	{
          if (segmentDebugEnabled) debug("********CRC mismatch crcInStream= " + crcInStream + " calculatedCRC= " + calculatedCRC);
      	  throw new EChecksumValidationFailed();
      	}
  	  }  
  	  
  	 // Clearing the state makes the next call read a fresh header.
  	 headerRead = false;
  	 segmentLength = 0;
  	
  	}
  	catch (EOFException e)
  	{ 
  	  // An EOF anywhere in the segment closes this object for further reads.
  	  segmentLength = -1;  	  
  	  headerRead = false;
  	  throw e;
  	}
	    
	  return  actualSegmentLength;
	}
	
	/**
	 * This routine does not require the user to first do a getNextSegmentLength call;
	 */
	 public void writeSegment(OutputStream ostream, byte [] buffer, int offset, int len) throws IOException
	 {
	   long crcValue = 0;
	   
	   // The reset must come before the header so each crc covers only this segment's header and
	   // data.
	   if (checksum != null)	   
	     checksum.reset();
	   
	   // The stream order is header, data, crc; readSegment expects exactly this order.
	   writeHeader(ostream, len); 
	       
	   ostream.write(buffer,offset, len);
	       
	    if (checksum != null)
	    {
	      checksum.update(buffer,offset, len);
	    }
	    	
	    writeCrc(ostream);	    
	  }

	/**
	 * throws an EChecksumValidationFailed error whenever the header read is not valid
	 */
	private void readHeader(InputStream istream) throws IOException, EOFException, EChecksumValidationFailed	                        
	{
	  try
	  {
	    StreamUtil.readBytes(istream,header,0,HEADER_SIZE);
      
      // The checksum is fed before validation so the crc covers all 10 header bytes as read.
      if (checksum != null)
      { 
        checksum.reset();
      	checksum.update(header,0, HEADER_SIZE);
      }
    
      //The header must start with the stream id, otherwise it is invalid 
      if (ArrayUtil.readInt(header,ID_OFFSET) != -1156514067)
      {
      	if (segmentDebugEnabled)
          debug("Stream validation failure -- Read invalid id");
      	
        throw new EChecksumValidationFailed("Stream validation failure -- Read invalid id");
      }
      
      if (header[VERSION_OFFSET] != VERSION)
      {
      	if (segmentDebugEnabled)
          debug("Stream validation failure -- Incorrect Version");
      	
        throw new EChecksumValidationFailed("Stream validation failure -- Incorrect stream version");
      }
      
      int datalen = ArrayUtil.readInt(header,LENGTH_OFFSET);
     		
		
		// Accepts 0..32768 inclusive. A length field with its top bit set reads as negative (bytes
		// 80 00 00 00 give Integer.MIN_VALUE) and is rejected.
		if ((datalen > 32768) || (datalen < 0))
		{
	        if (segmentDebugEnabled)
	          debug("Stream validation failure -- Invalid data length= " + datalen);
            
	      throw new EChecksumValidationFailed("Stream validation failure -- Invalid data length= " + datalen);
		} 
		
      segmentLength =  datalen;
      
      flags = header[FLAGS_OFFSET];
      	
	    headerRead = true;
	  }
	  catch (EOFException e)
	  {
			  if (debugEnabled) debug("readHeader got EOF; ");
	    segmentLength = -1;
	    headerRead = false;
	    throw e;
	  }
	}
	
	private void writeHeader(OutputStream ostream, int len) throws IOException
	{
	 
    //write the segment length into the header
    
    ArrayUtil.writeInt(header,LENGTH_OFFSET,len);

    ostream.write(header,0,HEADER_SIZE);
      
    if (checksum != null)
    { 
      checksum.update(header,0, HEADER_SIZE);
    }
        
	}
	
		
	private void writeCrc(OutputStream ostream) throws IOException
	{	  
	  int crcInt;
	  
    switch (crcType)
    {
    case 1:
      // Type 1 always has a checksum from the constructor. The low 16 bits are sent big-endian,
      // e.g. 0x1234 as 0x12, 0x34.
      crcInt = (int)checksum.getValue();
      
      crcBytes[0] = (byte)(0xFF & (crcInt >> 8));
      
      crcBytes[1] = (byte)(0xFF & crcInt);
     	         
      ostream.write(crcBytes,0, 2);

      break;
      
      default:
        //Crc type is none, do nothing;
    }
	}
	
	private long readCrc(InputStream istream) throws IOException
	{
	  long crcInt = 0;
	  switch (crcType)
	  {
	    case 1:	      
	      StreamUtil.readBytes(istream, crcBytes,0,2);
	      
	      // Masking keeps both bytes unsigned, so 0xFF, 0xFE gives 65534 and can equal the
	      // computed value.
	      crcInt =(((crcBytes[0] & 0xff) <<  8) | (crcBytes[1] & 0xff));	      
	    break;
	    
	    default:
	      //crc type is none, do nothing;
	  }
	  
	  // Types other than 1 return 0, but readSegment only calls this when a checksum exists.
	  return crcInt;
	}	
}
