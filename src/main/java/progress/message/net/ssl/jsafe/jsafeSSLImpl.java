/*
 * Builds the jsafe implementations of the SSL interfaces: it creates client and server controls,
 * applies protocol versions from the supplied properties to a control's SSLParams, opens client
 * sockets directly or through TCPProxy, and wraps the library sockets in jsafeSSLSocket or
 * jsafeSSLServerSocket. The debug flags are static, so they are shared by all instances and read
 * by other classes through isDebug and isCipherDebug. setDebug affects only controls created after
 * it is called.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CompressionMethod;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLServerSocket;
import com.rsa.ssl.SSLSocket;
import com.bradetec.security.ssl.SSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import progress.message.net.TCPProxy;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

public class jsafeSSLImpl implements ISSLImpl
{
    /**
     * Static, so setDebug on any instance switches debug for all of them.
     */
    private static boolean debug = false;
    private static boolean cipherDebug = false;
    
    
    static
    {
        // Read once when the class loads, with no property source; changing the property later has
        // no effect.
        Boolean property = SSLUtil.
            getBooleanProperty(
                null, 
                "SSL_DEBUG.CLIENT_CIPHER",
                Boolean.FALSE);
        
        if (property != null && property.booleanValue())
        {
            cipherDebug = true;
        }
    }
    
    public ISSLControl createSSLClientControl()
    {
        ISSLControl cc = new jsafeSSLClientControl();
        if (debug)
        {
        	cc.setDebug(true);
        }
        return cc;
    }

    public ISSLControl createSSLServerControl()
    {
        ISSLControl sc = new jsafeSSLServerControl();
        if (debug)
        {
            sc.setDebug(true);
        }
        return sc;
    }

    public ISSLSocket createSSLSocket( String host,
									   int    port,
									   ISSLControl cc,
									   Object sslPropertiesObj 
									 ) throws UnknownHostException,
                                              IOException
	{ 
        // A null proxy host and port -1 select a direct connection.
        return createSSLSocket(host, port, cc, null, -1, sslPropertiesObj);
	}
    
    public ISSLSocket createSSLSocket( String host,
									   int    port,
									   ISSLControl cc,
									   String proxyHost,
					                   int proxyPort,
									   Object sslPropertiesObj 
									 ) throws UnknownHostException,
                                              IOException
    {
        SSLSocket ss = null;
        
        ((jsafeSSLClientControl)cc).applyProtocolVersions(sslPropertiesObj);
        
        // The proxy is used only when both a host is given and the port is not -1.
        if(proxyHost != null && proxyPort != -1)
        {
            Socket proxy = TCPProxy.connectProxy(
                host, port, proxyHost, proxyPort);
            ss = new SSLSocket(proxy, (SSLParams)cc.getContext());
        }
        else
            ss = new SSLSocket(host, port, (SSLParams)cc.getContext());

        ss.getInputStream();
        ss.getOutputStream();
        
        // Printed only when the SSL_DEBUG.CLIENT_CIPHER property was true at class load; full
        // debug output below prints the suite again.
        if (cipherDebug && ss != null) 
        {
            System.out.println(
                "Cipher suite: " 
                + ss.getCipherSuite().getCipherSuiteName());
        }
        
        if (debug && ss != null) 
        {
            System.out.println("Connection info:");
            System.out.println("Cipher suite:  " 
                + ss.getCipherSuite().getCipherSuiteName());

            CompressionMethod compressionMethod = ss.getCompression();
            if(compressionMethod != null)
                System.out.println("Compression method:  " + compressionMethod.getCompressionMethodName());
            else
                System.out.println("Compression method:  NONE");

            System.out.println();
            System.out.println("Peer information:");
            // Only the first certificate of the peer chain is printed.
            X509Certificate[] certs = ss.getPeerCertificateChain();
            if(certs != null)
            {
                System.out.println("Subject name:");
                System.out.println(certs[0].getSubjectName().toString());
                System.out.println("Issuer name:");
                System.out.println(certs[0].getIssuerName().toString());
                System.out.println();
            }
            else
                System.out.println(" No peer information available.");
            System.out.println();
        }
        
		return new jsafeSSLSocket(this, ss, true);
    }

    public ISSLServerSocket createSSLServerSocket(InetAddress host, 
                                                  int port,
                                                  int backlog, 
                                                  ISSLControl sc,
                                                  Object properties) throws IOException
    {
        // sc must be a jsafeSSLServerControl; any other control raises ClassCastException.
        jsafeSSLServerControl serverControl = (jsafeSSLServerControl)sc;
        
        serverControl.applyProtocolVersions(properties);
        
        // The constructor takes port, backlog and then the bind address, unlike this method's
        // parameter order.
        SSLServerSocket serverSock = 
            new SSLServerSocket(port, backlog, host, (SSLParams)sc.getContext());

    	return new jsafeSSLServerSocket(this, serverSock);
    }

    public progress.message.security.cert.X509Certificate loadCertificate(File cert)
    {
        return jsafeX509Certificate.loadX509Certificate(cert);
    }

    public progress.message.security.cert.X509Certificate loadCertificate(String certFile)
    {
        return jsafeX509Certificate.loadX509Certificate(certFile);
    }
    
    public void setDebug(boolean d)
    {
    	debug = d;
    }
    
    static boolean isDebug()
    {
    	return debug;
    }
    
    static boolean isCipherDebug()
    {
    	return cipherDebug;
    }
}
