/*
 * Declares what a pluggable SSL provider must supply. It creates client and server controls, opens
 * SSL server sockets and client sockets (directly or through a proxy host and port), loads X.509
 * certificates from a File or a path string, and switches debug output on or off.
 * ProgressSslSocketFactory instantiates one implementation by class name and caches it.
 */
package progress.message.net.ssl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.security.cert.X509Certificate;

public interface ISSLImpl
{
    public ISSLControl createSSLClientControl();
    public ISSLControl createSSLServerControl();
    public ISSLServerSocket createSSLServerSocket(InetAddress host, int port, int backlog, 
                                                  ISSLControl control, Object properties)
        throws IOException;
    public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, Object properties)
        throws UnknownHostException, IOException;

    public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, String proxyHost, int proxyPort, 
                                      Object properties)
        throws UnknownHostException, IOException;

    public X509Certificate loadCertificate(File file);
    public X509Certificate loadCertificate(String certFile);
    public void setDebug(boolean flag);
}
