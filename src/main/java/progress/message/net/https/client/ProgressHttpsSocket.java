/*
 * Adapts either an HTTPS tunnel client socket or an existing socket to ProgressSocket by storing
 * it in the inherited m_impl field. The certificate getters ask m_impl only when it implements
 * IHttpsSocket, and return null otherwise or on any exception.
 */
package progress.message.net.https.client;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Principal;

import progress.message.net.ProgressSocket;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.https.client.tunnel.HttpsClientSocket;
import progress.message.security.cert.X509Certificate;

public final class ProgressHttpsSocket extends ProgressSocket
{
  //
  // Public ctors.
  //
  public ProgressHttpsSocket( Principal p, String host, int port, Object params)
    throws UnknownHostException, IOException
  {
    Object connProps = null;
    try
    {
      // Null params fall back to the JVM system properties; if reading those is denied, null is
      // passed on.
      connProps = ( params == null) ? System.getProperties() : params;
    }
    catch (SecurityException sx){}
    
    super.m_impl = new HttpsClientSocket( host, port, connProps);
  }

  // 
  // Wraps an existing socket.
  //
  public ProgressHttpsSocket( Socket socket)
  {
    super.m_impl = socket;
  }
  
  public X509Certificate getPeerCertificate()
  {
    X509Certificate cert = null;
    
    try
    {
      if( super.m_impl instanceof IHttpsSocket)
      {
        cert = ((IHttpsSocket)super.m_impl).getPeerCertificate();
      }
    }
    catch( Exception e){}
    
    return cert;
  }
  
  public X509Certificate[] getPeerCertificateChain()
  {
    X509Certificate[] chain = null;
    
    try
    {
      if( super.m_impl instanceof IHttpsSocket)
      {
        chain = ((IHttpsSocket)super.m_impl).getPeerCertificateChain();
      }
    }
    catch( Exception e){}
    
    return chain;
  }
  
}
