/*
 * Abstracts an SSL client socket: the underlying Socket, the peer address and certificate chain,
 * an explicit handshake call and a read timeout setter.
 */
package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

public interface ISSLSocket
{
    Socket getImpl();

    InetAddress getInetAddress();

    X509Certificate getPeerCertificate();

    X509Certificate[] getPeerCertificateChain();

    void startHandshake()
        throws IOException;

    void setSoTimeout(int timeout)
        throws IOException;
}
