package progress.message.net;

import java.io.IOException;

/**
 * The acceptor of a transport; m_impl is its listening socket.
 */
public abstract class ProgressServerSocket
{
    protected java.net.ServerSocket m_impl;

    public ProgressServerSocket()
    {
    }

    public abstract ProgressSocket accept() throws IOException;

    public int getLocalPort()
    {
        return m_impl.getLocalPort();
    }

    public void close() throws IOException
    {
        m_impl.close();
    }
}
