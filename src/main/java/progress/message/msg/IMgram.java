package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One frame on a broker link: a fixed header, a length header and a payload.
 */
public interface IMgram
{
    public IAckHandle getAckHandle();

    public IMgramBrokerHandle getBrokerHandle();

    /** bytes of the whole frame as written by writeMgramToStream */
    public int serializedLength();

    public int networkLength();

    public int memoryLength();

    public String getSubject();

    /** brings the payload's cached header up to date before the frame is written */
    public void sync() throws IOException;

    public void writeMgramToStream(OutputStream out) throws IOException;
}
