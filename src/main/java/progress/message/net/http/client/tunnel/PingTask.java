package progress.message.net.http.client.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * Keeps an idle tunnel alive. When nothing has come from the broker for the ping interval it was
 * given at connect time (seconds), a ping is posted to /SC/Exist: the ConnectionId and the
 * PING_REQUEST_HDR header, with the usual one-byte body, which the broker takes as a sign of life
 * and answers 200. A failed ping is not retried; the next one follows an interval later. Ends
 * when the socket closes (which interrupts it); an interval of 0 or less means no pings.
 */
class PingTask implements Runnable
{
	private HttpClientSocket socket = null;

	PingTask( HttpClientSocket socket )
	{
		this.socket = socket;
	}

	public void run()
	{
		long interval = HttpClientSocket.getPingInterval( socket ) * 1000L;
		if ( interval <= 0 )
			return;

		long lastPing = System.currentTimeMillis();
		try
		{
			while ( !HttpClientSocket.isClosed( socket ))
			{
				long idleSince = Math.max( lastPing, HttpClientSocket.getLastReceiveTime( socket ));
				long wait = idleSince + interval - System.currentTimeMillis();
				if ( wait > 0 )
				{
					Thread.sleep( wait );
					continue;
				}
				lastPing = System.currentTimeMillis();
				ping();
			}
		} catch ( InterruptedException e )
		{
			// the socket is closing
		}
	}

	private void ping()
	{
		Hashtable headers = HttpClientSocket.getPingHeaders( socket );
		if ( headers == null )
		{
			headers = socket.getRequestHeaders();
			headers.put( HttpClientSocket.SONIC_HEADER_CONNECTION_ID,
				String.valueOf( HttpClientSocket.getConnectionId( socket )));
			headers.put( HttpClientSocket.PING_REQUEST_HDR, "true" );
			headers.put( HttpClientSocket.HTTP_HEADER_CONTENT_LENGTH, "1" );
			HttpClientSocket.setPingHeaders( socket, headers );
		}

		if ( HttpClientSocket.isDebugThread( socket ))
			System.out.println ( "HTTP_DEBUG_THREAD: " + Thread.currentThread().getName()
				+ " pinging the broker, connection id = " + HttpClientSocket.getConnectionId( socket ));

		URLConnection conn = null;
		try
		{
			conn = socket.openConnection( HttpClientSocket.getExistUrl( socket ), headers );

			OutputStream os = conn.getOutputStream();
			os.write(1);
			os.flush();

			socket.closeOutputStream( os );

			InputStream is = conn.getInputStream();
			socket.getResponseCode2( conn );
			socket.skipResponse( is, socket.getContentLength( conn ));
			socket.releaseConnection( conn );

		} catch ( IOException e )
		{
			socket.disconnect2( conn );
			if ( HttpClientSocket.isDebugThread( socket ))
				System.out.println ( "HTTP_DEBUG_THREAD: ping failed: " + e );
		}
	}
}
