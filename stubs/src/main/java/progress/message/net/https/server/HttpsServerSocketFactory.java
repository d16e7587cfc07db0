/*
 * Stand-in for the broker's HTTPS tunnel acceptor, which this project does not hold.
 * ProgressHttpsSocketFactory loads it by this name. It is the stand-in HTTP tunnel acceptor
 * (progress.message.net.http.server.HttpServerSocket) over the connections of an SSL acceptor from
 * ProgressSocketFactory.getFactory(1), made with the same properties (SSL_CERTIFICATE_CHAIN,
 * SSL_PRIVATE_KEY, ...), so one server half serves both tunnels.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.server.HttpServerSocket;
import progress.message.net.https.IHttpsServerSocketFactory;

public class HttpsServerSocketFactory implements IHttpsServerSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
        InetAddress bindAddress) throws IOException
    {
        return createProgressServerSocket(principal, port, backlog, bindAddress, null);
    }

    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
        InetAddress bindAddress, Properties properties) throws IOException
    {
        return new HttpServerSocket(ProgressSocketFactory.getFactory(ProgressSocketFactory.SSL)
            .createProgressServerSocket(principal, port, backlog, bindAddress, properties), true);
    }
}
