package progress.message.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * An SSL provider's server socket.
 */
public interface ISSLServerSocket
{
    ISSLSocket accept()
        throws IOException;

    ServerSocket getImpl();
}
