package progress.message.jclient;

/**
 * Told of the messages the broker refuses when a connection's local store sends them.
 */
public interface RejectionListener
{
}
