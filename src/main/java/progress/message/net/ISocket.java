/*
 * Minimal socket contract of the transports, a pair of byte streams plus close, which
 * ProgressSocket implements.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams of a transport socket.
 */
public interface ISocket
{
    public InputStream getInputStream() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public void close() throws IOException;
}
