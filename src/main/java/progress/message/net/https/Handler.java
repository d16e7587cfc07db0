package progress.message.net.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import progress.message.net.https.client.HTTPSURLConnection;

/**
 * The bundled https: handler: its connections are HTTPSURLConnections, which speak HTTP/1.0 over the
 * SSL sockets of ProgressSocketFactory.getFactory(1). Its name follows the JDK's convention, so
 * -Djava.protocol.handler.pkgs=progress.message.net makes it the handler of every https: URL;
 * HTTPSURLStreamHandlerFactory gives it too.
 */
public class Handler extends URLStreamHandler
{
	protected URLConnection openConnection(URL url) throws IOException
	{
		return new HTTPSURLConnection(url);
	}

	protected int getDefaultPort()
	{
		return 443;
	}
}
