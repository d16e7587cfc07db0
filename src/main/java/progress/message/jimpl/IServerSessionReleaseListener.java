package progress.message.jimpl;

/**
 * Told when a session that served a connection consumer may go back to its pool.
 */
public interface IServerSessionReleaseListener
{
    public void okToClose(Session session);
}
