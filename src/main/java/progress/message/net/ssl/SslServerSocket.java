/*
 * Builds the broker-side listening socket over whichever SSL provider
 * ProgressSslSocketFactory.getSSLImpl returns, reading every setting from the properties given to
 * the constructor. The constructor stores those properties and then calls configure. configure
 * fills a provider control with the key, the cipher suites and, for client authentication, the
 * trust settings, and only then asks the provider for the server socket and hands its plain
 * ServerSocket to the base class. accept wraps each provider socket in an SslSocket that shares
 * the same properties.
 */
package progress.message.net.ssl;

import com.bradetec.security.ssl.SSLConfig;
import com.bradetec.security.ssl.SSLUtil;

import java.net.InetAddress;
import java.net.SocketException;
import java.security.Principal;
import java.util.Hashtable;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * The SSLServerSocket is used by the Server to accept secure connections.
 */
final class SslServerSocket extends ProgressServerSocket {
    /** 
     * Turns debugging on or off.
     */
    private static final boolean DEBUG = false;
    /**
     * Read by configure and by every accept, and passed on to each accepted SslSocket.
     */
    private Hashtable parameters = null;
    private ISSLServerSocket serverSocket = null;
    private static SaltedDESString DECRYPTOR = new SaltedDESString(null);

    /** 
     * Create a secure socket server for incoming connections on the specified port.
     * Client authentication is configured when SSL_CLIENT_AUTHENTICATION is true.
     */
    SslServerSocket(Principal p, 
                    int port, 
                    int backlog, 
                    InetAddress bindAddr,
                    java.util.Properties par) throws java.io.IOException 
    {
        // Must be set before configure runs, since every property lookup there reads it.
        parameters = par;
        configure(p, port, backlog, bindAddr);
    }

    public ProgressSocket accept() throws java.io.IOException {
        try {
          ISSLSocket sslSoc = serverSocket.accept();

          Boolean nodelay = null;
          if (parameters != null)
          {
              // TCP_NODELAY may be held as a String or a Boolean: "true" in any case gives true
              // and any other string gives false. With no entry the socket gets true.
              Object value = parameters.get("TCP_NODELAY");
              nodelay = value instanceof String ? Boolean.valueOf((String) value) : (Boolean) value;
          }
          try
          {
              if (nodelay != null)
              {
                  sslSoc.getImpl().setTcpNoDelay(nodelay.booleanValue());
              }
              else
              {
                  sslSoc.getImpl().setTcpNoDelay(true);
              }
          }
          catch (SocketException se) {}
          return  sslSoc == null ? null : new SslSocket(sslSoc, parameters);
        }
        catch (java.io.IOException ioe) {
          // The provider's failure is replaced by an IOException whose message is the STR010 text
          // followed by the original message; the original exception is not kept as its cause.
          ioe = new java.io.IOException(
          prAccessor.getString("STR010") + ioe.getMessage());
          ioe.fillInStackTrace();
          throw ioe;
        }
      }

    /** 
     * Configures the key and certificate, the cipher suites and, if requested,
     * the trust decider for client authentication, then creates the server socket.
     */

    private void configure(Principal p, int port, int backlog, InetAddress bindAddr)
            throws java.io.IOException {
        ISSLControl ctrl = ProgressSslSocketFactory.getSSLImpl().createSSLServerControl();
        
		// A plain SSL_PRIVATE_KEY_PASSWORD wins. ESSL_PRIVATE_KEY_PASSWORD is decrypted only when
		// the plain one is absent, and with neither the provider gets null.
		String keyPass = SSLUtil.getProperty(parameters,"SSL_PRIVATE_KEY_PASSWORD",null);
		
		if (keyPass == null)
		{
			// check for a possible encrypted password

			String ssl_enc_key_password =
				SSLUtil.getProperty(parameters,"ESSL_PRIVATE_KEY_PASSWORD",null);

			if (ssl_enc_key_password != null)
			{
				// decrypt password before usage
				keyPass =
					DECRYPTOR.decrypt(ssl_enc_key_password);
			}
		}
		
		// The chain form defaults to LIST and the key form to PKCS8; a false result from the
		// provider aborts construction with STR007.
		if (!ctrl.configureKeyAndCertificate(
			SSLUtil.getProperty(parameters, "SSL_CERTIFICATE_CHAIN", null),
			SSLUtil.getProperty(parameters, "SSL_CERTIFICATE_CHAIN_FORM", "LIST"),
			SSLUtil.getProperty(parameters, "SSL_PRIVATE_KEY", null),
			SSLUtil.getProperty(parameters, "SSL_PRIVATE_KEY_FORM", "PKCS8"),
			keyPass)) 
		{
			throw new ESocketConfigException(prAccessor.getString("STR007"));
        }

		java.util.Vector cipherSuites = null;
		String suite_prop = SSLUtil.getProperty(parameters, "SSL_CIPHER_SUITES", null);
		// A missing or blank SSL_CIPHER_SUITES leaves the vector null, which the control takes as
		// every suite. Otherwise "A, B ,,C" gives the tokens "A", " B " and "C", since adjacent
		// commas count as one, and trimming turns them into [A, B, C].
		if ((suite_prop != null) && (suite_prop.trim().length() != 0)) 
		{
			cipherSuites = new java.util.Vector();

			java.util.StringTokenizer st =
				new java.util.StringTokenizer(suite_prop, ",");
			int num_of_cipher_suites = st.countTokens();

			// approves default cipher suites
			if (num_of_cipher_suites == 0) 
			{
				num_of_cipher_suites = 1;
			}


			for (int i=0; i<num_of_cipher_suites; i++) 
			{
				String tmp = st.nextToken();
				tmp = tmp.trim();

				// Tokens made only of spaces are dropped.
				if (tmp.length() != 0) 
				{
					cipherSuites.addElement(tmp);
				}
			}
		}

		if (!ctrl.configureCipherSuites(cipherSuites))
		{
			throw new ESocketConfigException(
				prAccessor.getString("STR008") + suite_prop);
		}
        
        // Any case of "true" turns client authentication on; any other value leaves it off and
        // skips the trust setup.
        boolean sslClientAuth =
        SSLUtil.getProperty(parameters,"SSL_CLIENT_AUTHENTICATION","false").equalsIgnoreCase("true");
        
        if (sslClientAuth) 
        {
            // Falls back to SSLConfig.SSL_CA_CERTIFICATES_DIR_DEFAULT; a null result configures no
            // trust decider.
            String ssl_trustdir_prop = 
            SSLUtil.getProperty(parameters,"SSL_CA_CERTIFICATES_DIR",SSLConfig.SSL_CA_CERTIFICATES_DIR_DEFAULT);

            try 
            {
                if (ssl_trustdir_prop != null &&
                	!ctrl.configureTrustDecider(ssl_trustdir_prop, null))
                {
                    throw new ESocketConfigException(
                    prAccessor.getString("STR006"));
                }
            }
             catch (Exception e) 
            {
            	// This catch also receives the STR006 exception thrown just above, so every trust
            	// failure leaves as a new ESocketConfigException that carries only the message.
            	throw new ESocketConfigException(e.getMessage());
            }
        }
               
        // Create the SSL server socket with the configured control
        serverSocket =
        ProgressSslSocketFactory.getSSLImpl().createSSLServerSocket(
        		bindAddr, port, backlog, ctrl, parameters);
        // The base class works on the provider's plain ServerSocket. The trust setup has to come
        // before the socket is made, because the JSSE control applies its client-authentication
        // flag while the socket is created.
        m_impl = serverSocket.getImpl();
    }
}
