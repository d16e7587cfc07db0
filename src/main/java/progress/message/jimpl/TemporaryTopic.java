package progress.message.jimpl;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * A topic that lives as long as its connection; its name carries the number of the connection that
 * made it, so other connections cannot subscribe to it.
 */
public class TemporaryTopic extends progress.message.jclient.Topic implements javax.jms.TemporaryTopic
{
    private static final String PREFIX = SessionConfig.getDirectedSubjectPrefix("TemporaryTopics");
    private static long count = 0;

    private final Session session;

    public TemporaryTopic(Session session) throws JMSException
    {
        super(PREFIX + session.jconnection.getBrokerID() + "." + next());
        this.session = session;
    }

    private static synchronized long next()
    {
        return ++count;
    }

    /**
     * Whether a temporary topic's name belongs to another connection.
     */
    static boolean isForeignTopic(String name, Connection connection)
    {
        return !name.startsWith(PREFIX + connection.getBrokerID() + ".");
    }

    public void delete() throws JMSException
    {
        session.checkDestinationInUse(this);
    }
}
