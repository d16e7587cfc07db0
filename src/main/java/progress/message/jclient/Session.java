package progress.message.jclient;

/**
 * A session of this client library.
 */
public interface Session extends javax.jms.Session
{
}
