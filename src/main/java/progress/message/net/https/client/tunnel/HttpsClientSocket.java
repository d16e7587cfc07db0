package progress.message.net.https.client.tunnel;

import com.bradetec.security.ssl.DefaultBasicAuthenticator;
import com.bradetec.security.ssl.DefaultHostnameVerifier;
import com.bradetec.security.ssl.SSLUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.https.Handler;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.https.client.HTTPSURLConnection;
import progress.message.security.cert.X509Certificate;

/**
 * HTTPS form of the tunnel client socket. The handler choice is made once, when the class loads,
 * and is held in streamHandler; many overrides below branch on it.
 */
public final class HttpsClientSocket extends HttpClientSocket
    implements
        IHttpsSocket {
    
    public static final String HTTPS_PARAM_PROXY_AUTHENTICATION = "sonic.https.proxyAuthentication";
    public static final String HTTPS_PARAM_PROXY_USERNAME       = "sonic.https.proxyUsername";
    public static final String HTTPS_PARAM_PROXY_PASSWORD       = "sonic.https.proxyPassword";
    public static final String HTTPS_PARAM_PROXY_AUTHENTICATOR  = "sonic.https.proxyAuthenticator";
    public static final String HTTPS_PARAM_USE_ANY_HOSTNAME_VERIFIER = "sonic.https.useAnyHostnameVerifier";
    public static final String HTTPS_PARAM_HOSTNAME_VERIFIER         = "sonic.https.hostnameVerifier";
    
    /**
     * Null means the JDK https handler serves the URLs. Non-null means the bundled Handler does.
     */
    private static URLStreamHandler streamHandler = null;
    static boolean pluginHost = false;
    
    static {
	// Check if SSL support is available.
	boolean sslSupportUnavailable = true;

	// The standard handler is kept only in two cases: under a security manager whose class name
	// starts with "sun.plugin", or with no security manager when proxy authentication is "true"
	// and java.version starts with "1.4". Every other case ends with the bundled handler.
	SecurityManager secMgr = System.getSecurityManager();
	if (secMgr != null) {
	    // Running inside the Java plugin.
	    if (secMgr.getClass().getName().startsWith("sun.plugin")) {
		pluginHost = true;
		sslSupportUnavailable = false;
	    }
	} else {
	    String isauth = SSLUtil.getProperty(null, 
					HTTPS_PARAM_PROXY_AUTHENTICATION,
					"false");
	    String jver = SSLUtil.getProperty(null, "java.version", "");
	    if (isauth.equalsIgnoreCase("true") && jver.startsWith("1.4")) 
		sslSupportUnavailable = false;
	}	

	if (!sslSupportUnavailable) {
	    try {
		// openConnection only creates the connection object and does not contact the host. This
		// checks that an https handler exists and gives configureSslDefaults a connection to
		// inspect.
		URL u = new URL("https://203.0.113.1:2506");
		URLConnection conn = u.openConnection();
		if (!pluginHost) configureSslDefaults(conn);
	    } catch (IOException ssle) {
		// An IOException selects the bundled handler. A RuntimeException thrown by
		// configureSslDefaults is not caught here and fails class initialization.
		sslSupportUnavailable = true;
	    }
	}
	
	// Fall back to the bundled https stream handler if the standard
	// one is not used.
	if (sslSupportUnavailable) {
	    streamHandler = new Handler();
	}
    }

    /**
     * Peer certificates are not exposed by this socket; both getters always return null.
     */
    public X509Certificate getPeerCertificate() {
        return null;
    }

    public X509Certificate[] getPeerCertificateChain() {
        return null;
    }

    public HttpsClientSocket(String host, int port, Object parameters)
	throws UnknownHostException, IOException {
	super(host, port, parameters);
    }

    public String toString() {
      return super.toString();
    }
    
    protected String getProtocol() {
	return "https";
    }
    
    /**
     * Passing streamHandler makes the URL use the bundled handler instead of the JVM's handler
     * lookup.
     */
    protected URL createUrl(String protoc, String host, int port, String path)
	throws MalformedURLException  {
	return (streamHandler == null) ?
	    new URL(protoc, host, port, path) :
	    new URL(protoc, host, port, path, streamHandler);
    }
    
    protected URL createRelativeUrl(URL base, String path)
	throws MalformedURLException {
	return (streamHandler == null) ?
	    new URL(base, path) :
	    new URL(base, path, streamHandler);
    }

    protected URLConnection openConnection(URL url, Hashtable reqProps)
	throws IOException {
	if (!pluginHost) {
	    // The standard https handler sends no Content-Length header.
	    if (streamHandler == null) {
		reqProps.remove("Content-Length");
	    }
	}	
	URLConnection conn = super.openConnection(url, reqProps);
	// SSL settings given with this socket, rather than as system properties, reach its SSL sockets.
	if (conn instanceof HTTPSURLConnection && parameters instanceof Hashtable && parameters != System.getProperties())
	    HTTPSURLConnection.getConnectionProperties((HTTPSURLConnection)conn).putAll((Hashtable)parameters);
	return conn;
    }

    /**
     * Only connections made by the bundled handler are HTTPSURLConnection; any other connection is
     * left as is.
     */
    protected void releaseConnection(URLConnection conn) {
	if (conn instanceof HTTPSURLConnection) {
	    ((HTTPSURLConnection)conn).markSSLSocketAvailable();
	}
    }

    /**
     * available() counts only bytes readable without blocking, so this loop stops at a pause in
     * the data, not necessarily at end of stream.
     */
    protected void closeInputStream(InputStream is) throws IOException {
	// if we are not using standard https handler don't do any thing
	if (streamHandler != null) 
	    return;
	
        if (is != null) {
	    while (is.available() > 0) {
		is.skip(is.available());
	    }
	    is.close();
	}
    }

    protected void closeOutputStream(OutputStream os) throws IOException {
	// if we are not using standard https handler don't do any thing
	if (streamHandler != null) 
	    return;
	
        if (os != null) {
	    os.close();
	}
    }

    /** 
     *  Drains the response stream.
     *  
     *  If the standard https handler is being used, the InputStream
     *  is drained completely and closed without checking the content
     *  length.
     *  
     *  If the bundled https handler is being used, the stream is
     *  left open:
     *  
     *     If content length is zero or positive:
     *       read that many bytes, or all available bytes if more
     *       are available.
     *  
     *     If content length is negative and data is available:
     *       read until the end of the stream.
     */
    protected void skipResponse( InputStream is, int contentLength ) 
	throws IOException {
	if (is == null) return;
	
	if (streamHandler == null) {
	    while (is.available() > 0) {
		is.skip(is.available());
	    }
	    is.close();
	} else if (contentLength >= 0) {
	    // If more bytes are already buffered than announced, all of them are consumed. For
	    // example, a contentLength of 10 with 14 available reads 14.
	    if (is.available() > contentLength) {
		contentLength = is.available();
	    }
	    byte[] buf = new byte[contentLength];
	    while (contentLength > 0) {
		int read = is.read(buf, 0, contentLength);
		// End of stream ends the loop early, leaving the count unmet without raising an error.
		if (read < 0) break;
		contentLength -= read;
	    }
	} else if (contentLength < 0 && is.available() > 0) {
	    // The buffer holds at most 1024 bytes and is reused; this loop blocks until the peer
	    // closes the stream.
	    byte[] buf = new byte[java.lang.Math.min(is.available(), 1024)];
	    while (is.read(buf) != -1);
	}
    }
    
    /* 
     * If the standard https handler is being used, remove the
     * Connection header from the HttpClientSocket headers.
     */
    protected Hashtable getRequestHeaders() {
	Hashtable h = super.getRequestHeaders();
	if (streamHandler != null) {
	    return h;
	} else {
	    h.remove("Connection");
	    return h;
	}
    }
    
    protected int getContentLength(URLConnection conn) throws IOException {
	// The length of the frame is read directly from the socket
	if (conn.getURL().getPath().equals("/SC/ReqData")) {
	    byte[] buf = new byte[4];
	    new DataInputStream(conn.getInputStream()).readFully(buf);
	    // This is a big-endian 32-bit length, so bytes 00 00 01 00 give 256. The top byte keeps
	    // its sign, so FF FF FF FF gives -1.
	    int length = (buf[0] << 24) | ((buf[1] & 0xff) << 16) | 
		((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
	    if (length == -1)
		throw new EOFException("Connection closed by the broker.");
	    return length;
	} else {
	    return conn.getContentLength();
	}
    }

    protected int getResponseCode2(URLConnection conn) throws IOException {
	if (conn instanceof HTTPSURLConnection) {
	    return ((HTTPSURLConnection)conn).getHTTPResponseCode();
	} else {
	    // Header field 0 is the status line, for example "HTTP/1.1 404 Not Found", which yields
	    // 404. Lowercasing lets "HTTP" match "http". A missing status line, or one that does not
	    // start with http, yields 200.
	    String respcd = conn.getHeaderField(0);
	    if (respcd != null) {
		respcd = respcd.toLowerCase();
		StringTokenizer st = new StringTokenizer(respcd);
		String pfx = st.nextToken();
		if (pfx != null && pfx.startsWith("http")) {
		    return Integer.parseInt(st.nextToken());
		}
	    }
	    // Default return.
	    return 200;
	}
    }
    
    /**
     * Same decoding as getContentLength, but a value of -1 is returned as is.
     */
    protected int readFrameLength(URLConnection conn) throws IOException {
	byte[] buf = new byte[4];
	new DataInputStream(conn.getInputStream()).readFully(buf);
	return (buf[0] << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
    }

    protected void disconnect2(URLConnection conn) {
	if (conn instanceof HTTPSURLConnection) {
	    ((HTTPSURLConnection)conn).disconnect();
	}
    }

    /**
     * This sets JVM-wide defaults for HttpsURLConnection and Authenticator, which affect every
     * connection in the process. A named verifier class takes precedence over
     * useAnyHostnameVerifier. Each named class needs a public no-argument constructor. Any failure
     * to load, create or cast it becomes a RuntimeException carrying only the message.
     */
    private static void configureSslDefaults(URLConnection conn) {
	if (conn instanceof HttpsURLConnection) {
	    // Custom implementation of hostname verifier.
	    String hverifier = SSLUtil.getProperty(null, 
			       HTTPS_PARAM_HOSTNAME_VERIFIER, "").trim();
	    if (hverifier.length() != 0) {
		try {
		    Class cls = Class.forName(hverifier);
		    HostnameVerifier hv = (HostnameVerifier) (cls.newInstance());
		    HttpsURLConnection.setDefaultHostnameVerifier(hv);	    
		} catch (Exception e) {
		    throw new RuntimeException(e.getMessage());
		}
	    } else {
		// If explicitly set use the default hostname verifier.
		String useany = SSLUtil.getProperty(null,
			    HTTPS_PARAM_USE_ANY_HOSTNAME_VERIFIER, "false").trim();
		if (useany.equalsIgnoreCase("true")) {
		    HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
		}
	    }

	    // Proxy server authentication.
	    if (!pluginHost) {
		String hproxy = SSLUtil.getProperty(null, "https.proxyHost", null);
		// Proxy authentication is set up only when https.proxyHost is set. A named authenticator
		// class takes precedence over username and password.
		if (hproxy != null) {
		    // Custom authenticator
		    String authenticator = SSLUtil.getProperty(null, 
					   HTTPS_PARAM_PROXY_AUTHENTICATOR, 
					   "").trim();
		    if (authenticator.length() != 0) {
			try {
			    Class cls = Class.forName(authenticator);
			    Authenticator auth = (Authenticator) (cls.newInstance());
			    Authenticator.setDefault(auth);
			} catch (Exception e) {
			    throw new RuntimeException(e.getMessage());
			}
		    } else {
			String username = SSLUtil.getProperty(null, 
				      HTTPS_PARAM_PROXY_USERNAME, "").trim();
			String password = SSLUtil.getProperty(null, 
				      HTTPS_PARAM_PROXY_PASSWORD, "").trim();
			// Both values must be non-empty after trimming; otherwise no authenticator is
			// installed.
			if ((username.length() != 0) && (password.length() != 0)) {
			    Authenticator.setDefault(new DefaultBasicAuthenticator(username, password));
			}
		    }
		}
	    }
	}
    }
}
