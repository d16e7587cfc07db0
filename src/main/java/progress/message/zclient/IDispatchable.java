package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something with frames to write to a link.
 */
public interface IDispatchable
{
    /**
     * Writes the next pending frame, if there is one; returns whether it wrote one.
     */
    public boolean dispatch(OutputStream out) throws IOException;
}
