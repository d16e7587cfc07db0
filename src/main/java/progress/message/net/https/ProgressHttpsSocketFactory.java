/*
 * Loads an SSL provider class named in configuration and creates HTTPS client and server sockets.
 * Configuration comes from an Applet, a Hashtable, or system properties, held with the provider in
 * static fields shared by every instance. Each socket factory method loads the provider first
 * whenever it is still null. Server sockets come from a factory class loaded by name on each call;
 * client sockets are built directly.
 */
package progress.message.net.https;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.client.ProgressHttpsSocket;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.prAccessor;

public final class ProgressHttpsSocketFactory extends ProgressSocketFactory
{

	/**
	 * Once true, this stays true, because loadSSLImpl only assigns it when SSL_DEBUG is present.
	 */
	private static boolean debug = false;
	private static ISSLImpl sslImpl = null;
	private static Applet applet = null;
	private static Hashtable paramTable = null;
	private static final String SERVER_SOCKET_FACTORY_CLASS = "progress.message.net.https.server.HttpsServerSocketFactory";

	public ProgressHttpsSocketFactory()
	{
	}

	/**
	 * Properties extends Hashtable, so a Properties object takes the table branch. A null or any
	 * other type keeps the earlier source. The provider is reloaded on every call, replacing
	 * sslImpl.
	 */
	public static final void initSSL(Object params) throws ESocketConfigException
	{
		if(params != null)
			if(params instanceof Applet)
			{
				applet = (Applet)params;
				paramTable = null;
			} else
			if(params instanceof Hashtable)
			{
				paramTable = (Hashtable)params;
				applet = null;
			}
		loadSSLImpl();
	}

	// Instantiates the configured SSL provider class and applies the debug setting
	private static void loadSSLImpl() throws ESocketConfigException
	{
		String providerClassName = null;
		try
		{
			providerClassName = getProperty("SSL_PROVIDER_CLASS");
			if(providerClassName == null)
			{
				providerClassName = "progress.message.net.ssl.jsafe.jsafeSSLImpl";
			}
			// The class needs a public no-argument constructor and must implement ISSLImpl. Any
			// other failure goes to the generic catch below.
			sslImpl = (ISSLImpl)Class.forName(providerClassName).newInstance();    
			String debugValue = getProperty("SSL_DEBUG");
			if(debugValue != null)
				debug = debugValue.equalsIgnoreCase("true");
			if(debug)
				sslImpl.setDebug(true);
		}
		catch(ClassNotFoundException e)
		{
			throw new ESocketConfigException(prAccessor.getString("STR002") + providerClassName);
		}
		catch(Exception e)
		{
			// The cause is printed to standard output and then replaced by a configuration
			// exception that names only the provider class.
			String pattern = prAccessor.getString("STR003");
			Object exceptionArgs[] = {
				"" + e + e.getMessage()
			};
			System.out.println(MessageFormat.format(pattern, exceptionArgs));
			pattern = prAccessor.getString("STR004");
			Object providerArgs[] = {
				providerClassName
			};
			throw new ESocketConfigException(MessageFormat.format(pattern, providerArgs));
		}
		if(debug)
		{
			String pattern = prAccessor.getString("STR005");
			Object args[] = {
				providerClassName
			};
			System.out.println(MessageFormat.format(pattern, args));
		}
	}

	public static ISSLImpl getSSLFactory() throws ESocketConfigException
	{
		// Never initializes, so this returns null until some other call has loaded the provider.
		return getSSLFactory(false, null);
	}

	public static ISSLImpl getSSLFactory(boolean init, Object params)
			throws ESocketConfigException
	{
		// Initializes only on first use. A later call with other params does not reconfigure.
		if(init && sslImpl == null)
			initSSL(params);
        return sslImpl;
	}

	/**
	 * A set table or applet is the only source: with paramTable set, a missing key returns null
	 * with no fallback to system properties. System properties are read only when neither is set.
	 */
	public static String getProperty(String key)
	{
		if(paramTable != null)
			return (String)paramTable.get(key);
		if(applet != null)
			return applet.getParameter(key);
		try
		{
			return System.getProperty(key);
		}
		catch(SecurityException _ex)
		{
			return null;
		}
	}

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog, InetAddress bindAddress)
			throws IOException
	{
		// A null argument keeps any parameter source set by an earlier initSSL call.
		if(sslImpl == null)
			initSSL(null);
		IHttpsServerSocketFactory serverSocketFactory = null;
		try
		{
			// A new factory is created on every call. Any reflective failure becomes an
			// IOException without a message or cause.
			serverSocketFactory = (IHttpsServerSocketFactory)
				Class.forName(SERVER_SOCKET_FACTORY_CLASS).newInstance();
		}
		catch(Exception _ex)
		{
			throw new IOException();
		}
		if(serverSocketFactory != null) {
			return serverSocketFactory.createProgressServerSocket(principal, port, backlog, bindAddress);
		} else {
			return null;
    }
    }

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog, InetAddress bindAddress,
			Properties properties) throws IOException
	{
		// The properties become the configuration source only while the provider is still
		// unloaded; later calls just pass them to the server factory.
		if(sslImpl == null)
			initSSL(properties);
		IHttpsServerSocketFactory serverSocketFactory = null;
		try
		{
			serverSocketFactory = (IHttpsServerSocketFactory)
				Class.forName(SERVER_SOCKET_FACTORY_CLASS).newInstance();
		}
		catch(Exception _ex)
		{
			throw new IOException();
		}
		if(serverSocketFactory != null)
			return serverSocketFactory.createProgressServerSocket(principal, port, backlog, bindAddress, properties);
		else
			return null;
	}

	public final ProgressSocket createProgressSocket(Principal principal, String host, int port, Object params)
			throws IOException
	{
		// params is passed both to the provider initialization and to the socket.
		if(sslImpl == null)
			initSSL(params);
		// The same params object also goes to the socket, whether or not it was used for
		// initialization.
		return new ProgressHttpsSocket(principal, host, port, params);
	}

}
