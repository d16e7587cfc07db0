/*
 * Collects ObjectOutput writes into a byte sink and mirrors the result into a DefaultPayload's
 * body. Each write method writes to the sink and then calls
 * synchronizeUnderlyingByteArrayReference, so the payload body always reflects every byte written
 * so far. Objects are serialized into a separate buffer first, and only the part not yet copied is
 * appended to the sink on each sync, which keeps primitive and object data in the order they were
 * written.
 */
package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

/**
 * An ObjectOutput that writes its data into the byte array of a DefaultPayload.
 */
public class DefaultPayloadOutputWrapper implements ObjectOutput
{
  private DataOutputStream  dataOut;
  private PayloadByteArrayOutputStream  sink;
  private ObjectOutputStream objectOut;
  private ByteArrayOutputStream  objectBuffer;
  /**
   * Count of objectBuffer bytes already appended to the sink, so each sync copies only the new
   * tail.
   */
  private int   flushedLength = 0;
  private DefaultPayload payload;
  
  public DefaultPayloadOutputWrapper(DefaultPayload payload)
  {
    this.payload = payload;
    sink = new PayloadByteArrayOutputStream();
    dataOut = new DataOutputStream(sink);
  }

  public void flush() throws IOException
  {
    synchronizeUnderlyingByteArrayReference();
  }
  
  /**
   * Example: if the object stream has grown from 40 to 70 bytes, bytes 40..69 are appended and
   * flushedLength becomes 70. The payload then receives the sink's array together with its current
   * size, since the array may be longer than the valid data.
   */
  public void synchronizeUnderlyingByteArrayReference() throws IOException
  {
    if(objectBuffer != null)
    {
      objectOut.flush();
      byte bytes[] = objectBuffer.toByteArray();
      // try and get the tail of the buffer here to avoid
      // re-writing the entire previous object stream 
      // (could be big) if possible
      int length = bytes.length - flushedLength;
      sink.write(bytes,flushedLength,length);
      flushedLength = bytes.length;
    }
    dataOut.flush();
    
    // Run after every write, so no separate flush call is needed before the body is read.
    payload.setBody(sink.getUnderlyingByteArray(), sink.size());
  }

  @Override
  public void writeShort(int v) throws IOException
  {
    dataOut.writeShort(v);
    synchronizeUnderlyingByteArrayReference();
  }
  
  public void writeShort(short v) throws IOException
  {
    dataOut.writeShort(v);
    synchronizeUnderlyingByteArrayReference();
  }
  
  public void writeInt(int v) throws IOException
  {
    dataOut.writeInt(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeLong(long v) throws IOException
  {
    dataOut.writeLong(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void write(int b) throws IOException
  {
    dataOut.write(b);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    dataOut.write(b);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    dataOut.write(b, off, len);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeBoolean(boolean v) throws IOException
  {
    dataOut.writeBoolean(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeByte(int v) throws IOException
  {
    dataOut.writeByte(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeChar(int v) throws IOException
  {
    dataOut.writeChar(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeFloat(float v) throws IOException
  {
    dataOut.writeFloat(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeDouble(double v) throws IOException
  {
    dataOut.writeDouble(v);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeBytes(String s) throws IOException
  {
    dataOut.writeBytes(s);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeChars(String s) throws IOException
  {
    dataOut.writeChars(s);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeUTF(String s) throws IOException
  {
    dataOut.writeUTF(s);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void writeObject(Object obj) throws IOException
  {
    // Object serialization is refused outside the broker, before any stream is created.
    if(!SessionConfig.IN_BROKER)
      throw new EAssertFailure("Cannot use mgram object serialization from client");
    if(objectBuffer == null)
    {
      objectBuffer = new ByteArrayOutputStream();
      // The ObjectOutputStream writes its header into objectBuffer here, and that header reaches
      // the sink on the first sync.
      objectOut = new ObjectOutputStream(objectBuffer);
    }

    objectOut.writeObject(obj);
    synchronizeUnderlyingByteArrayReference();
  }

  @Override
  public void close() throws IOException
  {
    // Copies any remaining object tail, then sets the body from sink.toByteArray() with its exact
    // length before the streams are closed.
    if(objectBuffer != null)
    {
      objectOut.flush();
      byte bytes[] = objectBuffer.toByteArray();
      // only the tail not yet synced into the sink
      sink.write(bytes,flushedLength,bytes.length - flushedLength);
      flushedLength = bytes.length;
    }
    byte bytes[] = sink.toByteArray();
    payload.setBody(bytes,bytes.length);
    // close data and object output streams to free up as much
    // memory as possible
    dataOut.close();
    if(objectOut != null)
    {
      objectOut.close();
    }
  }
}
