package progress.message.jimpl;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * The default handler of a session's own connection. Its consumers deliver through connections of
 * their own, so a message that reaches it has no consumer and is left to the broker.
 */
class SessionMessageHandler implements IMessageHandler
{
    private final Session session;

    SessionMessageHandler(Session session, AccessMarker marker)
    {
        this.session = session;
    }

    public void handleMessage(progress.message.zclient.Session zSession, Envelope envelope)
    {
    }
}
