package progress.message.msg;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stream views of a payload body.
 */
public interface IDefaultPayloadHandle
{
    public ObjectInput getPayloadInputStreamHandle();

    public ObjectOutput getPayloadOutputStreamHandle();
}
