/*
 * Implements the provider interface on JSSE. Each control carries the debug flag as it was at
 * creation. Each socket creation first has the control build a fresh SSLContext from the supplied
 * properties, then makes the socket from that context's factory and applies the control's
 * parameters before wrapping it. Certificate loading uses the JDK's X.509 CertificateFactory.
 */
package progress.message.net.ssl.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import progress.message.net.TCPProxy;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * The SSL provider over the JDK's SSL (JSSE). Each socket gets its own SSLContext, built from the
 * key and trust stores that com.bradetec.security.ssl.JSSEConfigImpl reads from the socket's
 * settings (JSSE_KEYSTORE_*, JSSE_TRUSTSTORE_*, and their javax.net.ssl.* names).
 */
public class jsseSSLImpl implements ISSLImpl
{
    /**
     * Shared by all instances and copied into each control when it is created, so setDebug reaches
     * only the controls made afterwards.
     */
    private static boolean debug = false;

    public ISSLControl createSSLClientControl()
    {
        return new jsseSSLControl(false, debug);
    }

    public ISSLControl createSSLServerControl()
    {
        return new jsseSSLControl(true, debug);
    }

    public ISSLSocket createSSLSocket(String host, int port, ISSLControl cc, Object sslPropertiesObj)
        throws UnknownHostException, IOException
    {
        // null and -1 mean no proxy.
        return createSSLSocket(host, port, cc, null, -1, sslPropertiesObj);
    }

    public ISSLSocket createSSLSocket(String host, int port, ISSLControl cc, String proxyHost, int proxyPort,
                                      Object sslPropertiesObj)
        throws UnknownHostException, IOException
    {
        // A control from another provider fails this cast with a ClassCastException.
        jsseSSLControl control = (jsseSSLControl) cc;
        SSLSocketFactory factory = control.createContext(sslPropertiesObj).getSocketFactory();
        SSLSocket socket;
        // A proxy is used only when a host and a port other than -1 are both given. The SSL layer
        // is then put over the socket that TCPProxy.connectProxy returns, with autoClose true, so
        // closing the SSL socket closes that socket too.
        if (proxyHost != null && proxyPort != -1)
            socket = (SSLSocket) factory.createSocket(TCPProxy.connectProxy(host, port, proxyHost, proxyPort),
                host, port, true);
        else
            socket = (SSLSocket) factory.createSocket(host, port);
        control.configure(socket);
        return new jsseSSLSocket(socket);
    }

    public ISSLServerSocket createSSLServerSocket(InetAddress host, int port, int backlog, ISSLControl sc,
                                                  Object properties)
        throws IOException
    {
        jsseSSLControl control = (jsseSSLControl) sc;
        // createServerSocket(port, backlog, host) binds to the given address; a null host binds to
        // all local addresses.
        SSLServerSocket socket = (SSLServerSocket) control.createContext(properties).getServerSocketFactory()
            .createServerSocket(port, backlog, host);
        control.configure(socket);
        return new jsseSSLServerSocket(socket);
    }

    public X509Certificate loadCertificate(File cert)
    {
        return loadCertificate(cert.getPath());
    }

    /**
     * The certificate of a file (DER or PEM), or null if it holds none.
     */
    public X509Certificate loadCertificate(String certFile)
    {
        try
        {
            FileInputStream in = new FileInputStream(certFile);
            try
            {
                // Only the first certificate in the file is read.
                return new jsseX509Certificate((java.security.cert.X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, gives null without logging.
            return null;
        }
    }

    public void setDebug(boolean d)
    {
        debug = d;
    }
}
