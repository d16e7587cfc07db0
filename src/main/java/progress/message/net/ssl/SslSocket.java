package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.Principal;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressSocket;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

/**
 * The SslSocket class is a socket that allows a client program 
 * to access secured servers through the SSL protocol. 
 */
final class SslSocket extends ProgressSocket
{
	/** 
	 * Turns debugging on or off.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Applet or Hashtable object passed in this socket constructor. If not null, this object
	 * is used to obtain the ssl configuration parameters.
	 */
	private Object parameters;

	/** ACTS SSL Socket Class */
	private ISSLSocket sslSocket = null;
	private static PasswordDecrypter DECRYPTOR = new PasswordDecrypter(null);

	/** 
	 * Constructs a secure transport socket and takes this socket to an un-connected state.
	 * This is exactly similar to regular SSL running over TCP.  
	 * Authentication of the client against the server shall also be performed 
	 * if the server requires it.  
	 *
	 * @param  p the principal for the session. 
	 * @param  host the insecure TCP host connect to.
	 * @param  port the insecure TCP port used by the host.
	 */
	public SslSocket(Principal p, String host, int port) 
		throws java.net.UnknownHostException, java.io.IOException
	{
		this(p, host, port, null);
	}

	/** 
	 * Constructs a secure transport socket and takes this socket to an un-connected state.
	 * This is exactly similar to regular SSL running over TCP.  
	 * Authentication of the client against the server shall also be performed 
	 * if the server requires it.
	 *
	 * @param  p the principal for the session. 
	 * @param  host the insecure TCP host connect to.
	 * @param  port the insecure TCP port used by the host.
	 * @param  par the applet object or hashtable containing SSL configuration properties.
	 *	May be null.
	 */
	public SslSocket(Principal p, String host, int port, Object par) 
		throws java.net.UnknownHostException, java.io.IOException
	{
		parameters = par;

		ISSLControl ctrl = ProgressSslSocketFactory.getSSLImpl().createSSLClientControl();
                Vector cipherSuites = null;

                String suite_prop = readParameter("SSL_CIPHER_SUITES", null);
                
                if ((suite_prop != null) && (suite_prop.trim().length() != 0))
                {
                    cipherSuites = new Vector();
                    StringTokenizer st = new StringTokenizer(suite_prop, ",");
                    int num_of_cipher_suites = st.countTokens();

                    // approves default cipher suites
                    if (num_of_cipher_suites == 0)
                    {
                        num_of_cipher_suites = 1;
                    }

                    for (int i = 0; i < num_of_cipher_suites; i++)
                    {
                        String tmp = st.nextToken();
                        tmp = tmp.trim();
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


		// SSL_CA_CERTIFICATES_DIR takes precedence over SSL_CA_CERTIFICATES
		String ssl_trustdir_prop = 
			readParameter("SSL_CA_CERTIFICATES_DIR",null);

		if (ssl_trustdir_prop == null)
		{
			ssl_trustdir_prop = readParameter("SSL_CA_CERTIFICATES",null);
		}

		if (!ctrl.configureTrustDecider(ssl_trustdir_prop, null))
		{
			throw new ESocketConfigException(prAccessor.getString("STR001"));
		}
		
		String ssl_cert_prop = readParameter("SSL_CERTIFICATE_CHAIN",null);

		String ssl_cert_fmt = 
			readParameter("SSL_CERTIFICATE_CHAIN_FORM", "PKCS7");

		String ssl_key_prop = 
			readParameter("SSL_PRIVATE_KEY",null);

		String ssl_key_fmt = 
			readParameter("SSL_PRIVATE_KEY_FORM", "PKCS8");

		String ssl_key_password = 
			readParameter("SSL_PRIVATE_KEY_PASSWORD", null);

		if (ssl_key_password == null)
		{
			// check for a possible encrypted password

			String ssl_enc_key_password =
				readParameter("ESSL_PRIVATE_KEY_PASSWORD",null);

			if (ssl_enc_key_password != null)
			{
				// decrypt password before usage
				ssl_key_password =
					DECRYPTOR.decryptPassword(ssl_enc_key_password);
			}
		}

		if ((ssl_cert_prop != null) && 
                    	(ssl_key_password != null))
		{
			if (!ctrl.configureKeyAndCertificate(
				ssl_cert_prop,
				ssl_cert_fmt,
				ssl_key_prop,
				ssl_key_fmt,
				ssl_key_password))
			{
				throw new ESocketConfigException(prAccessor.getString("STR007"));
			}
		}

    // Tunneling support
    String proxyHost = readParameter( "TUNNELING_PROXY_HOST", null );
    String proxyPort = readParameter( "TUNNELING_PROXY_PORT", null  );

    if ( proxyHost != null && proxyPort != null )
    {
      try
      {
        int pPort = Integer.parseInt( proxyPort );
        sslSocket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket( host, port, ctrl, proxyHost, pPort, parameters);
      }
      catch ( NumberFormatException nfe )
      {
        throw new ESocketConfigException(
          prAccessor.getString("STR009") + proxyPort );
      }
    } else
      sslSocket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket(host, port, ctrl, parameters);
    // End of Tunneling support

		m_impl = sslSocket.getImpl();
                try
                {
                    // apply the configured TCP_NODELAY setting
                    m_impl.setTcpNoDelay(SessionConfig.TCP_NODELAY);
                }
                catch (SocketException se) {}
	}

        /**
         * Used internally by server socket factory.
         *
         * @param sock The accepted SSL socket.
         * @param par The SSL configuration parameters.
         */
	SslSocket(ISSLSocket sock, Object par)
	{
		sslSocket = sock;
		m_impl = sslSocket.getImpl();
                try
                {
                     // apply the configured TCP_NODELAY setting
                     m_impl.setTcpNoDelay(SessionConfig.TCP_NODELAY);
                }
                catch (SocketException se) {}
		parameters = par;
	}

        /**
         * Performs the SSL handshake in order to verify the client Principal.
         */
        public void startTransportHandshake() throws IOException
	{
          sslSocket.startHandshake();
        }

	/**
	 * Applies SO_TIMEOUT on the socket.  This can cause the
	 * socket to throw Java InterruptedIOException is reads
	 * timeout.
	 *
	 * @param timeout the timeout for socket connection
	 **/
	public void setSoTimeout(int timeout) throws IOException
	{
          sslSocket.setSoTimeout(timeout);
        }

	/** 
	 * Not supported; always returns null.
	 **/
	public X509Certificate getCertificate()
	{
		return null;
	}

	/** 
	 * Returns the broker certificate the socket 
	 * retrieved from the broker during the SSL handshake.
	 **/
	public X509Certificate getPeerCertificate()
	{
		try
		{
		   return sslSocket.getPeerCertificate();		
		}
		catch(Exception e)
		{
		   return null;
		}
	}

	/** 
	 * Returns the peer certificate chain, or null if it is unavailable.
	 **/
	public X509Certificate[] getPeerCertificateChain()
	{
		try
		{
		   return sslSocket.getPeerCertificateChain();		
		}
		catch(Exception e)
		{
		   return null;
		}
	}

	private String readParameter(String key, String defaultValue)
	{
	    String value = null;

	    if (parameters == null) {
		try
		{
		    value = System.getProperty(key);
		}
		catch (SecurityException e)
		{
		    // ignore
		}
	    } else if (parameters instanceof java.util.Hashtable) {
	      java.util.Hashtable par =
		(java.util.Hashtable) parameters;
	      value = (String) par.get(key);
	    } else if (parameters instanceof java.applet.Applet) {
	      java.applet.Applet par =
		(java.applet.Applet) parameters;
	      value = par.getParameter(key);
	    } else {
		// leave value as null
	    }

	    return (value == null ? defaultValue : value);
	}

    /**
     * Returns the address reported by the underlying SSL socket.
     *
     * @return  the address of the underlying SSL socket
     */
    public InetAddress getInetAddress()
    {
	return sslSocket.getInetAddress();
    }
}
