// Stand-in for the SSL server socket of the outside SSL toolkit, over a JDK SSLServerSocket made with
// the SSLParams' context.
package com.rsa.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class SSLServerSocket
{
    private final javax.net.ssl.SSLServerSocket socket;
    private final SSLParams params;

    public SSLServerSocket(int port, int backlog, InetAddress address, SSLParams params) throws IOException
    {
        this.params = params;
        socket = (javax.net.ssl.SSLServerSocket) params.getContext().getServerSocketFactory()
            .createServerSocket(port, backlog, address);
    }

    /**
     * The JDK socket this one listens on.
     */
    public ServerSocket getServerSocket()
    {
        return socket;
    }

    public SSLSocket accept() throws IOException
    {
        return new SSLSocket((javax.net.ssl.SSLSocket) socket.accept(), params, true);
    }
}
