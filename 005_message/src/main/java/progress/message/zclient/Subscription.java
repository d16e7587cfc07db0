package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A subscription the broker keeps for a connection.
 */
public class Subscription
{
    private final Session session;
    private final long id;
    private final String subject;
    private final String selector;

    Subscription(Session session, long id, String subject, String selector)
    {
        this.session = session;
        this.id = id;
        this.subject = subject;
        this.selector = selector;
    }

    long getId()
    {
        return id;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getSelector()
    {
        return selector;
    }

    /**
     * Ends the subscription at the broker; what it held for it is dropped.
     */
    public void cancel() throws EGeneralException
    {
        session.cancel(this);
    }
}
