package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.MgramFactory;

/**
 * A subscription the broker keeps for a connection.
 */
public class Subscription
{
    private final Session session;
    private long id;
    private final String subject;
    private final String selector;
    /** the control operation and arguments that register it with the broker; 0 for one only listed */
    private final int op;
    private final Object[] request;
    /** the messages of a queue receiver asked for and not delivered yet */
    private int granted = 0;

    Subscription(Session session, long id, String subject, String selector)
    {
        this(session, subject, selector, 0, null);
        this.id = id;
    }

    Subscription(Session session, String subject, String selector, int op, Object[] request)
    {
        this.session = session;
        this.subject = subject;
        this.selector = selector;
        this.op = op;
        this.request = request;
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

    /**
     * Registers the subscription with the broker, or again after a reconnect: it gets a new id, and
     * a queue receiver asks again for the messages it was still owed.
     */
    void register() throws EGeneralException
    {
        id = session.register(op, request);
        int owed;
        synchronized (this)
        {
            owed = granted;
            granted = 0;
        }
        if (owed > 0)
            session.requestMessages(this, owed);
    }

    boolean isQueueReceiver()
    {
        return op == MgramFactory.OP_QUEUE_RECEIVER;
    }

    synchronized void grant(int count)
    {
        granted += count;
    }
}
