/*
 * Encodes and decodes big-endian primitives in byte arrays, along with a typed-value format in
 * which one type-code byte precedes its payload and strings carry a two-byte length prefix. It
 * also provides hex dumps, comparisons, text detection and zero-filling. Every method is static
 * and reads or writes at caller-given offsets, relying on the JVM's own array bounds checks.
 * getObjectSize and readObject switch over the same type codes, so a new code must be added to
 * both to keep sizes and decoded values in step.
 */
package progress.message.util;

/**
 * The ArrayUtil class contains methods to manipulate byte arrays.
 */
public final class ArrayUtil
{
  private ArrayUtil() {}


  /**
   * zeroBuffer is only ever used as a copy source inside this private class, so it stays all zeros
   * and serves as the fill pattern for clear.
   */
  private static final int ZERO_BUFFER_SIZE = 500;
  private static byte [] zeroBuffer = new byte [ZERO_BUFFER_SIZE];
    
  public static void clear(byte [] buf)
  { 
    clear(buf, 0, buf.length);
  }
  
  public static void clear(byte [] buf, int offset, int length)
  {
    int n;
    
    // For regions larger than the buffer, the first 500 bytes are zeroed and then the zeroed
    // prefix is doubled. For length 1200, pass one copies 500 bytes to reach 1000 (n=500 is within
    // half=600), and pass two copies only the remaining 200 to reach 1200.
    if (length > ZERO_BUFFER_SIZE)
    {
      // zero the first block, then keep doubling the zeroed region
      
      System.arraycopy (zeroBuffer, 0, buf, offset, ZERO_BUFFER_SIZE); 
      
      int half = length / 2;
      
      for (n = ZERO_BUFFER_SIZE; n < length; n += n)
      {
        // Each pass copies the already-zeroed prefix directly after itself, and the last pass
        // copies just what remains so the write never runs past offset+length.
        System.arraycopy (buf, offset, buf, offset + n, (n <= half) ? n : length - n);
      }
    }
    else
    {
      System.arraycopy (zeroBuffer, 0, buf, offset, length); 
    }
  }
  
  public static final double readDouble(byte [] buf, int offset)
  {
    return Double.longBitsToDouble(readLong(buf, offset));
  }
  
  public static final float readFloat(byte [] buf, int offset)
  {
    return Float.intBitsToFloat(readInt(buf, offset));
  }
  
  /**
   * Reads eight bytes, most significant first; masking each byte with 0xff stops sign extension
   * from smearing high bits across the result.
   */
  public static final long readLong(byte [] buf, int offset)
  {
    return (((long)buf[offset++] & 0xff) << 56) | 
      (((long)buf[offset++] & 0xff) << 48) | 
      (((long)buf[offset++] & 0xff) << 40) |
      (((long)buf[offset++] & 0xff) << 32) |
      (((long)buf[offset++] & 0xff) << 24) | 
      (((long)buf[offset++] & 0xff) << 16) |
      (((long)buf[offset++] & 0xff) << 8) | 
      ((long)buf[offset] & 0xff);
  }
  
  /**
   * The unsigned shifts emit the value most significant byte first, matching readLong.
   */
  public static void writeLong(byte [] buf, int offset, long val)
  {
    buf[offset++] = (byte)(val >>> 56);
    buf[offset++] = (byte)(val >>> 48);
    buf[offset++] = (byte)(val >>> 40);
    buf[offset++] = (byte)(val >>> 32);
    buf[offset++] = (byte)(val >>> 24);
    buf[offset++] = (byte)(val >>> 16);
    buf[offset++] = (byte)(val >>>  8);
    buf[offset] = (byte)val;
  }
  
  /**
   * Reads four bytes, most significant first; for example the bytes 00 00 01 02 give 258.
   */
  public static final int readInt(byte [] buf, int offset)
  {
    int i = (buf[offset++] & 0xff) << 24;
    i = i | ((buf[offset++] & 0xff) << 16);
    i = i | ((buf[offset++] & 0xff) << 8);
    i = i | (buf[offset] & 0xff);
    return i;
  }
  
  public static void writeInt(byte [] buf, int offset, int val)
  {
    buf[offset++] = (byte)(val >>>  24);
    buf[offset++] = (byte)(val >>> 16);
    buf[offset++] = (byte)(val >>> 8);
    buf[offset] = (byte)val;
  }
  
  public static final char readChar(byte [] buf, int offset)
  {
    return (char)((buf[offset++] << 8) + ((buf[offset] & 0xff) << 0));
  }
  
  /**
   * Only six bytes are read into the low 48 bits, so the result is never negative.
   */
  public static final long read6ByteLong(byte [] buf, int offset)
  {
    return (((long)buf[offset++] & 0xff) << 40) | 
      (((long)buf[offset++] & 0xff) << 32) |
      (((long)buf[offset++] & 0xff) << 24) | 
      (((long)buf[offset++] & 0xff) << 16) |
      (((long)buf[offset++] & 0xff) << 8) | 
      ((long)buf[offset] & 0xff);
  }
  
  /**
   * Returns the byte count of a length-prefixed string including its two-byte prefix; a prefix of
   * 5 gives 7.
   */
  public static final int getUTFStringLength(byte [] buf, int utfOffset)
  {
    int utflen = ((buf[utfOffset++] & 0xff) << 8) | 
      (buf[utfOffset++] & 0xff);
    return (utflen+2);
  }
  
  /**
   *The type code is at the given offset
   */
  public static int getObjectSize(byte [] buf, int offset)
  {
    byte type = buf[offset++];
    // The size starts at 1 to count the type-code byte itself.
    int  size = 1;
    
    switch (type)
    {
    case 0: // boolean
      size += 1;
      break;
    case 1: // byte
      size += 1;
      break;
    case 2: // short
      size += 2;
      break;
    case 3: // char
      size += 2;
      break;
    case 4: // int
      size += 4;
      break;
    case 5: // long
      size += 8;
      break;
    case 6: // float
      size += 4;
      break;
    case 7: // double
      size += 8;
      break;
    case 8: // UTF string
      // A UTF string with length prefix 5 makes the total 1 + 7 = 8.
      size += getUTFStringLength(buf, offset);
      break;
    case 9: // byte array
      // A byte array is stored as a four-byte length followed by that many bytes.
      size += 4 + readInt(buf, offset);
      break;
    // Codes 10 and 11 carry no payload, so only the type byte counts.
    case 10:
    case 11:
      size += 0;
      break;
    default:
      throw new EAssertFailure("Unexpected type code found in stream");
    }
    return size;
  }

  public static Object readObject(byte [] buf, int offset)
  {
    // The offset points at the type code, and the payload starts at the byte after it.
    byte type = buf[offset++];
    int  size;
    
    switch (type)
    {
    case 0:
      return new Boolean(buf[offset]!=0);
    case 1:
      return new Byte(buf[offset]);
    case 2:
      return new Short(ArrayUtil.readShort(buf, offset));
    case 3:
      return new Character(ArrayUtil.readChar(buf, offset));
    case 4:
      return new Integer(ArrayUtil.readInt(buf, offset));
    case 5:
      return new Long(ArrayUtil.readLong(buf, offset));
    case 6:
      return new Float(ArrayUtil.readFloat(buf, offset));
    case 7:
      return new Double(ArrayUtil.readDouble(buf, offset));
    case 8:
      return ArrayUtil.getUTFString(buf, offset);
    case 9:
      size = ArrayUtil.readInt(buf, offset);
      offset += 4;
      byte [] byteRet = new byte[size];
      System.arraycopy(buf, offset, byteRet, 0, size);
      return byteRet;
    case 10:
    case 11:
      // Codes 10 and 11 have no payload and decode to an empty string.
      return "";
    default:
      throw new EAssertFailure("Unexpected type code found in stream");
    }
  }
  
  
  public static void write6ByteLong(byte [] buf, int offset, long val)
  {
    buf[offset++] = (byte)(val >>> 40);
    buf[offset++] = (byte)(val >>> 32);
    buf[offset++] = (byte)(val >>> 24);
    buf[offset++] = (byte)(val >>> 16);
    buf[offset++] = (byte)(val >>>  8);
    buf[offset] = (byte)val;
  }

  public static short readShort(byte [] buf, int offset)
  {
    return (short)((buf[offset++]<<8) | (buf[offset] & 0xff));
  }
  
  public static void writeShort(byte [] buf, int offset, short val)
  {
    buf[offset++] = (byte)(val >>> 8);
    buf[offset] = (byte)val;
  }
  
  
  public static String getString(byte [] buf, int offset)
  {
    // Reads an unsigned two-byte big-endian length and leaves the offset on the second length
    // byte.
    int len = (buf[offset++] & 0xff) << 8 | (buf[offset] & 0xff);
    // offset+1 skips that second length byte to reach the text, which is decoded with the platform
    // default charset.
    return new String(buf,offset+1,len);
  }
  
  public static String getUTFString(byte [] utfbuf, int utfOffset)
  { 
    // Decodes modified UTF-8 with one-, two- and three-byte forms; utflen counts bytes, not
    // characters.
    int c, char2, char3, utflen = (utfbuf[utfOffset++]&0xFF)<<8 | (utfbuf[utfOffset++]&0xFF);
    char[] c_arr = new char[utflen];
    int c_index = 0;
    
    // count advances by bytes consumed while c_index advances by characters produced, so c_arr may
    // be only partly filled.
    for (int count=0;count<utflen;)
    {
      c = utfbuf[utfOffset++] & 0xFF;
      switch (c >> 4)
      {
      case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
        /* 0xxxxxxx*/
        count++;
        c_arr[c_index++] = (char)c;
        break;
        
      case 12: case 13:
        /* 110x xxxx   10xx xxxx*/
        count+=2;
        // The length check runs before the continuation byte is read, so a sequence cut off by the
        // prefix length fails instead of reading past it.
        if (count>utflen) throw new EAssertFailure("Unexpected UTF format found in stream");
        char2 = utfbuf[utfOffset++] & 0xFF;
        if ((char2 & 0xC0) != 0x80)
          throw new EAssertFailure("Unexpected UTF format found in stream");
        c_arr[c_index++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));  
        break;
        
      case 14:
        /* 1110 xxxx  10xx xxxx  10xx xxxx */
        count+=3;
        if (count>utflen) throw new EAssertFailure("Unexpected UTF format found in stream");
        char2 = utfbuf[utfOffset++] & 0xFF;
        char3 = utfbuf[utfOffset++] & 0xFF;
        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
          throw new EAssertFailure("Unexpected UTF format found in stream");
        c_arr[c_index++] = (char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
        break;
        
      default:
        /* 10xx xxxx,  1111 xxxx */
        throw new EAssertFailure("Unexpected UTF found in stream");
      }
    }
    // Only the decoded characters are used, because multi-byte sequences yield fewer characters
    // than utflen.
    return new String(c_arr,0,c_index);
  }
  
  public static String getHexString(byte [] buf)
  {
    // Each byte becomes two hex digits followed by a space, so {0x0A, 0xFF} gives "0A FF ".
    String retVal="";
    
    for (int i=0;i<buf.length;i++)
      retVal += ArrayUtil.getHexChar(buf[i]) + " ";
    
    return retVal;
  }
  
  public static String getHexChar(byte b)
  {
    // b >> 4 sign-extends negative bytes, but hexDigit keeps only the low nibble, so 0xAB still
    // gives "A" then "B".
    return ArrayUtil.hexDigit ((byte)(b >> 4)) + ArrayUtil.hexDigit (b);
  }
  
  private static String hexDigit(byte b)
  {
    switch (b & 0x0f)
    {
    case 0x00: return ("0");
    case 0x01: return ("1");
    case 0x02: return ("2");
    case 0x03: return ("3");
    case 0x04: return ("4");
    case 0x05: return ("5");
    case 0x06: return ("6");
    case 0x07: return ("7");
    case 0x08: return ("8");
    case 0x09: return ("9");
    case 0x0a: return ("A");
    case 0x0b: return ("B");
    case 0x0c: return ("C");
    case 0x0d: return ("D");
    case 0x0e: return ("E");
    case 0x0f: return ("F");
    }
    return "?";
  }

  public static int toInt(short offset, short length)
  {
    // Packs offset into the low 16 bits and length into the high 16 bits; offset 5 with length 2
    // gives 0x00020005.
    return (offset & 0xFFFF) | (length << 16);
  }
  
  public static byte [] IntToByte(int [] buf)
  {
    // The output is a two-byte count followed by four bytes per int, so [1, 2] yields 10 bytes.
    byte [] retVal = new byte [buf.length * 4 + 2];
    writeShort(retVal,0,(short)buf.length);
    
    for (int i = 0; i < buf.length; i++)
      writeInt(retVal,i*4+2,buf[i]);
    
    return retVal;
  }
    
  public static short toShort(byte b0, byte b1)
  {
    // Unlike readShort, b0 is the low byte here; b0=0x01 and b1=0x02 give 0x0201.
    return (short) ((b0 & 0xFF) | (b1 << 8));
  }
  
  public static byte [] toBytes(int val)
  {
    byte [] retVal = new byte[4];
    writeInt(retVal,0,val);
    return retVal;
  }
  
  public static byte [] toBytes(short [] src, int offset, int length)
  {    
    // Each short becomes two bytes, high byte first.
    int sz = length * 2;
    byte [] retVal = new byte[sz];
    int b = 0;
    for(int i=offset, n=i+length; i< n; i++)
    {
      retVal[b++] = (byte) ((src[i] >>> 8) & 0xFF);
      retVal[b++] = (byte) (src[i] & 0xFF);
    }
    
    return retVal;
  }
      
  public static byte [] toBytes(short [] src)
  {
    return toBytes(src, 0, src.length);
  }
  
  public static short [] toShorts(byte [] buf, int offset, int length)
  {
    short [] retVal = new short [length / 2];
    int s = 0;
    // The loop stops before a final odd byte, so a length of 3 yields one short and the last byte
    // is dropped.
    for(int i=offset, n=i+length-1; i<n;i += 2)
    {
    	retVal[s++] =(short)(((buf[i] & 0xff) << 8) | (buf[i+1] & 0xff));
    }
    return retVal;
  }
  
  public static short [] toShorts(byte [] b)
  {
    return toShorts (b, 0, b.length);
  }
  
  
  public static boolean areEqual (byte [] b0, byte [] b1)
  {
    boolean retVal = false;
    int length = b0.length;
    
    while (true)
    {
      // Arrays of different lengths are unequal; otherwise the first differing element returns
      // false.
      if (length != b1.length)
        break;
      for (int i=0; i < length; ++i)
        if (b0[i] != b1[i])
          return retVal;
      retVal = true;            
      break;
    }    
    return retVal;
  }
  
  public static boolean areEqual (int [] b0, int [] b1)
  {
    boolean retVal = false;
    int length = b0.length;
    
    while (true)
    {
      if (length != b1.length)
        break;
      for (int i=0; i < length; ++i)
        if (b0[i] != b1[i])
          return retVal;
      retVal = true;            
      break;
    }    
    return retVal;
  }
   
  public static int compared(byte [] b0, byte [] b1, boolean reverseOrder)
  {
    int retVal = 0;
    int length = b0.length;
    
    while (true)
    {
      // The shorter array sorts first whatever its contents, and byte values are compared only
      // when lengths match.
      if (length < b1.length)
      {
        retVal = -1;
        break;
      }
      if (length > b1.length)
      {
        retVal = 1;
        break;
      }
            
      int b0Val;
      int b1Val;
      
      // Bytes are compared as unsigned values; reverseOrder scans from the last byte, so {1,2} vs
      // {2,1} gives -1 forward and 1 reversed.
      if (reverseOrder)
      {
        for (int i=length-1; i >= 0; --i)
        {
          b0Val = b0[i] &0x00FF;
          b1Val = b1[i] &0x00FF;
          if (b0Val<b1Val)
          {
            retVal = -1;
            return retVal;
          }
          else
            if  (b0Val>b1Val)
            {
              retVal = 1;
              return retVal;
            }
        }              
      }
      else
      {
        for (int i=0; i < length; ++i)
        {
          b0Val = b0[i] & 0x00FF;
          b1Val = b1[i] & 0x00FF;
          if (b0Val<b1Val)
          {
            retVal = -1;
            return retVal;
          }
          else
            if  (b0Val>b1Val)
            {
              retVal = 1;
              return retVal;
            }
        }
      }
      //to get to here, they are equal      
      break;
    }    
    return retVal;
  }
  
//  Accepts 7 bit ascii characters plus a few control characters.
  public static boolean isText(byte[] b)
  {
  	int length = b.length;
 
  	// An empty array is not treated as text.
  	if (length == 0) return false;
  	
  	for (int i=0; i < length; ++i)
  	{
      switch(b[i] & 0xff)
      {
        // These codes are accepted even though they are control characters, and 155 passes despite
        // being above 127.
        case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 26: case 27:  case 155:
          break;
        default:
          if ((b[i] & 0xff) < 32 ||  (b[i] & 0xff) > 127) //ASCII Character set only
            return false;
      }
    }
    return true;
  }
}
