/*
 * Pairs an open socket with the URL and properties it was opened with, plus an available flag.
 * HTTPSURLConnection parks holders in its static idle list and hands one to a later connection
 * only when matches finds an equal URL and the same SSL settings.
 */
package progress.message.net.https.client;

import java.net.URL;
import java.util.Properties;

import progress.message.net.ISocket;

class SocketHolder
{
  private URL uri=null;
  private ISocket socket=null;
  private boolean available=false;
  private Properties properties = null;
  private final HTTPSURLConnection connection; 

  SocketHolder( HTTPSURLConnection connection, ISocket socket, URL uri, Properties properties ) 
  {
    this.connection = connection;
    this.uri = uri;
    this.socket = socket;
    this.properties = properties;
  }
  
  URL getUri()
  {
    return uri;
  }

  ISocket getSocket()
  {
    return socket;
  }

  void setSocket( ISocket sok)
  {
    socket = sok;
  }
  
  /**
   * Synchronized because markSSLSocketAvailable sets the flag outside the pool lock, while connect
   * reads it while scanning the pool.
   */
  synchronized void setAvailable( boolean avail)
  {
    available=avail;
  }

  synchronized boolean isAvailable()
  {
    return available;
  }
  
  boolean matches( HTTPSURLConnection c) 
  {
    return uri.equals(HTTPSURLConnection.getUrl(c)) && 
           sameSslProperties(properties, HTTPSURLConnection.getConnectionProperties(c) );
  }

  /**
   * The same Properties object matches at once. Otherwise, for each name, a value missing on both
   * sides counts as equal and one missing on a single side counts as different.
   */
  private boolean sameSslProperties(Properties myProperties, Properties compareProperties) {
    
    if( myProperties == compareProperties) { return true;}
    
    for (int i=0; i<HTTPSURLConnection.sslPropertyNames.length; i++)
    { 
      final String name = HTTPSURLConnection.sslPropertyNames[i];
      String myValue  = myProperties.getProperty(name);
      String compareValue  = compareProperties.getProperty(name);

      if (myValue != null || compareValue != null) {
        if (myValue == null || compareValue == null) {
          return false;
        } else {
          if (!myValue.equals(compareValue))
          {
            return false;
          }
        }
      }
    }
    
    return true;
  }
}
