/*
 * Supplies a URL stream handler, loaded by class name, for any protocol starting with https in any
 * case; other protocols, or a failure to load or create the handler, return null.
 */
package progress.message.net.https.client;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class HTTPSURLStreamHandlerFactory implements URLStreamHandlerFactory
{
  private static String className = "progress.message.net.https.Handler";
  
  public HTTPSURLStreamHandlerFactory()
  {
  }

  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    try
    {
      if( protocol.toLowerCase().startsWith("https") )
      {
        return (URLStreamHandler)(Class.forName(className).newInstance());
      }
    }
    catch ( Exception e)
    {
        ; // do nothing
    }
    
    return null; // nothing to return.
  }
  
}
