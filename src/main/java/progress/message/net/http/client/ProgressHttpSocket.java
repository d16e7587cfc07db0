/*
 * Makes a socket whose connection goes through an HTTP tunnel, giving the tunnel socket the
 * caller's parameters or, when there are none, the System properties.
 */
package progress.message.net.http.client;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.Principal;

import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;

public final class ProgressHttpSocket extends ProgressSocket
{
  //
  // Public ctors.
  //
  public ProgressHttpSocket( Principal p, String host, int port, Object params)
    throws UnknownHostException, IOException
  {
    Object connProps = null;
    // If reading the System properties throws a SecurityException, connProps stays null and is
    // passed on as null.
    try
    {
      connProps = ( params == null) ? System.getProperties() : params;
    }
    catch (SecurityException sx){}

    super.m_impl = new HttpClientSocket( host, port, connProps);
  }
}
