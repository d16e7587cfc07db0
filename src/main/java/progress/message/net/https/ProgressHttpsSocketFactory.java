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
	 * These fields are static, so configuration is shared by every factory instance in the class
	 * loader.
	 */
	private static boolean debug = false;
	private static ISSLImpl sslImpl = null;
	private static Applet applet = null;
	private static Hashtable paramTable = null;
	private static final String SERVER_SOCKET_FACTORY_CLASS = "progress.message.net.https.server.HttpsServerSocketFactory";

	public ProgressHttpsSocketFactory()
	{
	}

	public static final void initSSL(Object o) throws ESocketConfigException
	{
		// A null argument keeps the previous applet or table. Properties is a Hashtable, so it is
		// stored as paramTable. Other types keep the previous source but still reload the
		// provider.
		if(o != null)
			if(o instanceof Applet)
			{
				applet = (Applet)o;
				paramTable = null;
			} else
			if(o instanceof Hashtable)
			{
				paramTable = (Hashtable)o;
				applet = null;
			}
		// The provider is reloaded on every call, replacing any earlier instance.
		loadSSLImpl();
	}

	// Instantiates the configured SSL provider class and applies the debug setting
	private static void loadSSLImpl() throws ESocketConfigException
	{
		String s = null;
		try
		{
			s = getProperty("SSL_PROVIDER_CLASS");
			if(s == null)
			{
				s = "progress.message.net.ssl.jsafe.jsafeSSLImpl";
			}
			sslImpl = (ISSLImpl)Class.forName(s).newInstance();    
			String s1 = getProperty("SSL_DEBUG");
			// When SSL_DEBUG is absent, debug keeps its previous value.
			if(s1 != null)
				debug = s1.equalsIgnoreCase("true");
			if(debug)
				sslImpl.setDebug(true);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			throw new ESocketConfigException(prAccessor.getString("STR002") + s);
		}
		catch(Exception exception)
		{
			String s2 = prAccessor.getString("STR003");
			Object aobj[] = {
				"" + exception + exception.getMessage()
			};
			System.out.println(MessageFormat.format(s2, aobj));
			s2 = prAccessor.getString("STR004");
			Object aobj1[] = {
				s
			};
			throw new ESocketConfigException(MessageFormat.format(s2, aobj1));
		}
		if(debug)
		{
			String s3 = prAccessor.getString("STR005");
			Object aobj2[] = {
				s
			};
			System.out.println(MessageFormat.format(s3, aobj2));
		}
	}

	public static ISSLImpl getSSLFactory() throws ESocketConfigException
	{
		// Never initializes, so this returns null until initSSL has run.
		return getSSLFactory(false, null);
	}

	public static ISSLImpl getSSLFactory(boolean flag, Object obj)
			throws ESocketConfigException
	{
		// Initializes only on first use. A later call with a different obj does not reconfigure.
		if(flag && sslImpl == null)
			initSSL(obj);
        return sslImpl;
	}

	public static String getProperty(String s)
	{
		// A table or applet, when present, shadows system properties completely, with no fallback
		// to them.
		if(paramTable != null)
			return (String)paramTable.get(s);
		if(applet != null)
			return applet.getParameter(s);
		try
		{
			String s1 = System.getProperty(s);
			return s1;
		}
		catch(SecurityException _ex)
		{
			return null;
		}
	}

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int i, int j, InetAddress inetaddress)
			throws IOException
	{
		// Initializes from system properties when nothing was configured earlier.
		if(sslImpl == null)
			initSSL(null);
		IHttpsServerSocketFactory ihttpsserversocketfactory = null;
		try
		{
			// The server factory is loaded by name on every call. Any load or instantiation
			// failure surfaces as a bare IOException.
			ihttpsserversocketfactory = (IHttpsServerSocketFactory)
				Class.forName(SERVER_SOCKET_FACTORY_CLASS).newInstance();
		}
		catch(Exception _ex)
		{
			throw new IOException();
		}
		if(ihttpsserversocketfactory != null) {
			return ihttpsserversocketfactory.createProgressServerSocket(principal, i, j, inetaddress);
		} else {
			return null;
    }
    }

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int i, int j, InetAddress inetaddress,
			Properties properties) throws IOException
	{
		// Properties is a Hashtable, so on first use these properties become the shared parameter
		// table.
		if(sslImpl == null)
			initSSL(properties);
		IHttpsServerSocketFactory ihttpsserversocketfactory = null;
		try
		{
			ihttpsserversocketfactory = (IHttpsServerSocketFactory)
				Class.forName(SERVER_SOCKET_FACTORY_CLASS).newInstance();
		}
		catch(Exception _ex)
		{
			throw new IOException();
		}
		if(ihttpsserversocketfactory != null)
			return ihttpsserversocketfactory.createProgressServerSocket(principal, i, j, inetaddress, properties);
		else
			return null;
	}

	public final ProgressSocket createProgressSocket(Principal principal, String s, int i, Object obj)
			throws IOException
	{
		// obj is passed both to the provider initialization and to the socket.
		if(sslImpl == null)
			initSSL(obj);
		return new ProgressHttpsSocket(principal, s, i, obj);
	}

}
