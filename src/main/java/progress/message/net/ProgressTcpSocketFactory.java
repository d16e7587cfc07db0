/*
 * Plain TCP transport, loaded by getFactory(0). The four-argument server method passes null
 * properties to the five-argument one, which ignores both principal and properties and binds a
 * java.net.ServerSocket.
 */
package progress.message.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.util.Properties;

/**
 * Plain TCP sockets.
 */
public final class ProgressTcpSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
        InetAddress bindAddress) throws IOException
    {
        return createProgressServerSocket(principal, port, backlog, bindAddress, null);
    }

    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
        InetAddress bindAddress, Properties properties) throws IOException
    {
        final ServerSocket server = new ServerSocket(port, backlog, bindAddress);
        return new ProgressServerSocket()
        {
            {
                // An instance initializer sets m_impl, because the base class has only a
                // no-argument constructor.
                m_impl = server;
            }

            public ProgressSocket accept() throws IOException
            {
                // Each accepted connection is wrapped in a ProgressSocket, which applies the
                // TCP_NODELAY setting.
                return new ProgressSocket(m_impl.accept());
            }
        };
    }

    public ProgressSocket createProgressSocket(Principal principal, String host, int port, Object params)
        throws IOException
    {
        return new ProgressSocket(new Socket(host, port));
    }
}
