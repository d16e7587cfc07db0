/*
 * Stand-in for the broker's HTTP tunnel acceptor, which this project does not hold. A small
 * HTTP/1.1 server (java.net only) that speaks the server half of the tunnel that
 * progress.message.net.http.client.tunnel.HttpClientSocket opens. Every request is a POST:
 *   /SC/New      a new session: 200 with its ConnectionId and the ping interval (seconds)
 *   /SC/ReqData  held until the broker writes or a ping interval passes; then 200 with the bytes
 *                and SequenceNumber n (1, 2, 3, ...; bytes whose response could not be written go
 *                again under the same number), else 204
 *   /SC/Exist    a ping (HttpClientSocket.PING_REQUEST_HDR), or the next bytes of the client
 *                under SequenceNumber n (a number already taken is dropped); 200
 *   /SC/Close    the session ends; 200
 * An unknown ConnectionId, or a session whose broker side has closed and whose bytes are all
 * sent, gets 404, which ends the client's stream. A session of which nothing is heard for three
 * ping intervals ends. accept() gives each new session as a ProgressSocket whose streams carry its
 * bytes, so the stand-in broker serves it as it serves a TCP link.
 * The same server speaks the HTTPS tunnel over the connections of an SSL acceptor (see
 * progress.message.net.https.server.HttpsServerSocketFactory). Its client reads the bytes of a
 * /SC/ReqData answer after a 4-byte big-endian length (HttpsClientSocket.getContentLength), a 204
 * included, so those answers carry that length first.
 */
package progress.message.net.http.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.HttpClientSocket;

public class HttpServerSocket extends ProgressServerSocket implements Runnable
{
    /** the ping interval given to clients, in seconds; a data request is held at most this long */
    static final int PING_INTERVAL = 30;

    private static final String CONNECTION_ID = HttpClientSocket.SONIC_HEADER_CONNECTION_ID.toLowerCase();
    private static final String SEQUENCE_NUMBER = HttpClientSocket.SONIC_HEADER_SEQUENCE_NUMBER.toLowerCase();
    private static final String PING = HttpClientSocket.PING_REQUEST_HDR.toLowerCase();

    /** sessions by connection id */
    private final Hashtable sessions = new Hashtable();
    /** new sessions that accept() has not given out yet */
    private final LinkedList accepted = new LinkedList();
    /** the HTTP connections waiting for their next request */
    private final List connections = new ArrayList();
    private int nextId = 0;
    private volatile boolean closed = false;
    /** the acceptor of the connections the requests come on */
    private final ProgressServerSocket transport;
    /** whether data answers carry their length first (HTTPS) */
    private final boolean framed;

    public HttpServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException
    {
        this(ProgressSocketFactory.getFactory(ProgressSocketFactory.TCP)
            .createProgressServerSocket(null, port, backlog, bindAddress), false);
    }

    public HttpServerSocket(ProgressServerSocket transport, boolean framed)
    {
        this.transport = transport;
        this.framed = framed;
        Thread t = new Thread(this, "HTTP tunnel acceptor " + transport.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public int getLocalPort()
    {
        return transport.getLocalPort();
    }

    public ProgressSocket accept() throws IOException
    {
        synchronized (accepted)
        {
            try
            {
                while (accepted.isEmpty() && !closed)
                    accepted.wait();
            }
            catch (InterruptedException e)
            {
                throw new InterruptedIOException();
            }
            if (closed)
                throw new SocketException("Socket is closed");
            return (ProgressSocket) accepted.removeFirst();
        }
    }

    /**
     * Stops listening and ends every session; the HTTP connections close once their request in
     * progress is answered (a waiting data request gets 404), the waiting ones at once.
     */
    public void close() throws IOException
    {
        closed = true;
        synchronized (accepted)
        {
            accepted.notifyAll();
        }
        transport.close();
        List all;
        synchronized (sessions)
        {
            all = new ArrayList(sessions.values());
        }
        for (Iterator it = all.iterator(); it.hasNext();)
            ((TunnelSession) it.next()).close();
        synchronized (connections)
        {
            for (Iterator it = connections.iterator(); it.hasNext();)
            {
                try
                {
                    ((ProgressSocket) it.next()).close();
                }
                catch (IOException e) {}
            }
        }
    }

    /**
     * Accepts HTTP connections, each served on a thread of its own.
     */
    public void run()
    {
        while (!closed)
        {
            try
            {
                final ProgressSocket socket = transport.accept();
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        serve(socket);
                    }
                }, "HTTP tunnel connection");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (!closed)
                    System.err.println("HTTP tunnel: accept failed: " + e);
            }
        }
    }

    /**
     * Reads the requests of one connection (request line, headers, a Content-Length body) and
     * answers each, until either side closes it.
     */
    private void serve(ProgressSocket socket)
    {
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String request;
            while ((request = next(socket, in)) != null)
            {
                if (request.length() == 0)
                    continue;
                String[] parts = request.split(" ");
                Hashtable headers = new Hashtable();
                for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in))
                {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String length = (String) headers.get("content-length");
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                new DataInputStream(in).readFully(body);
                String connection = (String) headers.get("connection");
                boolean keepAlive = parts.length > 2 && parts[2].equals("HTTP/1.1")
                    ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection);
                handle(parts.length > 1 ? parts[1] : "", headers, body, out, keepAlive);
                if (!keepAlive)
                    break;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * The next request line of a connection; null at its end or once the server is closed.
     */
    private String next(ProgressSocket socket, InputStream in) throws IOException
    {
        synchronized (connections)
        {
            if (closed)
                return null;
            connections.add(socket);
        }
        try
        {
            return readLine(in);
        }
        finally
        {
            synchronized (connections)
            {
                connections.remove(socket);
            }
        }
    }

    private void handle(String path, Hashtable headers, byte[] body, OutputStream out, boolean keepAlive)
        throws IOException, InterruptedException
    {
        expire();
        if (path.equals(HttpClientSocket.NEW_CONNECTION_URI))
        {
            TunnelSession session;
            synchronized (sessions)
            {
                session = new TunnelSession(++nextId);
                sessions.put(Integer.valueOf(session.id), session);
            }
            synchronized (accepted)
            {
                accepted.add(session);
                accepted.notifyAll();
            }
            respond(out, 200, HttpClientSocket.SONIC_HEADER_CONNECTION_ID + ": " + session.id + "\r\n"
                + HttpClientSocket.SONIC_HEADER_PING_INTERVAL + ": " + PING_INTERVAL + "\r\n", new byte[0], keepAlive);
            return;
        }
        TunnelSession session = null;
        try
        {
            session = (TunnelSession) sessions.get(Integer.valueOf((String) headers.get(CONNECTION_ID)));
        }
        catch (NumberFormatException e) {}
        if (session == null)
        {
            respond(out, 404, "", new byte[0], keepAlive);
            return;
        }
        session.heard();
        if (path.equals(HttpClientSocket.REQUEST_DATA_URI))
        {
            Object[] data = session.poll(PING_INTERVAL * 1000L);
            if (data != null)
            {
                respond(out, 200, HttpClientSocket.SONIC_HEADER_SEQUENCE_NUMBER + ": " + data[0] + "\r\n",
                    frame((byte[]) data[1]), keepAlive);
                session.delivered((byte[]) data[1]);
            }
            else if (session.isDone())
            {
                sessions.remove(Integer.valueOf(session.id));
                respond(out, 404, "", new byte[0], keepAlive);
            }
            else
            {
                respond(out, 204, "", frame(new byte[0]), keepAlive);
            }
        }
        else if (path.equals(HttpClientSocket.EXISTIN_CONNECTION_URI))
        {
            if (headers.get(PING) == null)
                session.take(Integer.parseInt((String) headers.get(SEQUENCE_NUMBER)), body);
            respond(out, 200, "", new byte[0], keepAlive);
        }
        else if (path.equals(HttpClientSocket.CLOSE_CONNECTION_URI))
        {
            sessions.remove(Integer.valueOf(session.id));
            session.close();
            respond(out, 200, "", new byte[0], keepAlive);
        }
        else
        {
            respond(out, 404, "", new byte[0], keepAlive);
        }
    }

    /**
     * Ends the sessions of which nothing was heard for three ping intervals.
     */
    private void expire() throws IOException
    {
        List all;
        synchronized (sessions)
        {
            all = new ArrayList(sessions.values());
        }
        for (Iterator it = all.iterator(); it.hasNext();)
        {
            TunnelSession session = (TunnelSession) it.next();
            if (session.silentFor() > 3 * PING_INTERVAL * 1000L)
            {
                sessions.remove(Integer.valueOf(session.id));
                session.close();
            }
        }
    }

    /**
     * The body of a data answer: the bytes, after their length when framed.
     */
    private byte[] frame(byte[] data)
    {
        return framed ? ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array() : data;
    }

    private static void respond(OutputStream out, int status, String headers, byte[] body, boolean keepAlive)
        throws IOException
    {
        StringBuffer b = new StringBuffer("HTTP/1.1 " + status
            + (status == 200 ? " OK" : status == 204 ? " No Content" : " Not Found") + "\r\n");
        b.append(headers);
        if (status != 204)
            b.append("Content-Length: " + body.length + "\r\n");
        b.append("Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n");
        out.write(b.toString().getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /**
     * A line without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer b = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                return b.length() == 0 ? null : b.toString();
            if (c != '\r')
                b.append((char) c);
        }
        return b.toString();
    }
}
