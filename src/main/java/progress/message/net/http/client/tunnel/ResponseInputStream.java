package progress.message.net.http.client.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * The broker-to-client half of the tunnel: the bodies of the data responses, in the order the
 * requester thread adds them. A reader blocks until data arrives; once the stream is marked ended
 * (or the requester thread is gone) and what was added has been read, read returns -1.
 */
class ResponseInputStream extends InputStream
{
	private HttpClientSocket socket = null;

	// chunks not yet read, and the one being read
	private LinkedList chunks = new LinkedList();
	private byte[] current = null;
	private int position = 0;

	private boolean ended = false;

	ResponseInputStream( HttpClientSocket socket )
	{
		this.socket = socket;
	}

	synchronized void addData( byte[] data )
	{
		if ( ended )
			return;

		chunks.addLast( data );
		notifyAll();
	}

	synchronized void markEnd()
	{
		ended = true;
		notifyAll();
	}

	public int read()
		throws IOException
	{
		byte[] b = new byte[1];
		return ( read( b, 0, 1 ) < 0 ) ? -1 : ( b[0] & 0xff );
	}

	public synchronized int read( byte[] b, int off, int len )
		throws IOException
	{
		if ( len == 0 )
			return 0;

		while ( current == null || position == current.length )
		{
			if ( !chunks.isEmpty() )
			{
				current = (byte[]) chunks.removeFirst();
				position = 0;

			} else if ( ended || !socket.isRequesterAlive() )
			{
				return -1;

			} else
			{
				try
				{
					// wakes up now and then to see whether the requester thread is still there
					wait( 1000 );

				} catch ( InterruptedException e )
				{
					throw new InterruptedIOException();
				}
			}
		}

		int count = Math.min( len, current.length - position );
		System.arraycopy( current, position, b, off, count );
		position += count;
		return count;
	}

	/**
	 * Drops what was not read; later reads return -1.
	 */
	public synchronized void close()
	{
		chunks.clear();
		current = null;
		markEnd();
	}
}
