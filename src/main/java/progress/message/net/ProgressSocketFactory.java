package progress.message.net;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Properties;

/**
 * Creates the sockets of one transport. getFactory(type) gives the factory of a transport:
 * 0 TCP, 1 SSL, 2 HTTP tunnel, 3 HTTPS tunnel.
 */
public abstract class ProgressSocketFactory
{
    public static final int TCP = 0;
    public static final int SSL = 1;
    public static final int HTTP = 2;
    public static final int HTTPS = 3;

    /** the URL scheme of each transport, by its index */
    public static final String[] SCHEMES = {"tcp", "ssl", "http", "https"};

    private static final String[] FACTORY_CLASSES = {
        "progress.message.net.ProgressTcpSocketFactory",
        "progress.message.net.ssl.ProgressSslSocketFactory",
        "progress.message.net.http.ProgressHttpSocketFactory",
        "progress.message.net.https.ProgressHttpsSocketFactory",
    };

    private static final ProgressSocketFactory[] factories = new ProgressSocketFactory[FACTORY_CLASSES.length];

    /**
     * The factory of a transport, made once; transports are loaded by name, so a client needs
     * only the classes of the transports it uses.
     */
    public static synchronized ProgressSocketFactory getFactory(int type) throws ESocketConfigException
    {
        if (type < 0 || type >= FACTORY_CLASSES.length)
            throw new ESocketConfigException("Unknown transport: " + type);
        if (factories[type] == null)
        {
            try
            {
                factories[type] = (ProgressSocketFactory) Class.forName(FACTORY_CLASSES[type]).newInstance();
            }
            catch (Exception e)
            {
                throw new ESocketConfigException("Transport " + FACTORY_CLASSES[type] + " is not available: " + e);
            }
        }
        return factories[type];
    }

    public abstract ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
        InetAddress bindAddress) throws IOException;

    public abstract ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
        InetAddress bindAddress, Properties properties) throws IOException;

    public abstract ProgressSocket createProgressSocket(Principal principal, String host, int port, Object params)
        throws IOException;
}
