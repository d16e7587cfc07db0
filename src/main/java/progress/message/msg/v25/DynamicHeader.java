/*
 * Abstract base for a frame's length header. Mgram binds one to itself, calls readHeader before
 * sizing the payload buffer from getMessageLength, writes it through writeLength, and adds
 * headerLength to the serialized length.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;

/**
 * The header between a frame's fixed header and its payload; it carries the payload length.
 */
public abstract class DynamicHeader implements Cloneable
{
    /**
     * The owning frame. clone rebinds it, so a copied header points at its new frame rather than
     * the original.
     */
    Mgram mgram;

    public DynamicHeader(Mgram mg)
    {
        mgram = mg;
    }

    public Object clone(Mgram newMgram) throws CloneNotSupportedException
    {
        // Object.clone copies fields shallowly, so any array a subclass holds is shared with the
        // original.
        DynamicHeader h = (DynamicHeader) super.clone();
        h.mgram = newMgram;
        return h;
    }

    public Object shallowClone(Mgram newMgram) throws CloneNotSupportedException
    {
        // This delegates to clone, so shallow and full copies match unless a subclass overrides
        // one.
        return clone(newMgram);
    }

    abstract void dumpHeader();

    public abstract Object protectedClone(Mgram newMgram) throws CloneNotSupportedException;

    public abstract void protect();

    abstract void readHeader(InputStream in) throws IOException;

    public abstract int getMessageLength();

    public abstract byte[] toByteArray();

    abstract int headerLength();

    public abstract void setMessageLength(int messageLength);

    abstract int memoryLength();

    abstract void writeLength(OutputStream out) throws IOException;

    abstract void writeHeader(OutputStream out, IMessageProtection p) throws IOException;

    public abstract void writeToStream(OutputStream out, IMessageProtection p, byte[] preBodyBuf, byte[] bodyBuf)
        throws IOException;

    abstract void clearProtection();

    abstract boolean isProtected();

    abstract DynamicHeader createSecure(IMessageProtection prot);

    abstract DynamicHeader unwrap();
}
