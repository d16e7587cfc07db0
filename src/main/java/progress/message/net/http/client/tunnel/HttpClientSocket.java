package progress.message.net.http.client.tunnel;

import java.applet.Applet;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.net.ESocketConfigException;

public class HttpClientSocket extends Socket
    implements Runnable
{

			// constants for URLs
	public static final String NEW_CONNECTION_URI = "/SC/New";
	public static final String EXISTIN_CONNECTION_URI = "/SC/Exist";
	public static final String CLOSE_CONNECTION_URI = "/SC/Close";
	public static final String REQUEST_DATA_URI = "/SC/ReqData";

	public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

	public static final String HTTP_HEADER_CONNECTION = "Connection";
	public static final String SONIC_HEADER_CONNECTION_ID = "ConnectionId";
	public static final String SONIC_HEADER_SEQUENCE_NUMBER = "SequenceNumber";
	public static final String SONIC_HEADER_PING_INTERVAL = "SonicPingInterval";

	// tunable parameters
	private int retryAttempts = 3;
	private int retryDelay = 1000;
	private int requestSize = 65536;
	private boolean allowInteraction = true;
	private boolean mapHostToIp = true;

	// for debugging
	private boolean debugRead = false;
	private boolean debugSend = false;
	private boolean debugConnect = false;
	private boolean debugThread = false;
	private boolean debugClose = false;

	// customization parameters (a Hashtable or an Applet)
	protected Object parameters = null;

	// all URLs derived at construction time
	private URL url = null;
	private URL reqDataUrl = null;
	private URL existUrl = null;
	private URL closeUrl = null;

	// streams
	private ResponseInputStream responseStream = null;
	private OutputStream requestStream = null;
	private int connectionId = -1;
	private int pingInterval = -1;
	
	// thread to retrieve data from the broker
	private Thread requesterThread = null;

	// indicate that the socket is closed
	private volatile boolean closed = false;

	// Schedule ping to keep the connection alive.
	public static final String PING_REQUEST_HDR = "SONIC_CLIENT_PING";
	private Thread pingerThread = null;

	// Serializes the opening of URL connections.
	private static Object connectLock = new Object();

	// the time data was last received.
	private long lastReceiveTime = 0;

	private Object timeLock = new Object();
	
	// The original headers and all required custom headers.
	private Hashtable baseHeaders = null;

	private Hashtable sendHeaders = null;

	private Hashtable pingHeaders = null;

	// headers sent with every data request
	private Hashtable pollHeaders = null;

	// name of the thread that ended the stream
	private String closingThreadName = null;
	
	/**
	 * lastReceiveTime is a long, so it is guarded by timeLock; without the lock, reads from other
	 * threads could see a torn value.
	 */
	private void setLastReceiveTime(long time)
	{
		synchronized (timeLock)
		{
			lastReceiveTime = time;
		}
	}

	private long getLastReceiveTime()
	{
		synchronized (timeLock)
		{
			return lastReceiveTime;
		}
	}

	/**
	 * no-arg constructor; leaves the socket unconnected.
	 */
	public HttpClientSocket()
	{
	}
	public String toString(){		
		return "HTTP connection Id = "+connectionId + ", socket closed ? "+ closed + " by "+closingThreadName;
	}

	/**
	 * constructor.  Open a connection to the server
	 * 
	 * @param host host to which we will connect
	 * @param port port on the host to which we will connect
	 * @param parameters customization parameters (may be a Hashtable or an Applet.
	 * 
	 * @throws UnknownHostException if the IP address of the host could not be determined
	 * @throws IOException if i/o error occured while establishing a connection to the host.
	 */
	public HttpClientSocket( String host, int port, Object parameters )
		throws UnknownHostException, IOException
	{
		this.parameters = parameters;

		// Initialize tunable parameters from the applet parameters

		// HTTP_REQUEST_SIZE
		String tvalue = getParameter2( "HTTP_REQUEST_SIZE" );
		if ( tvalue != null )
			this.requestSize = parseInt( "HTTP_REQUEST_SIZE", tvalue );

		// HTTP_RETRY_ATTEMPTS
		tvalue = getParameter2( "HTTP_RETRY_ATTEMPTS" );
		if ( tvalue != null )
			this.retryAttempts = parseInt( "HTTP_RETRY_ATTEMPTS", tvalue );

		// HTTP_DEBUG_READ
		tvalue = getParameter2( "HTTP_DEBUG_READ" );
		if ( tvalue != null )
			this.debugRead = Boolean.valueOf( tvalue ).booleanValue();

		// HTTP_DEBUG_CONNECT
		tvalue = getParameter2( "HTTP_DEBUG_CONNECT" );
		if ( tvalue != null )
			this.debugConnect = Boolean.valueOf( tvalue ).booleanValue();

		// HTTP_DEBUG_SEND
		tvalue = getParameter2( "HTTP_DEBUG_SEND" );
		if ( tvalue != null )
			this.debugSend = Boolean.valueOf( tvalue ).booleanValue();

		// HTTP_DEBUG_THREAD
		tvalue = getParameter2( "HTTP_DEBUG_THREAD" );
		if ( tvalue != null )
			this.debugThread = Boolean.valueOf( tvalue ).booleanValue();

		// HTTP_ALLOW_INTERACTION
		tvalue = getParameter2( "HTTP_ALLOW_INTERACTION" );
		if ( tvalue != null )
			this.allowInteraction = Boolean.valueOf( tvalue ).booleanValue();
	
		// HTTP_MAP_HOST_TO_IP
		tvalue = getParameter2( "HTTP_MAP_HOST_TO_IP" );
		if ( tvalue != null )
			this.mapHostToIp = Boolean.valueOf( tvalue ).booleanValue();

		Hashtable requestHeaders = new Hashtable();
		//
		// Set default requestHeaders required for all requests
		//
		requestHeaders.put ( HTTP_HEADER_CONNECTION, getParameterOrDefault( "HTTP_CONNECTION_HEADER", "keep-alive" ));
		requestHeaders.put ( "Content-type", getParameterOrDefault( "HTTP_CONTENT_TYPE_HEADER", "application/octet-stream" ));

		// retrieve any custom header information supplied by the parameters
		int hdrCount = parseInt( "HTTP_CUSTOM_HEADER_COUNT", getParameterOrDefault( "HTTP_CUSTOM_HEADER_COUNT", "0" ));
		for ( int i = 0; i < hdrCount; i++ )
		{
			String key = getParameter2( "HTTP_CUSTOM_HEADER_" + (i+1 ));
			String value = getParameter2( "HTTP_CUSTOM_HEADER_VALUE_" + (i+1 ));
			if (( key != null ) && ( value != null ))
				requestHeaders.put( key, value );
		}
		
		if ( debugRead || debugSend || debugConnect )
			System.out.println ( "HTTP_DEBUG: Creating HttpClientSocket "
			+ " Protocol is " + getProtocol() );
		// The host name is resolved once, here, and the URL then holds the IP address.
		if (mapHostToIp)
		{
			String ip = InetAddress.getByName(host).getHostAddress();
			if (debugConnect)
				System.out.println ( "HTTP_DEBUG: Creating URL with host "
					+ host + " mapped to " + ip );
			url = createUrl ( getProtocol(), ip, port, NEW_CONNECTION_URI );

		} else
		{
			if (debugConnect)
				System.out.println ( "HTTP_DEBUG: Creating URL with host "
					+ host );
			url = createUrl ( getProtocol(), host, port, NEW_CONNECTION_URI );
		}
		// This copy is taken before connect2 adds Content-Length. Poll and close headers therefore
		// add their own.
		baseHeaders = (Hashtable) requestHeaders.clone();
		connect2( url, requestHeaders );
	}

	/**
	 * Returns null once close() has cleared url.
	 */
	public InetAddress getInetAddress()
	{
		if ( url == null )
			return null;

		try
		{
			return InetAddress.getByName( url.getHost() );

		} catch ( UnknownHostException e )
		{
			return null;
		}
	}

	/**
	 * Returns -1 once close() has cleared url. URL.getPort also gives -1 when no port was set.
	 */
	public int getPort()
	{
		if ( url == null )
			return -1;

		return url.getPort();
	}

	private void connect2( URL url, Hashtable requestHeaders )
		throws IOException
	{
		if ( this.url == null )
			throw new IllegalStateException( prAccessor.getString("STR004"));

		URLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		int tries = 0;

		// every request carries a one-byte body
		requestHeaders.put(HTTP_HEADER_CONTENT_LENGTH, "1");
		while ( true )
		{
			try
			{
				tries++;
				conn = openConnection( this.url, requestHeaders );
				
				if ( debugConnect )
					System.out.println ( "HTTP_DEBUG_CONNECT: In connect(), "
						+ "connection is of type: " + conn.getClass() );

				os = conn.getOutputStream();
				os.write(1);
				os.flush();

				closeOutputStream( os );

				is = conn.getInputStream();

				int statusCode = getResponseCode2( conn );
				if ( statusCode != HttpURLConnection.HTTP_OK )
					throw new IOException( prAccessor.getString("STR001"));

				if ( debugConnect )
				{
					String headerValue = null;
					String headerKey = null;
					for ( int headerIndex = 0; true; headerIndex ++ )
					{
						headerValue = conn.getHeaderField( headerIndex );
						headerKey = conn.getHeaderFieldKey( headerIndex );

						if (( headerValue == null ) && ( headerKey == null ))
							break;

						System.out.println ( "HTTP_DEBUG_CONNECT: response "
							+ "headers were: " + headerKey + ":" + headerValue );
					}
				}

				// Both headers are required. Either one missing or non-numeric throws IOException,
				// and the attempt is retried like any other failure.
				connectionId = parseConnectionId( conn );
				pingInterval = parsePingInterval( conn );
				closeInputStream( is );
				releaseConnection( conn );

				if ( debugConnect )
					System.out.println ( "HTTP_DEBUG_CONNECT: In connect(), "
						+ "connection id = " + connectionId );

				if ( debugThread )
				{
					String agentId = conn.getHeaderField( "AgentId" );
					System.out.println ( "HTTP_DEBUG_THREAD: "
					+ Thread.currentThread().getName()
					+ " received CONNECT response from agent " + agentId
					+ ", connection id = " + connectionId );
				}

			} catch ( IOException e )
			{
				disconnect2( conn );
				// Connect retries have no delay. Only the attempt that reaches retryAttempts
				// rethrows.
				if ( tries == retryAttempts )
				{
					if ( debugThread || debugConnect )
					{
						System.out.println ( "HTTP_DEBUG_THREAD: " + Thread.currentThread()
						+ " exiting ... failed to connect to the broker: " + e );
						e.printStackTrace();
					}

					throw e;

				} else if ( tries < retryAttempts )
				{
					continue;
				}
			}
			break;
		}

		// Create URLs for requesting data, for 'Exist' messages,
		// and for closing connections.
		this.reqDataUrl = createRelativeUrl ( this.url, REQUEST_DATA_URI );
		this.existUrl = createRelativeUrl ( this.url, EXISTIN_CONNECTION_URI );
		this.closeUrl = createRelativeUrl ( this.url, CLOSE_CONNECTION_URI );

		// Create the streams
		this.requestStream = new RequestOutputStream( this, connectionId );
		this.responseStream = new ResponseInputStream(this);

		// start the thread which will request data
		requesterThread = new Thread( this );
		requesterThread.setName( "HttpClientSocket$Requester" + connectionId );
		// As a daemon, the requester does not keep the JVM alive.
		requesterThread.setDaemon( true );
		requesterThread.start();
		// Kick off the pinger thread to maintain keep-alives.
		pingerThread = startPinger();
		pingerThread.setName( "HttpClientSocket$Pinger" + connectionId );
	}

	boolean isRequesterAlive() {
		return requesterThread.isAlive();
	}

	public void run()
	{		
		URLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		int responseStatus = HttpURLConnection.HTTP_OK;
		int retryCount = 0;
		int sequenceNumber = 0;
		// id of the last message accepted
		int responseId = 0;

		if ( debugRead )
			System.out.println ( "HTTP_DEBUG_READ: HttpClientSocket "
				+ "requester thread starting" );

		// The poll headers are built once, from baseHeaders plus this connection's id.
		if ( pollHeaders == null ) {
			pollHeaders = ( Hashtable ) baseHeaders.clone();
			pollHeaders.put(SONIC_HEADER_CONNECTION_ID, String.valueOf ( connectionId ));		
			pollHeaders.put(HTTP_HEADER_CONTENT_LENGTH, "1");		
		}

		while ( url != null && closed == false )
		{
			// The sequence number grows on every request, including 205 re-polls and retries; the
			// first request sends 1.
			pollHeaders.put ( SONIC_HEADER_SEQUENCE_NUMBER, String.valueOf ( ++sequenceNumber ));
			if ( debugThread )
				System.out.println ( "HTTP_DEBUG_THREAD: "
				+ Thread.currentThread().getName()
				+ " requesting data at " + System.currentTimeMillis()
				+ ", sequence number " + sequenceNumber);
			try
			{
				conn = openConnection( this.reqDataUrl, this.pollHeaders );
				if ( debugRead )
					System.out.println ( "HTTP_DEBUG_READ: In run(), "
						+ "connection class is of type: " + conn.getClass() );

				os = conn.getOutputStream();
				os.write(1);
				os.flush();

				closeOutputStream( os );
					
				if ( debugRead )
					System.out.println ( "HTTP_DEBUG_READ: ConnId = "
						+ connectionId + " posting " + REQUEST_DATA_URI
						+ " request" );

				is = conn.getInputStream();

				responseStatus = getResponseCode2( conn );

				if ( debugRead )
				{
					System.out.println ( "HTTP_DEBUG_READ: ConnId = "
						+ connectionId + " response code to request POST was: "
						+ responseStatus );

					String headerValue = null;
					String headerKey = null;
					for ( int headerIndex = 1; true; headerIndex ++ )
					{
						headerValue = conn.getHeaderField( headerIndex );
						headerKey = conn.getHeaderFieldKey( headerIndex );

						if (( headerValue == null ) || ( headerKey == null ))
							break;

						System.out.println ( "HTTP_DEBUG_READ: ConnId = "
							+ connectionId + " response headers were: " + headerKey
							+ ":" + headerValue );
					}
				}

				// A status of -1 or 205 is re-polled straight away. It neither sleeps nor counts
				// against retryAttempts.
				if ( responseStatus == -1 || responseStatus == HttpURLConnection.HTTP_RESET )
				{
					if ( debugThread )
						System.out.println ( "HTTP_DEBUG_THREAD:response code of "
							+ responseStatus + " received, retrying..." );

					int contentLength = getContentLength( conn );
					skipResponse( is, contentLength );
					releaseConnection( conn );
					continue;

				} else if ( responseStatus == HttpURLConnection.HTTP_NO_CONTENT )
				{
					// A 204 carries no data but still refreshes the last-receive time.
					int contentLength = getContentLength( conn );
					skipResponse( is, contentLength );

					releaseConnection( conn );
					setLastReceiveTime(System.currentTimeMillis());
					continue;

				} else if ( responseStatus != HttpURLConnection.HTTP_OK )
				{
					// We will not attempt to reestablish a connection...
					if (debugClose && !closed){
						System.out.println("HTTP_DEBUG_CLOSE: ConnId = "
							+ connectionId + " closing, "+ Thread.currentThread()+
							" exiting, response status = "+responseStatus+", sequence number = "+sequenceNumber);
					}
					throw new Exception( "HttpClientSocket received response "
						+ "code of " + responseStatus );

				} else if ( debugThread )
				{
					String agentId = conn.getHeaderField( "AgentId");
					System.out.println ( "HTTP_DEBUG_THREAD: "
					+ Thread.currentThread().getName()
					+ " received data at " + System.currentTimeMillis()
					+ ", sequence number " + sequenceNumber
					+ " from agent " + agentId);
				}

				setLastReceiveTime(System.currentTimeMillis());
				// Resetting here makes retryAttempts a limit on consecutive failures. With 3, the
				// fourth failure in a row ends the stream.
				retryCount = 0;

				int contentLength = getContentLength( conn );
				int receivedId = parseSequenceNumber( conn );
				
				if ( debugRead )
					System.out.println ( "HTTP_DEBUG_READ : ConnId = "
							+ connectionId
							+ ", response contentLength = "
							+ contentLength + ", message id = " + receivedId );
				
				// Only the id right after the last accepted one advances responseId. An id at or
				// below it is a repeat and its body is discarded; for example, with responseId 4,
				// id 5 is taken and responseId becomes 5, and a second 5 is then skipped. A
				// missing or unparseable header gives -1, which is always at or below responseId,
				// so such a response is dropped.
				if ( receivedId != responseId + 1 ) {
						
					if (receivedId <= responseId) { 
						if ( contentLength  != 0 && debugClose){
							System.out.println ( "HTTP_DEBUG_CLOSE : ConnId = "
							+ connectionId+" Duplicate message detected, expected msg id  = "+
							responseId+", received msg id = "+ 
							receivedId+", content length = "+contentLength+" - skip the message !" );
						} 
					skipResponse( is, contentLength );
					releaseConnection( conn );
					continue; // Here we are safe to continue
					}else{
						// A gap (id above responseId + 1) means a message was lost, so the stream
						// ends as it does on an unexpected status.
						if( debugClose){
							System.out.println ( "HTTP_DEBUG_CLOSE : ConnId = "
								+ connectionId+" Lost message detected, expected msg id  = "+
								responseId+", received msg id = "+ 
								receivedId+", content length = "+contentLength+" - close connection !" );
						}
						throw new Exception( "HttpClientSocket lost message "
							+ ( responseId + 1 ) + ", received " + receivedId );
					}
				} else {
					responseId ++;
				}
				// unchunk the data
				if ( contentLength > 0 )
				{
					// The read buffer is capped at 64 KiB. For contentLength 200000 the buffer is
					// 65536 and the body arrives in several reads.
					byte[] b = new byte[Math.min( contentLength, 65536 )];
					int count = 0;
					int totalCount = 0;
					int bytesRemaining = contentLength;
					while (( bytesRemaining > 0 )
						&& (( count = is.read( b, 0, Math.min( b.length, bytesRemaining ))) >= 0 ))
					{
						totalCount += count;
						bytesRemaining -= count;

						if ( debugRead )
							System.out.println ( "HTTP_DEBUG_READ: ConnId = "
								+ connectionId + " read " + totalCount + " of "
								+ contentLength + " from response input stream" );

						if ( count > 0 )
						{
							// Each chunk gets its own exact-size array because b is reused by the
							// next read.
							byte[] temp = new byte[count];
							System.arraycopy( b, 0, temp, 0, count );
							responseStream.addData( temp );
						}
					}

				// the following if-block is used to receive responses from HTTP proxies, or
				// from servers that do not set the 'Content-Length' header.
				} else if (( contentLength < 0 ) && ( is.available() > 0 ))
				{
					byte[] b = new byte[Math.max( is.available(), 1024 )];
					int totalCount = 0;
					int count = 0;

					while (( count = is.read( b )) != -1 )
					{
						totalCount += count;

						if ( debugRead )
							System.out.println ( "HTTP_DEBUG_READ: conn id = "
								+ connectionId + " seq id = "
								+ sequenceNumber
								+ " bytes read = " + count );

						if ( count > 0 )
						{
							byte[] temp = new byte[count];
							System.arraycopy( b, 0, temp, 0, count );
							responseStream.addData( temp );
						}
					}

					if ( debugRead )
						System.out.println ( "HTTP_DEBUG_READ: conn id = "
							+ connectionId + " seq id = "
							+ sequenceNumber + " total bytes read = " + totalCount );
				}

				// This only closes the stream. A length of 0 means nothing is left to drain.
				skipResponse( is, 0 );
				releaseConnection( conn );

			} catch ( InterruptedException e )
			{
				// Interrupted Exception
				// terminate the connection if requested.

				if ( closed )
				{
					disconnect2( conn );
					return;

				} else
				{
					e.printStackTrace();
				}


			} catch ( FileNotFoundException e )
			{
				if ( debugRead )
				{
					System.out.println ( "HTTP_DEBUG_READ: ConnId = " + connectionId
					+ " Requester thread received Exception: "
					+ e.getMessage() );
					e.printStackTrace( System.out );					
				}
				notifyStreamEnd();

				disconnect2( conn );
				return;


			} catch ( EOFException e )
			{
				if ( closed ){
					disconnect2( conn );
					return;
				}
				
				if (debugRead)
					System.out.println ( "HTTP_DEBUG_READ: ConnId = " + connectionId
						+ " Requester thread received " + e );

				notifyStreamEnd();					

				disconnect2( conn );

				return;

			} catch ( IOException e )
			{
				// IOException
				// Retry retryAttempts # of times

				if ( closed ){
					disconnect2( conn );
					return;
				}

				retryCount++;
				if ( retryCount <= retryAttempts )
				{
					try
					{
						Thread.sleep( retryDelay );
					} catch ( Exception ex ) { }

					if ( debugRead )
					{
						System.out.println ( "HTTP_DEBUG_READ: ConnId = " + connectionId
						+ " HTTP_DEBUG_READ: " + debugRead + ", retryCount: " + retryCount );
						e.printStackTrace();
					}
					continue;

				} else
				{
					if ( debugConnect || debugThread )
						System.out.println ( "HTTP_DEBUG_THREAD: " + Thread.currentThread().getName()
						+ " exiting ... failed to retrieve "
						+ "data from the broker: " + e + " , retryCount: " + retryCount );

					
					notifyStreamEnd();					

					return;

				}

			} catch ( Exception e )
			{
				// Exception
				// We will not attempt to reestablish a connection...

				if ( closed ){
					disconnect2( conn );
					return;
				}

				if ( debugRead )
				{
					System.out.println ( "HTTP_DEBUG_READ: ConnId = " + connectionId
						+ " Requester thread received Exception: " + e.getMessage() );
					e.printStackTrace( System.out );
				}

				notifyStreamEnd();
				
				disconnect2( conn );

				return;

			} catch ( Error e )
			{
				if ( debugRead )
				{
					System.out.println ( "HTTP_DEBUG_READ: ConnId = " + connectionId
						+ " Requester thread received Error: " + e.getClass() );
					e.printStackTrace();
				}

				notifyStreamEnd();
				
				disconnect2( conn );

				throw e;

			}
		}
	
		// The loop exits when close() clears url or closeConnection sets closed.
		notifyStreamEnd();
		disconnect2( conn );

		return;
	}

	public OutputStream getOutputStream()
	{
		return this.requestStream;
	}

	public InputStream getInputStream()
	{
		return this.responseStream;
	}

	/**
	 * url doubles as the closed marker, so a second close() returns at once. It is cleared in
	 * finally even when closeConnection throws.
	 */
	public synchronized void close()
		throws IOException
	{
		if ( this.url == null )
			return;

		try
		{
			closeConnection();

		} catch ( IOException e )
		{
			throw e;

		} finally
		{
			url = null;
		}
	}

	/**
	 * Only the first thread to end the stream is recorded; toString reports it.
	 */
	void notifyStreamEnd(){
		if (closingThreadName == null)
			closingThreadName = Thread.currentThread().getName();
		responseStream.markEnd();
		
	}
	/**
	 * A copy of the headers every request starts from; the data and ping requests add their own.
	 */
	protected Hashtable getRequestHeaders()
	{
		return (Hashtable) baseHeaders.clone();
	}

	/**
	 * Initialize the baseHeader set and add additional headers
	 * required to send a 'close' message to the servlet.
	 */
	protected Hashtable createCloseHeaders()
	{
		Hashtable closeHeaders = (Hashtable) baseHeaders.clone();

		closeHeaders.put(SONIC_HEADER_CONNECTION_ID, String.valueOf( connectionId ));
		closeHeaders.put(HTTP_HEADER_CONNECTION, "close");
		closeHeaders.put(HTTP_HEADER_CONTENT_LENGTH, "1");

		return closeHeaders;
	}
	
	/**
	 * closed is set before either thread is interrupted so that their catch blocks see it and
	 * return quietly. Errors from the close request itself are ignored.
	 */
	private void closeConnection()
		throws IOException
	{
		if (closingThreadName == null)
			closingThreadName = Thread.currentThread().getName();
		if ( debugConnect || debugThread )
			System.out.println ( "HTTP_DEBUG_THREAD: "
			+ Thread.currentThread() + " closing socket, connection id = "
			+ connectionId );

		closed = true;

		// Terminate the pingerThread once the main thread closed.
		try{
			pingerThread.interrupt();
		}catch(SecurityException sex){
		}
		URLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;

		// we don't care about any errors that may occur,
		// or any exceptions that may be thrown
		try
		{
			conn = openConnection( this.closeUrl, createCloseHeaders());

			os = conn.getOutputStream();
			os.write(1);
			os.flush();

			closeOutputStream( os );

			is = conn.getInputStream();
				
			getResponseCode2( conn );
			closeInputStream( is );
			if ( debugThread )
			{
				String headerValue = conn.getHeaderField( "AgentId");
				System.out.println ( "HTTP_DEBUG_THREAD: "
				+ Thread.currentThread().getName()
				+ " received CLOSE response from agent " + headerValue
				+ ", connection id = " + connectionId );
			}
		} catch ( Exception e )
		{
		} finally
		{
			disconnect2( conn );
		}
			
		// The requester is interrupted only after the close request has been sent.
		try
		{
			requesterThread.interrupt();
		} catch ( SecurityException se )
		{
			// Security exception... the appropriate permission must be added...
		}
		notifyStreamEnd();
		
		responseStream.close();

		requestStream.close();

	}

	/**
	 * opens a URLConnection to the specified URL, with the specified
	 * request headers
	 *
	 * @param requestHeaders any requestHeaders that should be set on the connection
	 */
	protected URLConnection openConnection( URL url, Hashtable requestHeaders )
		throws IOException
	{
		if ( url == null )
			throw new IOException( prAccessor.getString("STR003"));

		URLConnection conn = null;

		if ( debugRead || debugSend || debugConnect )
			System.out.println ( "HTTP_DEBUG: Opening " + url
			+ " connection to host = " + url.getHost() );

		int retryCount = 0;
		// The lock is static, so connection opening is serialized across all sockets in the JVM.
		synchronized (connectLock)
		{
			while ( true )
			{
				retryCount++;
				try
				{
					conn = url.openConnection();
					
					if ( debugRead || debugSend || debugConnect )
					{
						System.out.println ( "HTTP_DEBUG: Creating a URL connection "
						+ conn.getURL() + " of " + conn.getClass() + " , retry # "
						+ retryCount );
					}	
					// With no header table, only the connection id header is set.
					if (requestHeaders != null)
					{
						Enumeration enumeration = requestHeaders.keys();
						while ( enumeration.hasMoreElements() )
						{
							String key = (String)enumeration.nextElement();

							if ( debugRead || debugSend || debugConnect )
								System.out.println ( "HTTP_DEBUG: Setting custom header:: "
							+ key + ": " + requestHeaders.get( key ));
							conn.setRequestProperty( key, (String) requestHeaders.get( key ));
						}
					
					} else
					{
						conn.setRequestProperty(SONIC_HEADER_CONNECTION_ID, String.valueOf ( connectionId ));
					}
					conn.setDoInput( true );
					conn.setDoOutput ( true );
					conn.setAllowUserInteraction ( allowInteraction );
					conn.setUseCaches ( false ); // don't use caches.

				} catch ( IOException e )
				{
					// Only IOException from setting up the connection is retried here. The request
					// itself is sent later by the caller.
					if ( retryCount == retryAttempts )
					{
						throw e;
					} else if ( retryCount < retryAttempts )
					{
						continue;
					}
				}
				break;
			}
		}
		return conn;
	}

	/**
	 * returns "http".  By overriding this method, URLs can be created which
	 * refer to protocols other than http
	 */
	protected String getProtocol()
	{
		return "http";
	}

	/**
	 * used to create a http URL.  This method exists so that subclasses
	 * may override it, and create URLs of a different kind (e.g.
	 * URLs which refer to resources via 'https' instead of 'http')
	 *
	 * see the java.net.URL class for information on each of the params
	 */
	protected URL createUrl( String protocol, String host, int port, String file ) 
		throws MalformedURLException
	{
		return new URL( protocol, host, port, file );
	}

	protected URL createRelativeUrl( URL url, String spec )
		throws MalformedURLException
	{
		return new URL( url, spec );
	}

	/**
	 * Used to retrieve the response code from the broker
	 *
	 * @param conn the URLConnection on which the response was received
	 */
	protected int getResponseCode2( URLConnection conn )
		throws IOException
	{
		return ((HttpURLConnection) conn).getResponseCode();
	}


	/**
	 * retrieves the response content length from the connection.
	 *
	 * @param conn the URLConnection on which the response was received
	 */
	protected int getContentLength( URLConnection conn )
		throws IOException
	{
		int contentLength = conn.getContentLength();

		if ( debugRead )
			System.out.println ( "HTTP_DEBUG_READ: " + conn.getURL()
				+ " response length = " + contentLength );

		return contentLength;
	}

	/**
	 * retrieves the connection id.
	 *
	 * @param conn connection from which the id is to be retrieved.
	 *
	 * @throws IOException if the connection id could not be retrieved
	 */
	protected int parseConnectionId( URLConnection conn )
		throws IOException
	{

		try
		{
			String headerValue = conn.getHeaderField( SONIC_HEADER_CONNECTION_ID );
			if ( headerValue != null )
			{
				int connectionId = Integer.parseInt( headerValue );

				if ( debugConnect )
					System.out.println ( "HTTP_DEBUG_CONNECT: conn id = "
					+ connectionId );

				return connectionId;
			}
		} catch ( NumberFormatException e )
		{
			if (debugConnect)
				e.printStackTrace();
		}

		throw new IOException( prAccessor.getString("STR001"));
	}


	protected int parsePingInterval( URLConnection conn )
		throws IOException
	{

		try
		{
			String headerValue = conn.getHeaderField( SONIC_HEADER_PING_INTERVAL );
			if ( headerValue != null )
			{
				int pingVal = Integer.parseInt( headerValue );

				if ( debugConnect )
					System.out.println ( "HTTP_DEBUG_CONNECT: connection idle timeout = "
					+ pingVal );

				return pingVal;
			}
		} catch ( NumberFormatException e )
		{
			if (debugConnect)
				e.printStackTrace();
		}

		throw new IOException( prAccessor.getString("STR001"));
	}


	/**
	 * Returns -1 when the header is absent or not a number.
	 */
	private int parseSequenceNumber( URLConnection conn )
		throws IOException
	{
		int sequenceNumber = -1;

		try
		{
			String headerValue = conn.getHeaderField( SONIC_HEADER_SEQUENCE_NUMBER );
			if ( headerValue != null )
			{
				sequenceNumber = Integer.parseInt( headerValue );
			}
		} catch ( NumberFormatException e )
		{
			e.printStackTrace();
		}
		return sequenceNumber;
	}

	/**
	 * close the specified InputStream.
	 */
	protected void closeInputStream( InputStream is )
		throws IOException
	{
		if ( is != null )
			is.close();
	}

	/**
	 * close the specified OutputStream.
	 */
	protected void closeOutputStream( OutputStream os )
		throws IOException
	{
		if ( os != null )
			os.close();
	}

	/**
	 * must read any data on the connection's inputStream, and close
	 * the stream.
	 *
	 * @param contentLength length of the input stream
	 */
	protected void skipResponse( InputStream is, int contentLength )
		throws IOException
	{
		closeInputStream( is );
	}

	/**
	 * Attempts to free-up resources on the connection.  Depending on
	 * the implementation, this may result in a no-op, or connection.disconnect()
	 */
	protected void releaseConnection( URLConnection conn )
	{
		if ( conn == null )
			return;

		// no-op
	}

	/**
	 * Disconnects the connection from the server.
	 */
	protected void disconnect2( URLConnection conn )
	{
		if ( conn == null )
			return;

		if ( conn instanceof HttpURLConnection )
		{
			((HttpURLConnection) conn).disconnect();

		} else
		{
			try
			{
				InputStream is = conn.getInputStream();
				if ( is != null )
					is.close();

			} catch ( IOException e ) { }
		}
	}

	/**
	 * Convenience method to set the value to 'defaultValue' if
	 * the corresponding 'parameter' is null
	 *
	 * @param parameter a key corresponding to a value in this.parameters
	 * @param defaultValue a value that shall be returned if the parameter does not exist
	 */
	protected String getParameterOrDefault( String parameter, String defaultValue )
	{
		String value = getParameter2( parameter );
		
		return (( value == null ) ? defaultValue : value );
	}

	/**
	 * The value of a numeric parameter; one that is not a number is reported under its name.
	 */
	private static int parseInt( String name, String value )
		throws ESocketConfigException
	{
		try
		{
			return Integer.parseInt( value );

		} catch ( NumberFormatException e )
		{
			throw new ESocketConfigException( "Bad " + name + ": " + value );
		}
	}

	/**
	 * Obtain the value of a client parameter.
	 *
	 * @param name the name of the parameter to be set
	 */
	protected String getParameter2( String name )
	{
		if ( this.parameters == null )
			return null;

		if ( parameters instanceof Hashtable )
			return (String) ((Hashtable) parameters ).get( name );

		else if ( this.parameters instanceof Applet )
			return ((Applet)this.parameters).getParameter( name );

		return null;
	}

	/**
	 * If the name cannot be resolved, the name itself is returned unchanged.
	 */
	private String resolveHostAddress( String host )
		throws IOException
	{
		try
		{
			InetAddress[] addresses = InetAddress.getAllByName( host );
			for ( int i = 0; i < addresses.length; i++ )
			{
				addresses[i].getHostAddress();
			}

		} catch ( UnknownHostException e )
		{
			return host;
		}

		return InetAddress.getByName( host).getHostAddress();
	}

	/**
	 * Starts the keep-alive pinger thread.
	 */
	private Thread startPinger()
	{
		Thread t = new Thread( new PingTask( this ));
		t.setDaemon( true );
		t.start();
		return t;
	}
	
	/**
	 * These static accessors expose private fields to other classes in the package.
	 */
	static int getPingInterval(HttpClientSocket socket) {
		return socket.pingInterval;
	}

	static boolean isDebugConnect(HttpClientSocket socket) {
		return socket.debugConnect;
	}

	static int getConnectionId(HttpClientSocket socket) {
		return socket.connectionId;
	}

	static Hashtable getSendHeaders(HttpClientSocket socket) {
		return socket.sendHeaders;
	}

	static Hashtable setSendHeaders(HttpClientSocket socket, Hashtable headers) {
		socket.sendHeaders = headers;
		return headers;
	}

	static Hashtable getBaseHeaders(HttpClientSocket socket) {
		return socket.baseHeaders;
	}

	static boolean isClosed(HttpClientSocket socket) {
		return socket.closed;
	}

	static URL getUrl(HttpClientSocket socket) {
		return socket.url;
	}

	static long getLastReceiveTime(HttpClientSocket socket) {
		return socket.getLastReceiveTime();
	}

	static boolean isDebugThread(HttpClientSocket socket) {
		return socket.debugThread;
	}

	static int getRetryAttempts(HttpClientSocket socket) {
		return socket.retryAttempts;
	}

	static int getRequestSize(HttpClientSocket socket) {
		return socket.requestSize;
	}
	static Hashtable getPingHeaders(HttpClientSocket socket) {
		return socket.pingHeaders;
	}
	static Hashtable setPingHeaders(HttpClientSocket socket, Hashtable headers) {
		socket.pingHeaders = headers;
		return headers;
	}
	static URL getExistUrl(HttpClientSocket socket) {
		return socket.existUrl;
	}
	static boolean isDebugSend(HttpClientSocket socket) {
		return socket.debugSend;
	}
	static void setLastReceiveTime(HttpClientSocket socket,long time) {
		socket.setLastReceiveTime(time);
	}
	
	static int getRetryDelay(HttpClientSocket socket) {
		return socket.retryDelay;
	}
}
