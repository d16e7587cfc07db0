/*
 * Abstract base for a frame's payload body: subclasses read it from a stream with a counter, write
 * it as bytes or to a stream, report its wire and memory sizes, and carry a guaranteed-delivery
 * tracking number and a property map. Each payload points back at its owning Mgram, and
 * clone(Mgram) points the copy at a new frame.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;

/**
 * The part of a frame after its length header. mgram is the frame that owns it.
 */
public abstract class Payload implements Cloneable
{
    Mgram mgram;

    public Payload(Mgram mg)
    {
        mgram = mg;
    }

    /**
     * The copy is shallow because super.clone copies field values, so a subclass's array or object
     * fields stay shared unless it clones them; only mgram is replaced.
     */
    public Object clone(Mgram parent) throws CloneNotSupportedException
    {
        Payload p = (Payload) super.clone();
        p.mgram = parent;
        return p;
    }

    protected abstract boolean isDirty();

    protected abstract void readFromStream(InputStream is, StreamUtilCounter counter) throws IOException, EMgramFormatError;

    protected abstract byte[] toByteArray();

    public abstract void writeToStream(OutputStream os) throws IOException;

    public abstract int length();

    protected abstract int memoryLength();

    protected abstract void dump();

    public abstract boolean isEncrypted();

    public abstract void setGuarenteed(long trackingNumber);

    public abstract long getGuarenteedTrackingNum();

    public abstract HashMap getPayloadProperties();

    public abstract void setPayloadProperties(HashMap values);
}
