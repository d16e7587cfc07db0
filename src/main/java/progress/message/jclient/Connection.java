package progress.message.jclient;

/**
 * A connection of this client library to its broker.
 */
public interface Connection extends javax.jms.Connection
{
}
