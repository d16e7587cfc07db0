/*
 * Wraps one data frame's body as both an ObjectInput and an ObjectOutput. It keeps at most one
 * read handle and one write handle on the frame's payload. Reads open their handle lazily at byte
 * 0 and go on from there. The first write opens the output handle and copies the current body into
 * it. Every write drops the read handle, and setBody and close drop both, while cloning carries
 * only the read position over to the copy's frame.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.msg.MgramFactory;
import progress.message.msg.v25.Mgram;
import progress.message.util.EAssertFailure;

/**
 * The body of one data frame, read and written as a stream through the payload's own stream
 * handles. Reads go on from a position; writes append to the body.
 */
public class Message implements ObjectInput, ObjectOutput, Cloneable
{
    /**
     * The frame that holds body and subject; every handle this class uses is opened on it.
     */
    private Mgram mgram;

    /** reads the body as it stood when reading began; inLength is the body length then */
    private ObjectInput in;
    /**
     * getPosition relies on this matching the handle now in use, which is why gotoByte always sets
     * the two together.
     */
    private int inLength;

    /** appends to the body */
    private ObjectOutput out;

    public Message()
    {
        this((byte[]) null);
    }

    /**
     * Builds a new data frame through the factory and puts the given body in it.
     */
    public Message(byte[] body)
    {
        mgram = MgramFactory.getMgramFactory().buildDataMgram();
        mgram.setBody(body);
    }

    /**
     * Wraps an existing frame and leaves its body as it is; Envelope uses this for received frames
     * and cloneOver for copies.
     */
    Message(Mgram mgram)
    {
        this.mgram = mgram;
    }

    Mgram getMgram()
    {
        return mgram;
    }

    /**
     * A copy over its own frame that reads on from the same position.
     */
    public Object clone()
    {
        // The frame is copied through its protectedClone, and cloneOver carries the read position
        // over to the copy.
        return cloneOver(mgram.protectedClone());
    }

    /**
     * A copy over the given frame that reads on from the same position.
     */
    Message cloneOver(Mgram mg)
    {
        Message copy = new Message(mg);
        try
        {
            // A message whose reads never started, or were reset, leaves the copy unpositioned, so
            // the copy reads from byte 0. Otherwise the copy opens its own handle and skips to the
            // same offset: 8 bytes read of 20 puts the copy at byte 8.
            if (in != null)
                copy.gotoByte(getPosition());
        }
        catch (IOException e)
        {
            throw new EAssertFailure(e.toString());
        }
        return copy;
    }

    /**
     * Offset of the next byte to read: a 20-byte body with 12 bytes still available gives 20 - 12
     * = 8. Valid only while in is open, which cloneOver checks first.
     */
    private int getPosition() throws IOException
    {
        return inLength - in.available();
    }

    /**
     * The body bytes; an empty array when nothing was written.
     */
    public byte[] getBody()
    {
        return mgram.getBody();
    }

    /**
     * Replaces the body; null empties it, so that it can be written again.
     */
    public void setBody(byte[] body)
    {
        in = null;
        // Without out, the next write copies the new body into a fresh handle instead of adding to
        // the old one. Without in, the next read starts at byte 0 of the new body.
        out = null;
        mgram.setBody(body);
    }

    /**
     * Same value as getRawBodyLength: the length of the body array the frame holds now.
     */
    public int cap()
    {
        return getRawBodyLength();
    }

    public int getRawBodyLength()
    {
        return mgram.getBody().length;
    }

    /**
     * Moves the read position to the given byte of the body.
     */
    public void gotoByte(int position) throws IOException
    {
        in = mgram.getPayloadInputStreamHandle();
        // The length is captured together with the handle, so getPosition stays right until the
        // next write resets in.
        inLength = cap();
        // skip may stop short at the end of the body. Fewer bytes skipped than asked means the
        // position lies past the end: position 12 on a 10-byte body skips 10 and fails.
        if (in.skip(position) != position)
            throw new IOException("Position " + position + " is past the end of the body");
    }

    public String getSubject()
    {
        return mgram.getSubject();
    }

    public void setSubject(String subject)
    {
        mgram.setSubject(subject);
    }

    /**
     * Every read method comes through here; it reopens at byte 0 after any write, setBody or
     * close.
     */
    private ObjectInput input() throws IOException
    {
        if (in == null)
            gotoByte(0);
        return in;
    }

    private ObjectOutput output() throws IOException
    {
        if (out == null)
        {
            // The body is taken before the output handle opens and is written through it first, so
            // the bytes written next follow the existing ones.
            byte[] body = mgram.getBody();
            out = mgram.getPayloadOutputStreamHandle();
            out.write(body);
        }
        // what is read afterwards starts again at the beginning of the grown body
        in = null;
        return out;
    }

    // --- ObjectInput

    public Object readObject() throws ClassNotFoundException, IOException
    {
        // All read methods share the one handle, so each read moves the position for all the
        // others.
        return input().readObject();
    }

    public int read() throws IOException
    {
        return input().read();
    }

    public int read(byte[] b) throws IOException
    {
        return input().read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return input().read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        return input().skip(n);
    }

    public int available() throws IOException
    {
        return input().available();
    }

    /**
     * Drops both handles rather than closing them. The frame keeps its body, the next read begins
     * at byte 0, and the next write copies the body into a new handle.
     */
    public void close() throws IOException
    {
        in = null;
        out = null;
    }

    public void readFully(byte[] b) throws IOException
    {
        input().readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException
    {
        input().readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException
    {
        return input().skipBytes(n);
    }

    public boolean readBoolean() throws IOException
    {
        return input().readBoolean();
    }

    public byte readByte() throws IOException
    {
        return input().readByte();
    }

    public int readUnsignedByte() throws IOException
    {
        return input().readUnsignedByte();
    }

    public short readShort() throws IOException
    {
        return input().readShort();
    }

    public int readUnsignedShort() throws IOException
    {
        return input().readUnsignedShort();
    }

    public char readChar() throws IOException
    {
        return input().readChar();
    }

    public int readInt() throws IOException
    {
        return input().readInt();
    }

    public long readLong() throws IOException
    {
        return input().readLong();
    }

    public float readFloat() throws IOException
    {
        return input().readFloat();
    }

    public double readDouble() throws IOException
    {
        return input().readDouble();
    }

    public String readLine() throws IOException
    {
        return input().readLine();
    }

    public String readUTF() throws IOException
    {
        return input().readUTF();
    }

    // --- ObjectOutput

    public void writeObject(Object obj) throws IOException
    {
        output().writeObject(obj);
    }

    /**
     * Every write method goes through output(), so each call also resets the read position.
     */
    public void write(int b) throws IOException
    {
        output().write(b);
    }

    public void write(byte[] b) throws IOException
    {
        output().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        output().write(b, off, len);
    }

    public void flush() throws IOException
    {
        // Before the first write there is nothing to flush, and no output handle is opened just
        // for this.
        if (out != null)
            out.flush();
    }

    public void writeBoolean(boolean v) throws IOException
    {
        output().writeBoolean(v);
    }

    public void writeByte(int v) throws IOException
    {
        output().writeByte(v);
    }

    public void writeShort(int v) throws IOException
    {
        output().writeShort(v);
    }

    public void writeChar(int v) throws IOException
    {
        output().writeChar(v);
    }

    public void writeInt(int v) throws IOException
    {
        output().writeInt(v);
    }

    public void writeLong(long v) throws IOException
    {
        output().writeLong(v);
    }

    public void writeFloat(float v) throws IOException
    {
        output().writeFloat(v);
    }

    public void writeDouble(double v) throws IOException
    {
        output().writeDouble(v);
    }

    public void writeBytes(String s) throws IOException
    {
        output().writeBytes(s);
    }

    public void writeChars(String s) throws IOException
    {
        output().writeChars(s);
    }

    public void writeUTF(String s) throws IOException
    {
        output().writeUTF(s);
    }
}
