package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.util.DebugState;

/**
 * Delivers the messages that arrive on a connection: each to the handler bound to a pattern its
 * subject matches, else to the default handler. Handlers run on the thread of its message queue,
 * never on the link's reader.
 */
public class MessageHandler extends DebugObject
{
    private IMessageHandler handler;
    private final boolean ownSession;
    private String name = null;
    private boolean guaranteed = false;
    private Session session = null;
    private final SubjectSpace bindings = new DefaultSubjectSpace();
    private final MessageQueue queue = new MessageQueue(this);

    /**
     * @param handler the default handler, or null
     * @param ownSession whether the handler gets a session of its own on the connection it serves
     * @param queued kept for the callers that pass it; every handler here delivers through its queue
     */
    public MessageHandler(IMessageHandler handler, boolean ownSession, boolean queued) throws EGeneralException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "MessageHandler" : null);
        this.handler = handler;
        this.ownSession = ownSession;
    }

    void attach(Connection connection) throws EGeneralException
    {
        if (ownSession)
            session = new Session(connection, false);
    }

    public Session getSession()
    {
        return session;
    }

    public void setName(String name)
    {
        this.name = name;
        if (debugEnabled)
            debugName(name);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Messages for a guaranteed handler stay with the broker until they are acknowledged.
     */
    public void setGuaranteed(boolean guaranteed)
    {
        this.guaranteed = guaranteed;
    }

    public boolean isGuaranteed()
    {
        return guaranteed;
    }

    /**
     * Whether this handler filters what it delivers itself, or leaves that to its handlers. deliver
     * does no filtering of its own, so either way there is nothing to switch.
     */
    void filterInternal(boolean filter)
    {
    }

    public void replaceHandler(IMessageHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Binds a handler to the topic of a subject (its routing node prefix dropped).
     */
    public void bind(String subject, IMessageHandler h) throws EGeneralException
    {
        bindings.put(SubjectUtil.getSubjectTopic(subject), h);
    }

    public void unbind(String subject, IMessageHandler h) throws EGeneralException
    {
        bindings.remove(SubjectUtil.getSubjectTopic(subject));
    }

    public MessageQueue getMessageQueue()
    {
        return queue;
    }

    public int getQueueSize()
    {
        return queue.size();
    }

    void deliver(Envelope envelope)
    {
        String subject = envelope.getMessage().getSubject();
        IMessageHandler h = subject == null ? null : (IMessageHandler) bindings.lookup(subject);
        if (h == null)
            h = handler;
        if (h != null)
            queue.addElement(envelope, h);
        else if (debugEnabled)
            debug("no handler for " + subject);
    }

    /**
     * Delivers a received message again under another destination address, its subject already
     * set to match: a directed message, its directed prefix stripped.
     */
    void redispatch(Envelope envelope, byte[] matchVector, int fmt)
    {
        envelope.getMgramV25().setDestinationAddress(matchVector, fmt);
        deliver(envelope);
    }

    void stop()
    {
        queue.stop();
    }
}
