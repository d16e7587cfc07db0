package progress.message.jimpl;

import java.security.Principal;

import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;

/**
 * The sender-side local store of a connection: the connections it makes keep what they send while
 * the broker cannot be reached.
 */
public interface IPSControl
{
    public progress.message.zclient.Connection createZConnection(String appId, Principal user, MessageHandler handler)
        throws EGeneralException, EDefaultHandlerNotSet, EInvalidApplicationId, EInvalidUserId;

    public void setRejectionListener(RejectionListener listener);
}
