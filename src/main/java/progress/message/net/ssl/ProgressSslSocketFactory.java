/*
 * Lazily loads one process-wide ISSLImpl provider by class name and uses it to back SslSocket and
 * SslServerSocket creation. The provider name and debug flag come from an Applet parameter, from a
 * Hashtable, or from system properties when no parameters are given. The first successful
 * getSSLImpl call fixes them, and parameters passed on later calls are ignored. Loading runs under
 * a static lock with a second null check. The socket-creating methods call getSSLImpl first, so a
 * bad provider fails as ESocketConfigException before any socket is built.
 */
package progress.message.net.ssl;

import java.applet.Applet;
import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;

public final class ProgressSslSocketFactory extends ProgressSocketFactory
{
	private static boolean DEBUG;
	/**
	 * Stays null until a provider has been created. A failed class lookup or instantiation leaves
	 * it null, so the next getSSLImpl call tries again.
	 */
	private static ISSLImpl sslImpl;
	/**
	 * May still be null after loadConfig, in which case initSSLImpl substitutes the default jsafe
	 * class name.
	 */
	private static String providerClassName;
	private static Object lock;

	/**
	 * An Applet supplies only SSL_PROVIDER_CLASS. A Hashtable, including Properties, supplies
	 * SSL_PROVIDER_CLASS and SSL_DEBUG. Null reads both from system properties. Any other params
	 * type keeps the defaults and skips the seed generator warm-up.
	 */
	private static final void loadConfig(Object params)
			throws ESocketConfigException
	{
		boolean warmUpSeedGenerator = false;
		if (params != null)
		{
			if (params instanceof Applet)
			{
				warmUpSeedGenerator = true;
				providerClassName = ((Applet) params)
						.getParameter("SSL_PROVIDER_CLASS");
			}
			else if (params instanceof Hashtable)
			{
				Hashtable hashtable = (Hashtable) params;
				providerClassName = (String) hashtable
						.get("SSL_PROVIDER_CLASS");
				// An absent key leaves DEBUG unchanged; any value other than true, in any letter
				// case, turns it off.
				String debugValue = (String) hashtable.get("SSL_DEBUG");
				if (debugValue != null)
					DEBUG = debugValue.equalsIgnoreCase("true");
			}
		}
		else
		{
			// Warm-up is requested only here and for an Applet, never for Hashtable configuration.
			warmUpSeedGenerator = true;
			// A SecurityManager may deny the property read; the name then stays unset and the
			// default provider is used.
			try
			{
				providerClassName = System.getProperty("SSL_PROVIDER_CLASS");
			}
			catch (SecurityException securityexception)
			{
			}
			try
			{
				String debugValue = System.getProperty("SSL_DEBUG");
				if (debugValue != null)
					DEBUG = debugValue.equalsIgnoreCase("true");
			}
			catch (SecurityException securityexception1)
			{
			}
		}
		initSSLImpl(warmUpSeedGenerator);
	}

	/**
	 * Instantiates the provider through its public no-argument constructor. The cast rejects a
	 * class that does not implement ISSLImpl.
	 */
	private static void initSSLImpl(boolean warmUpSeedGenerator)
			throws ESocketConfigException
	{
		try
		{
			if (providerClassName == null)
				providerClassName = "progress.message.net.ssl.jsafe.jsafeSSLImpl";
			Class providerClass = Class.forName(providerClassName);
			sslImpl = (ISSLImpl) providerClass.newInstance();
			// Runs only when the provider name ends in .jsseSSLImpl and warm-up was requested.
			// Drawing 8 bytes from a new SecureRandom forces its seeding now rather than during
			// the first handshake.
			if (warmUpSeedGenerator && providerClassName.endsWith(".jsseSSLImpl"))
			{
				// Warms up the seed generator ahead of the first handshake
				long startTime = System.currentTimeMillis();
				(new SecureRandom()).nextBytes(new byte[8]);
				if (DEBUG)
					System.out
							.println((new StringBuffer())
									.append("Elapse time to initialize the seed generator = ")
									.append(System.currentTimeMillis() - startTime)
									.toString());
			}
			if (DEBUG)
				sslImpl.setDebug(true);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			// A missing class is reported with the provider name appended to the localized text.
			throw new ESocketConfigException((new StringBuffer())
					.append(prAccessor.getString("STR002"))
					.append(providerClassName)
					.toString());
		}
		catch (Exception e)
		{
			// Any other failure, such as instantiation, access or a wrong type, prints the
			// exception text to standard output. It then throws ESocketConfigException with the
			// provider name formatted into the message.
			String pattern = prAccessor.getString("STR003");
			Object args[] = new Object[1];
			args[0] = (new StringBuffer()).append(e)
					.append(e.getMessage())
					.toString();
			System.out.println(MessageFormat.format(pattern, args));
			pattern = prAccessor.getString("STR004");
			args = new Object[1];
			args[0] = providerClassName;
			throw new ESocketConfigException(MessageFormat.format(pattern, args));
		}
		if (DEBUG)
		{
			String pattern = prAccessor.getString("STR005");
			Object args[] = new Object[1];
			args[0] = providerClassName;
			System.out.println(MessageFormat.format(pattern, args));
		}
	}

	public static ISSLImpl getSSLImpl()
			throws ESocketConfigException
	{
		return getSSLImpl(null);
	}

	/**
	 * The unsynchronized test skips locking once a provider is loaded. The second test inside the
	 * lock keeps two racing threads from both loading one. params is used only for the first
	 * successful load.
	 */
	public static ISSLImpl getSSLImpl(Object params)
			throws ESocketConfigException
	{
		if (sslImpl == null)
			synchronized (lock)
			{
				if (sslImpl == null)
					loadConfig(params);
			}
		return sslImpl;
	}

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog, InetAddress bindAddress)
			throws IOException
	{
		// A null Properties means the first load reads its settings from system properties.
		return createProgressServerSocket(principal, port, backlog, bindAddress, null);
	}

	public ProgressServerSocket createProgressServerSocket(
			Principal principal, int port, int backlog, InetAddress bindAddress, Properties properties)
			throws IOException
	{
		// Properties is a Hashtable, so on the first load SSL_PROVIDER_CLASS and SSL_DEBUG are
		// read from it.
		getSSLImpl(properties);
		return new SslServerSocket(principal, port, backlog, bindAddress, properties);
	}

	public ProgressSocket createProgressSocket(Principal principal,
			String host, int port, Object params)
			throws IOException
	{
		// Loads the provider before the socket constructor runs, so a configuration failure
		// surfaces as ESocketConfigException.
		getSSLImpl(params);
		if (params != null)
			return new SslSocket(principal, host, port, params);
		else
			return new SslSocket(principal, host, port, null);
	}

	static
	{
		DEBUG = false;
		sslImpl = null;
		providerClassName = null;
		lock = new Object();
	}
}
