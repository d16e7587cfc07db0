package progress.message.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Opens TCP connections through a web proxy's tunnel (HTTP CONNECT).
 */
public final class TCPProxy
{
    /**
     * A socket connected to host:port through the proxy; what is written to it after the proxy's
     * answer goes to the host.
     */
    public static Socket connectProxy(String host, int port, String proxyHost, int proxyPort) throws IOException
    {
        Socket socket = new Socket(proxyHost, proxyPort);
        try
        {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n\r\n")
                .getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            while (readLine(in).length() > 0)
                ;
            if (!status.matches("HTTP/\\d\\.\\d 2\\d\\d.*"))
                throw new IOException("Proxy " + proxyHost + ":" + proxyPort + " refused the tunnel to " + host + ":"
                    + port + ": " + status);
            return socket;
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    /**
     * A header line, read one byte at a time so that nothing after the headers is taken.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0)
                throw new EOFException("The proxy closed the connection");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
