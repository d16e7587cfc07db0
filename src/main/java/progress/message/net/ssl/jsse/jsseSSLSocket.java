/*
 * Wraps a JSSE SSLSocket as an ISSLSocket, passing handshake, timeout and address calls straight
 * through. Peer certificates from the SSL session are converted into the messaging layer's own
 * X509Certificate type by wrapping each one in a jsseX509Certificate. getPeerCertificate builds
 * the whole chain and returns its first entry, the peer's own certificate.
 */
package progress.message.net.ssl.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * A socket of the JSSE provider.
 */
final class jsseSSLSocket implements ISSLSocket
{
    private final SSLSocket socket;

    jsseSSLSocket(SSLSocket socket)
    {
        this.socket = socket;
    }

    public Socket getImpl()
    {
        return socket;
    }

    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    public X509Certificate getPeerCertificate()
    {
        X509Certificate[] chain = getPeerCertificateChain();
        // A null chain means the peer was not verified, so the single certificate is null as well.
        return chain == null ? null : chain[0];
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        try
        {
            // getSession starts the handshake if it has not yet run. getPeerCertificates throws
            // SSLPeerUnverifiedException when the peer is not authenticated, which the catch below
            // turns into null.
            Certificate[] certs = socket.getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = new jsseX509Certificate((java.security.cert.X509Certificate) certs[i]);
            return chain;
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
    }

    public void startHandshake() throws IOException
    {
        socket.startHandshake();
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        socket.setSoTimeout(timeout);
    }
}
