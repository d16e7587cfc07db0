// Stand-in for the SSL socket of the outside SSL toolkit, over a JDK SSLSocket made with the
// SSLParams' context.
package com.rsa.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.rsa.certj.cert.X509Certificate;

public class SSLSocket
{
    private final javax.net.ssl.SSLSocket socket;
    private final SSLParams params;

    public SSLSocket(String host, int port, SSLParams params) throws IOException
    {
        this(new Socket(host, port), params);
    }

    /**
     * Speaks SSL over a connected socket, such as a proxy's tunnel.
     */
    public SSLSocket(Socket socket, SSLParams params) throws IOException
    {
        this((javax.net.ssl.SSLSocket) params.getContext().getSocketFactory().createSocket(socket,
            socket.getInetAddress().getHostAddress(), socket.getPort(), true), params, false);
    }

    SSLSocket(javax.net.ssl.SSLSocket socket, SSLParams params, boolean server) throws IOException
    {
        this.socket = socket;
        this.params = params;
        try
        {
            socket.setSSLParameters(params.getParameters(server));
        }
        catch (IllegalArgumentException e)
        {
            socket.close();
            throw new SSLException(e.getMessage());
        }
    }

    /**
     * The JDK socket this one speaks over.
     */
    public javax.net.ssl.SSLSocket getSocket()
    {
        return socket;
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public void startHandshake() throws IOException
    {
        socket.startHandshake();
        params.debug("Handshake done: " + socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite());
    }

    public CipherSuite getCipherSuite()
    {
        return new CipherSuite(socket.getSession().getCipherSuite());
    }

    public CompressionMethod getCompression()
    {
        return CompressionMethod.NULL;
    }

    /**
     * The peer's certificates, its own first; null when it sent none.
     */
    public X509Certificate[] getPeerCertificateChain()
    {
        try
        {
            Certificate[] chain = socket.getSession().getPeerCertificates();
            X509Certificate[] certs = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++)
                certs[i] = new X509Certificate(chain[i].getEncoded(), 0, 0);
            return certs;
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
        catch (java.security.cert.CertificateException e)
        {
            return null;
        }
    }
}
