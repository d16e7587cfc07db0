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
    public ISSLServerSocket createSSLServerSocket(InetAddress inetaddress, int i, int j, 
                                                  ISSLControl issslcontrol, Object obj)
        throws IOException;
    public ISSLSocket createSSLSocket(String s, int i, ISSLControl issslcontrol, Object obj)
        throws UnknownHostException, IOException;

    public ISSLSocket createSSLSocket(String s, int i, ISSLControl issslcontrol, String s1, int j, 
                                      Object obj)
        throws UnknownHostException, IOException;

    public X509Certificate loadCertificate(File file);
    public X509Certificate loadCertificate(String s);
    public void setDebug(boolean flag);
}
