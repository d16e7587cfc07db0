package progress.message.net.http.client.tunnel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * The client-to-broker half of the tunnel. Written bytes are kept until flush, or until
 * HTTP_REQUEST_SIZE bytes are waiting, and then posted to /SC/Exist as the body of one request,
 * with the ConnectionId and a SequenceNumber (1, 2, 3, ...). A request that fails on the way is
 * sent again after the retry delay, under the same SequenceNumber, at most HTTP_RETRY_ATTEMPTS
 * times; the broker takes each number once and answers 200. Any other answer, or a 404 (the
 * broker does not know the connection), fails the write at once.
 */
class RequestOutputStream extends OutputStream
{
	private HttpClientSocket socket = null;
	private int connectionId = -1;

	private byte[] buffer = null;
	private int count = 0;

	// number of the last request posted
	private int sequenceNumber = 0;

	RequestOutputStream( HttpClientSocket socket, int connectionId )
	{
		this.socket = socket;
		this.connectionId = connectionId;
		this.buffer = new byte[HttpClientSocket.getRequestSize( socket )];
	}

	public void write( int b )
		throws IOException
	{
		write( new byte[] { (byte) b }, 0, 1 );
	}

	public synchronized void write( byte[] b, int off, int len )
		throws IOException
	{
		if ( HttpClientSocket.isClosed( socket ))
			throw new IOException( prAccessor.getString("STR003"));

		while ( len > 0 )
		{
			int n = Math.min( len, buffer.length - count );
			System.arraycopy( b, off, buffer, count, n );
			count += n;
			off += n;
			len -= n;

			if ( count == buffer.length )
				flush();
		}
	}

	public synchronized void flush()
		throws IOException
	{
		if ( count == 0 )
			return;

		if ( HttpClientSocket.isClosed( socket ))
			throw new IOException( prAccessor.getString("STR003"));

		post();
		count = 0;
	}

	/**
	 * The socket closes its tunnel itself; what was not flushed is dropped.
	 */
	public synchronized void close()
	{
		count = 0;
	}

	private void post()
		throws IOException
	{
		// The headers are made once and kept on the socket.
		Hashtable headers = HttpClientSocket.getSendHeaders( socket );
		if ( headers == null )
		{
			headers = socket.getRequestHeaders();
			headers.put( HttpClientSocket.SONIC_HEADER_CONNECTION_ID, String.valueOf( connectionId ));
			HttpClientSocket.setSendHeaders( socket, headers );
		}
		headers.put( HttpClientSocket.SONIC_HEADER_SEQUENCE_NUMBER, String.valueOf( ++sequenceNumber ));
		headers.put( HttpClientSocket.HTTP_HEADER_CONTENT_LENGTH, String.valueOf( count ));

		int retryCount = 0;
		while ( true )
		{
			URLConnection conn = null;
			int statusCode;
			try
			{
				if ( HttpClientSocket.isDebugSend( socket ))
					System.out.println ( "HTTP_DEBUG_SEND: ConnId = " + connectionId
						+ " posting " + count + " bytes, sequence number " + sequenceNumber );

				conn = socket.openConnection( HttpClientSocket.getExistUrl( socket ), headers );

				OutputStream os = conn.getOutputStream();
				os.write( buffer, 0, count );
				os.flush();

				socket.closeOutputStream( os );

				InputStream is = conn.getInputStream();
				statusCode = socket.getResponseCode2( conn );
				socket.skipResponse( is, socket.getContentLength( conn ));
				socket.releaseConnection( conn );

			} catch ( FileNotFoundException e )
			{
				socket.disconnect2( conn );
				throw e;

			} catch ( IOException e )
			{
				socket.disconnect2( conn );
				retryCount++;
				if ( retryCount > HttpClientSocket.getRetryAttempts( socket ) || HttpClientSocket.isClosed( socket ))
					throw e;

				if ( HttpClientSocket.isDebugSend( socket ))
					System.out.println ( "HTTP_DEBUG_SEND: ConnId = " + connectionId
						+ " post failed: " + e + ", retryCount: " + retryCount );
				try
				{
					Thread.sleep( HttpClientSocket.getRetryDelay( socket ));

				} catch ( InterruptedException ie )
				{
					throw new InterruptedIOException();
				}
				continue;
			}

			if ( statusCode != HttpURLConnection.HTTP_OK )
				throw new IOException( prAccessor.getString("STR001"));

			return;
		}
	}
}
