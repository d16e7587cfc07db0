/*
 * HTTP tunnel transport, created by getFactory(2). The client socket is built directly. The
 * acceptor class is looked up by name and constructed by reflection from port, backlog and bind
 * address, so this factory neither compiles nor loads against it. Principal and properties go
 * unused on the server side.
 */
package progress.message.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.ProgressHttpSocket;

/**
 * HTTP tunnel sockets. The client side is an HttpClientSocket; the acceptor is the broker's, loaded
 * by name (a ProgressServerSocket with a public (port, backlog, bind address) constructor).
 */
public final class ProgressHttpSocketFactory extends ProgressSocketFactory
{
	private static final String SERVER_SOCKET_CLASS = "progress.message.net.http.server.HttpServerSocket";

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog, InetAddress bindAddress)
			throws IOException
	{
		return createProgressServerSocket(principal, port, backlog, bindAddress, null);
	}

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog, InetAddress bindAddress,
			Properties properties) throws IOException
	{
		try
		{
			return (ProgressServerSocket) Class.forName(SERVER_SOCKET_CLASS)
				.getConstructor(new Class[] {int.class, int.class, InetAddress.class})
				.newInstance(new Object[] {Integer.valueOf(port), Integer.valueOf(backlog), bindAddress});
		}
		catch(java.lang.reflect.InvocationTargetException e)
		{
			// An exception thrown inside the acceptor's constructor arrives wrapped. An
			// IOException cause is rethrown unchanged, and any other cause becomes an
			// ESocketConfigException.
			if(e.getCause() instanceof IOException)
				throw (IOException)e.getCause();
			throw new ESocketConfigException("HTTP acceptor failed: " + e.getCause());
		}
		catch(Exception e)
		{
			// This is reached for a missing class, a missing constructor or a failed cast, and
			// each is reported as an unavailable acceptor.
			throw new ESocketConfigException("HTTP acceptor " + SERVER_SOCKET_CLASS + " is not available: " + e);
		}
	}

	public final ProgressSocket createProgressSocket(Principal principal, String host, int port, Object params)
			throws IOException
	{
		return new ProgressHttpSocket(principal, host, port, params);
	}
}
