/*
 * Wraps a jsafe SSL server socket so that accept yields the provider's socket type and getImpl
 * exposes the underlying plain ServerSocket.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.ssl.SSLServerSocket;

import java.io.IOException;
import java.net.ServerSocket;

import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 * A server socket of the default SSL provider (jsafeSSLImpl).
 */
final class jsafeSSLServerSocket implements ISSLServerSocket
{
    private final jsafeSSLImpl impl;
    private final SSLServerSocket ss;

    jsafeSSLServerSocket(jsafeSSLImpl impl, SSLServerSocket ss)
    {
        this.impl = impl;
        this.ss = ss;
    }

    public ISSLSocket accept() throws IOException
    {
        // Accepted sockets are marked as server side (false), which changes only the label of the
        // handshake debug line.
        return new jsafeSSLSocket(impl, ss.accept(), false);
    }

    public ServerSocket getImpl()
    {
        return ss.getServerSocket();
    }
}
