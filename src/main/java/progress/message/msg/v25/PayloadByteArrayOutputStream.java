package progress.message.msg.v25;

import java.io.ByteArrayOutputStream;

/**
 * The growable byte sink of a DefaultPayloadOutputWrapper; the payload body shares its array.
 */
class PayloadByteArrayOutputStream extends ByteArrayOutputStream
{
    byte[] getUnderlyingByteArray()
    {
        return buf;
    }
}
