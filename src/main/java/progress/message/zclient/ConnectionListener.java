package progress.message.zclient;

/**
 * Told when a connection managed by a ConnectionManager connects or ends.
 */
public interface ConnectionListener
{
    public void connected(Connection connection);

    public void disconnected(Connection connection, String reason, int errorType);
}
