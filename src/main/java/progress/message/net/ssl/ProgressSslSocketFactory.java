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
	private static ISSLImpl sslImpl;
	private static String providerClassName;
	private static Object lock;

	private static final void loadConfig(Object obj)
			throws ESocketConfigException
	{
		boolean flag = false;
		if (obj != null)
		{
			if (obj instanceof Applet)
			{
				flag = true;
				providerClassName = ((Applet) obj)
						.getParameter("SSL_PROVIDER_CLASS");
			}
			else if (obj instanceof Hashtable)
			{
				Hashtable hashtable = (Hashtable) obj;
				providerClassName = (String) hashtable
						.get("SSL_PROVIDER_CLASS");
				String s = (String) hashtable.get("SSL_DEBUG");
				if (s != null)
					DEBUG = s.equalsIgnoreCase("true");
			}
		}
		else
		{
			flag = true;
			try
			{
				providerClassName = System.getProperty("SSL_PROVIDER_CLASS");
			}
			catch (SecurityException securityexception)
			{
			}
			try
			{
				String s1 = System.getProperty("SSL_DEBUG");
				if (s1 != null)
					DEBUG = s1.equalsIgnoreCase("true");
			}
			catch (SecurityException securityexception1)
			{
			}
		}
		initSSLImpl(flag);
	}

	private static void initSSLImpl(boolean flag)
			throws ESocketConfigException
	{
		try
		{
			if (providerClassName == null)
				providerClassName = "progress.message.net.ssl.jsafe.jsafeSSLImpl";
			Class class1 = Class.forName(providerClassName);
			sslImpl = (ISSLImpl) class1.newInstance();
			if (flag && providerClassName.endsWith(".jsseSSLImpl"))
			{
				// Warms up the seed generator ahead of the first handshake
				long l = System.currentTimeMillis();
				(new SecureRandom()).nextBytes(new byte[8]);
				if (DEBUG)
					System.out
							.println((new StringBuffer())
									.append("Elapse time to initialize the seed generator = ")
									.append(System.currentTimeMillis() - l)
									.toString());
			}
			if (DEBUG)
				sslImpl.setDebug(true);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			throw new ESocketConfigException((new StringBuffer())
					.append(prAccessor.getString("STR002"))
					.append(providerClassName)
					.toString());
		}
		catch (Exception exception)
		{
			String s = prAccessor.getString("STR003");
			Object aobj[] = new Object[1];
			aobj[0] = (new StringBuffer()).append(exception)
					.append(exception.getMessage())
					.toString();
			System.out.println(MessageFormat.format(s, aobj));
			s = prAccessor.getString("STR004");
			aobj = new Object[1];
			aobj[0] = providerClassName;
			throw new ESocketConfigException(MessageFormat.format(s, aobj));
		}
		if (DEBUG)
		{
			String s1 = prAccessor.getString("STR005");
			Object aobj1[] = new Object[1];
			aobj1[0] = providerClassName;
			System.out.println(MessageFormat.format(s1, aobj1));
		}
	}

	public static ISSLImpl getSSLImpl()
			throws ESocketConfigException
	{
		return getSSLImpl(null);
	}

	public static ISSLImpl getSSLImpl(Object obj)
			throws ESocketConfigException
	{
		if (sslImpl == null)
			synchronized (lock)
			{
				if (sslImpl == null)
					loadConfig(obj);
			}
		return sslImpl;
	}

	public final ProgressServerSocket createProgressServerSocket(
			Principal principal, int i, int j, InetAddress inetaddress)
			throws IOException
	{
		return createProgressServerSocket(principal, i, j, inetaddress, null);
	}

	public ProgressServerSocket createProgressServerSocket(
			Principal principal, int i, int j, InetAddress inetaddress, Properties properties)
			throws IOException
	{
		getSSLImpl(properties);
		return new SslServerSocket(principal, i, j, inetaddress, properties);
	}

	public ProgressSocket createProgressSocket(Principal principal,
			String s, int i, Object obj)
			throws IOException
	{
		getSSLImpl(obj);
		if (obj != null)
			return new SslSocket(principal, s, i, obj);
		else
			return new SslSocket(principal, s, i, null);
	}

	static
	{
		DEBUG = false;
		sslImpl = null;
		providerClassName = null;
		lock = new Object();
	}
}
