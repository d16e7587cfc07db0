/*
 * Wraps a DynamicHeader together with an IMessageProtection and forwards reading, sizing and
 * writing to the wrapped header. Only the two write methods add anything: when the caller passes a
 * null protection, they use the stored one instead. createSecure replaces the stored protection
 * and returns this rather than wrapping again. clearProtection drops the protection so that
 * isProtected reports false, and unwrap hands back the inner header.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;

/**
 * A length header under message protection. It keeps the protection the frame is written with
 * and otherwise reads and writes as the header it wraps.
 */
public final class SecureDynamicHeader extends DynamicHeader
{
    private IMessageProtection protection;
    private DynamicHeader wrapped;

    public SecureDynamicHeader(IMessageProtection protection, DynamicHeader wrapped)
    {
        super(wrapped.mgram);
        this.protection = protection;
        this.wrapped = wrapped;
    }

    void dumpHeader()
    {
        wrapped.dumpHeader();
    }

    public Object protectedClone(Mgram newMgram) throws CloneNotSupportedException
    {
        // The inner header is cloned for newMgram as well and set on the copy, so the copy writes
        // through its own inner header rather than the original's.
        SecureDynamicHeader h = (SecureDynamicHeader) clone(newMgram);
        h.wrapped = (DynamicHeader) wrapped.protectedClone(newMgram);
        return h;
    }

    public void protect()
    {
        wrapped.protect();
    }

    void readHeader(InputStream in) throws IOException
    {
        wrapped.readHeader(in);
    }

    public int getMessageLength()
    {
        return wrapped.getMessageLength();
    }

    public byte[] toByteArray()
    {
        return wrapped.toByteArray();
    }

    int headerLength()
    {
        return wrapped.headerLength();
    }

    public void setMessageLength(int messageLength)
    {
        wrapped.setMessageLength(messageLength);
    }

    int memoryLength()
    {
        return wrapped.memoryLength();
    }

    void writeLength(OutputStream out) throws IOException
    {
        wrapped.writeLength(out);
    }

    void writeHeader(OutputStream out, IMessageProtection p) throws IOException
    {
        // A null p means the caller brought no protection, so the stored one is used, which may
        // itself be null after clearProtection; a non-null p takes precedence.
        wrapped.writeHeader(out, p == null ? protection : p);
    }

    public void writeToStream(OutputStream out, IMessageProtection p, byte[] preBodyBuf, byte[] bodyBuf)
        throws IOException
    {
        wrapped.writeToStream(out, p == null ? protection : p, preBodyBuf, bodyBuf);
    }

    void clearProtection()
    {
        protection = null;
    }

    boolean isProtected()
    {
        return protection != null;
    }

    DynamicHeader createSecure(IMessageProtection prot)
    {
        // The protection is set in place and this is returned, so asking an already secure header
        // for a secure form does not nest a second wrapper.
        protection = prot;
        return this;
    }

    DynamicHeader unwrap()
    {
        return wrapped;
    }
}
