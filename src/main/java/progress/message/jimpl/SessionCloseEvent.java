/*
 * An event whose source, as returned by getSource, is the closing session.
 */
package progress.message.jimpl;

import java.util.EventObject;

/**
 * A session is closing.
 */
public class SessionCloseEvent extends EventObject
{
    public SessionCloseEvent(Session session)
    {
        super(session);
    }
}
