/*
 * Declares the contract for creating a server socket bound to a port and address with a backlog,
 * on behalf of a principal, with an optional overload that also accepts a Properties table.
 */
package progress.message.net.https;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressServerSocket;

/**
 * ProgressHttpsSocketFactory instantiates implementations by class name, so they need a public
 * no-argument constructor.
 */
public interface IHttpsServerSocketFactory
{
	/**
	 * The socket factory calls this form after initializing its SSL provider, creating a fresh
	 * implementing instance for each socket.
	 */
	public abstract ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog,
			InetAddress bindAddress) throws IOException;

	/**
	 * Receives the same Properties that the caller may already have adopted as its shared
	 * parameter table on first use.
	 */
	public abstract ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog,
			InetAddress bindAddress, Properties properties) throws IOException;
}
