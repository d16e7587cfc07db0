package progress.message.jimpl;

import progress.message.client.EGeneralException;
import progress.message.zclient.MessageHandler;

/**
 * The handler of the short-lived connection that ends a durable subscription; nothing is
 * delivered to it.
 */
class UnsubscribeConnectionHandler extends MessageHandler
{
    UnsubscribeConnectionHandler(Session session, AccessMarker marker) throws EGeneralException
    {
        super(null, false, false);
        setName("Unsubscribe handler");
    }
}
