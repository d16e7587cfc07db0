/*
 * Adapts a JSSE SSLServerSocket to the ISSLServerSocket interface. Each accepted connection is
 * wrapped in a jsseSSLSocket, and getImpl exposes the underlying server socket for plain socket
 * operations.
 */
package progress.message.net.ssl.jsse;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 * A server socket of the JSSE provider.
 */
final class jsseSSLServerSocket implements ISSLServerSocket
{
    private final SSLServerSocket socket;

    jsseSSLServerSocket(SSLServerSocket socket)
    {
        this.socket = socket;
    }

    public ISSLSocket accept() throws IOException
    {
        // accept blocks until a client connects. The cast holds because an SSLServerSocket hands
        // out SSLSocket instances.
        return new jsseSSLSocket((SSLSocket) socket.accept());
    }

    public ServerSocket getImpl()
    {
        return socket;
    }
}
