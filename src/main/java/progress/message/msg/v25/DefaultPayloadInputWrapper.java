/*
 * Exposes the body bytes of a DefaultPayload as an ObjectInput. Primitive reads go through a
 * DataInputStream and object reads through an ObjectInputStream created on first use, both layered
 * on one ByteArrayInputStream so they share a single read position. The body is fetched once in
 * the constructor, so a body set on the payload afterwards is not seen.
 */
package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

public class DefaultPayloadInputWrapper implements ObjectInput
{
  private DefaultPayload  payload;
  private ByteArrayInputStream  byteInput;
  private ObjectInputStream objectInput;
  private DataInputStream dataInput;
  
  public DefaultPayloadInputWrapper( DefaultPayload  payload )
  {
    this.payload = payload;
    // The stream wraps whatever array getBody returns at this moment.
    byteInput = new ByteArrayInputStream(this.payload.getBody());
    dataInput = new DataInputStream( byteInput);
  }
  
  public Object readObject() throws ClassNotFoundException, IOException
  {
    // Object deserialization is allowed only inside the broker; a client call fails with
    // EAssertFailure before any bytes are consumed.
    if(!SessionConfig.IN_BROKER)
      throw new EAssertFailure("Cannot use mgram object serialization from client");
      
    // Created lazily because the ObjectInputStream constructor reads a stream header from the
    // current position; the first readObject therefore expects that header where the primitive
    // reads stopped.
    if(objectInput == null) {
      objectInput = new ObjectInputStream( byteInput);
    }
    
    return objectInput.readObject();
  }

  @Override
  public int read() throws IOException
  {
    return dataInput.read();
  }

  @Override
  public int read(byte[] b) throws IOException
  {
    return dataInput.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    return dataInput.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException
  {
    return dataInput.skip(n);
  }

  @Override
  public int available() throws IOException
  {
    // Asked of the shared byte stream, so the count includes bytes that either reader may consume
    // next.
    return byteInput.available();
  }

  @Override
  public void close() throws IOException
  {
    // Closes every layer, including the object stream only if a readObject call created it.
    dataInput.close();
    if(objectInput != null) {
      objectInput.close();
    }
    byteInput.close();
  }

  @Override
  public void readFully(byte[] b) throws IOException
  {
    dataInput.readFully(b);
  }

  @Override
  public void readFully(byte[] b, int off, int len) throws IOException
  {
    dataInput.readFully(b, off, len);
  }

  @Override
  public int skipBytes(int n) throws IOException
  {
    return dataInput.skipBytes(n);
  }

  @Override
  public boolean readBoolean() throws IOException
  {
    return dataInput.readBoolean();
  }

  @Override
  public byte readByte() throws IOException
  {
    return dataInput.readByte();
  }

  @Override
  public int readUnsignedByte() throws IOException
  {
    return dataInput.readUnsignedByte();
  }

  @Override
  public short readShort() throws IOException
  {
    return dataInput.readShort();
  }

  @Override
  public int readUnsignedShort() throws IOException
  {
    return dataInput.readUnsignedShort();
  }

  @Override
  public char readChar() throws IOException
  {
    return dataInput.readChar();
  }

  @Override
  public int readInt() throws IOException
  {
    return dataInput.readInt();
  }

  @Override
  public long readLong() throws IOException
  {
    return dataInput.readLong();
  }

  @Override
  public float readFloat() throws IOException
  {
    return dataInput.readFloat();
  }

  @Override
  public double readDouble() throws IOException
  {
    return dataInput.readDouble();
  }

  @Override
  @Deprecated
  public String readLine() throws IOException
  {
    return dataInput.readLine();
  }

  @Override
  public String readUTF() throws IOException
  {
    return dataInput.readUTF();
  } 
}
