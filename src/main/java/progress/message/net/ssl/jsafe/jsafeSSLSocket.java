/*
 * Adapts a jsafe SSLSocket to ISSLSocket, giving access to its plain Socket and converting the
 * peer's certificate chain into jsafeX509Certificate objects.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.ssl.SSLSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * A socket of the default SSL provider (jsafeSSLImpl).
 */
final class jsafeSSLSocket implements ISSLSocket
{
    private final SSLSocket ss;
    /**
     * True for sockets opened by the client; used only to label the debug line after the
     * handshake.
     */
    private final boolean client;

    jsafeSSLSocket(jsafeSSLImpl impl, SSLSocket ss, boolean client)
    {
        this.ss = ss;
        this.client = client;
    }

    public Socket getImpl()
    {
        return ss.getSocket();
    }

    public InetAddress getInetAddress()
    {
        return ss.getSocket().getInetAddress();
    }

    public X509Certificate getPeerCertificate()
    {
        X509Certificate[] chain = getPeerCertificateChain();
        // Element 0 of the converted chain; a null chain gives null.
        return chain == null ? null : chain[0];
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        com.rsa.certj.cert.X509Certificate[] certs = ss.getPeerCertificateChain();
        if (certs == null)
            return null;
        // Each certificate is wrapped in a jsafeX509Certificate, keeping the order in which the
        // provider returned them.
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = new jsafeX509Certificate(certs[i]);
        return chain;
    }

    public void startHandshake() throws IOException
    {
        ss.startHandshake();
        // Prints the negotiated cipher suite only when jsafeSSLImpl's debug flag is on.
        if (jsafeSSLImpl.isDebug())
            System.out.println((client ? "Client" : "Server") + " handshake done, cipher suite: "
                + ss.getCipherSuite().getCipherSuiteName());
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        ss.getSocket().setSoTimeout(timeout);
    }
}
