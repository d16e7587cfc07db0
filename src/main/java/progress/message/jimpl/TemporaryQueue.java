package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A queue that lives as long as its connection; its name carries the number of the connection that
 * made it, so other connections cannot receive from it.
 */
public class TemporaryQueue extends progress.message.jclient.Queue implements javax.jms.TemporaryQueue
{
    static final String PREFIX = "$ISYS.USERS.TemporaryQueues.";

    private final Session session;

    /**
     * @param global kept for the callers that pass it
     */
    public TemporaryQueue(Session session, boolean global, String name) throws JMSException
    {
        super(PREFIX + session.jconnection.getBrokerID() + "." + name);
        this.session = session;
    }

    static boolean isForeignQueue(String name, Connection connection)
    {
        return !name.startsWith(PREFIX + connection.getBrokerID() + ".");
    }

    public void delete() throws JMSException
    {
        session.checkDestinationInUse(this);
    }
}
