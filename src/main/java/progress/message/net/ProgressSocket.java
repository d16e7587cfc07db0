package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

/**
 * A broker link's socket. m_impl is the socket of the transport (plain, SSL or a tunnel); its
 * subclasses add the handshake of their transport.
 */
public class ProgressSocket implements ISocket
{
    protected Socket m_impl;

    public ProgressSocket()
    {
    }

    /**
     * Wraps a connected plain socket.
     */
    public ProgressSocket(Socket socket)
    {
        m_impl = socket;
        try
        {
            m_impl.setTcpNoDelay(SessionConfig.TCP_NODELAY);
        }
        catch (SocketException se) {}
    }

    public InputStream getInputStream() throws IOException
    {
        return m_impl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return m_impl.getOutputStream();
    }

    public void close() throws IOException
    {
        m_impl.close();
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        m_impl.setSoTimeout(timeout);
    }

    public InetAddress getInetAddress()
    {
        return m_impl.getInetAddress();
    }

    /**
     * A plain socket has no handshake of its own.
     */
    public void startTransportHandshake() throws IOException
    {
    }

    /**
     * The certificate this side presents; a plain socket has none.
     */
    public X509Certificate getCertificate()
    {
        return null;
    }

    /**
     * The certificate the peer presented; a plain socket has none.
     */
    public X509Certificate getPeerCertificate()
    {
        return null;
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        return null;
    }
}
