/*
 * Part of the stand-in HTTP tunnel acceptor (see HttpServerSocket): one tunnel session, which the
 * broker sees as the socket of a link. Its input is what the client posts to /SC/Exist; its output
 * goes back in the answers to /SC/ReqData.
 */
package progress.message.net.http.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.LinkedList;

import progress.message.net.ProgressSocket;

class TunnelSession extends ProgressSocket
{
    final int id;
    private long lastHeard = System.currentTimeMillis();
    private boolean ended = false;

    /** client to broker: the bodies taken and not yet read, and the number of the last one */
    private final LinkedList upstream = new LinkedList();
    private byte[] current = null;
    private int position = 0;
    private int lastTaken = 0;

    /** broker to client: bytes written and not yet in an answer */
    private final ByteArrayOutputStream downstream = new ByteArrayOutputStream();
    /** the bytes of the last answer until it is written, and their number */
    private byte[] pending = null;
    private int lastSent = 0;

    TunnelSession(int id)
    {
        this.id = id;
    }

    synchronized void heard()
    {
        lastHeard = System.currentTimeMillis();
    }

    synchronized long silentFor()
    {
        return System.currentTimeMillis() - lastHeard;
    }

    /**
     * The body of the client's request with this sequence number; a number already taken is dropped.
     */
    synchronized void take(int sequenceNumber, byte[] data)
    {
        if (ended || sequenceNumber <= lastTaken)
            return;
        lastTaken = sequenceNumber;
        upstream.addLast(data);
        notifyAll();
    }

    /**
     * Waits at most millis for bytes to send; gives their number and the bytes, or null. The bytes
     * are given again, under the same number, until delivered() is told they were written.
     */
    synchronized Object[] poll(long millis) throws InterruptedException
    {
        long until = System.currentTimeMillis() + millis;
        long left;
        while (pending == null && downstream.size() == 0 && !ended
            && (left = until - System.currentTimeMillis()) > 0)
            wait(left);
        if (pending == null && downstream.size() > 0)
        {
            pending = downstream.toByteArray();
            downstream.reset();
            lastSent++;
        }
        return pending == null ? null : new Object[] {Integer.valueOf(lastSent), pending};
    }

    synchronized void delivered(byte[] data)
    {
        if (pending == data)
            pending = null;
    }

    /**
     * Ended, with nothing left to send.
     */
    synchronized boolean isDone()
    {
        return ended && pending == null && downstream.size() == 0;
    }

    public InputStream getInputStream()
    {
        return new InputStream()
        {
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                return TunnelSession.this.read(b, off, len);
            }
        };
    }

    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                TunnelSession.this.write(b, off, len);
            }
        };
    }

    /**
     * Ends the session; what was written is still sent, and the reader gets the rest of its bytes
     * and then the end of the stream.
     */
    public synchronized void close()
    {
        ended = true;
        notifyAll();
    }

    private synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        while (current == null || position == current.length)
        {
            if (!upstream.isEmpty())
            {
                current = (byte[]) upstream.removeFirst();
                position = 0;
            }
            else if (ended)
            {
                return -1;
            }
            else
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException();
                }
            }
        }
        int count = Math.min(len, current.length - position);
        System.arraycopy(current, position, b, off, count);
        position += count;
        return count;
    }

    private synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (ended)
            throw new SocketException("Socket is closed");
        downstream.write(b, off, len);
        notifyAll();
    }
}
