/*
 * Holds one side's choices until the socket is made: the cipher suite list and, on the broker's
 * side, whether clients must authenticate. createContext builds and keeps the SSLContext from
 * JSSEConfigImpl. Both configure methods then apply SSLParameters drawn from that context, so
 * createContext has to run before either of them.
 */
package progress.message.net.ssl.jsse;

import com.bradetec.security.ssl.JSSEConfig;
import com.bradetec.security.ssl.JSSEConfigImpl;
import com.bradetec.security.ssl.SSLConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.ISSLControl;

/**
 * The settings of one side of a JSSE connection. Keys and trusted certificates come from the key and
 * trust stores that JSSEConfigImpl reads when the socket is made.
 */
final class jsseSSLControl implements ISSLControl
{
    private final boolean server;
    /**
     * Passed to JSSEConfigImpl.init when the context is built.
     */
    private boolean debug;
    private Vector cipherSuites = null;
    private boolean clientAuthentication = false;
    private SSLContext context = null;

    jsseSSLControl(boolean server, boolean debug)
    {
        this.server = server;
        this.debug = debug;
    }

    /**
     * The SSLContext of the socket, once it is made.
     */
    public Object getContext()
    {
        return context;
    }

    /**
     * The key and its certificates come from the key store.
     */
    public boolean configureKeyAndCertificate(String certChain, String certChainForm, String privateKey,
                                              String privateKeyForm, String password)
    {
        // Always accepts; the arguments are not used.
        return true;
    }

    public boolean configureCipherSuites(Vector cipherSuites)
    {
        // A null list is kept, and it leaves the context's default suites in place.
        this.cipherSuites = cipherSuites;
        return true;
    }

    /**
     * The trusted CAs come from the trust store; on the broker's side this asks clients for their
     * certificates.
     */
    public boolean configureTrustDecider(String caCertificates, String trusterClass)
    {
        // A server control called here requires client certificates, while a client control always
        // sets false. The arguments are ignored.
        clientAuthentication = server;
        return true;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    SSLContext createContext(Object params) throws IOException
    {
        JSSEConfig config = new JSSEConfigImpl();
        try
        {
            // Configuration errors (JMSException) and security errors from the context become an
            // ESocketConfigException that carries only the message.
            config.init(params, server, debug);
            context = SSLContext.getInstance(SSLConfig.SSL_PROTOCOL_NAME_DEFAULT);
            context.init(config.getKeyManagers(), config.getTrustManagers(), config.getSecureRandom());
        }
        catch (JMSException e)
        {
            throw new ESocketConfigException(e.getMessage());
        }
        catch (GeneralSecurityException e)
        {
            throw new ESocketConfigException(e.getMessage());
        }
        return context;
    }

    void configure(SSLSocket socket) throws IOException
    {
        try
        {
            socket.setSSLParameters(getParameters());
        }
        catch (IllegalArgumentException e)
        {
            // setSSLParameters rejects unsupported cipher suite names with
            // IllegalArgumentException; the socket is closed before the error is raised.
            socket.close();
            throw new ESocketConfigException(e.getMessage());
        }
    }

    void configure(SSLServerSocket socket) throws IOException
    {
        try
        {
            socket.setSSLParameters(getParameters());
        }
        catch (IllegalArgumentException e)
        {
            socket.close();
            throw new ESocketConfigException(e.getMessage());
        }
    }

    private SSLParameters getParameters()
    {
        // Starts from the context's defaults, overrides the suites only when a list was given, and
        // always sets need-client-auth. For example, a server control whose trust decider was
        // configured gets true, and one whose trust decider was not configured gets false.
        SSLParameters parameters = context.getDefaultSSLParameters();
        if (cipherSuites != null)
            parameters.setCipherSuites((String[]) cipherSuites.toArray(new String[cipherSuites.size()]));
        parameters.setNeedClientAuth(clientAuthentication);
        return parameters;
    }
}
