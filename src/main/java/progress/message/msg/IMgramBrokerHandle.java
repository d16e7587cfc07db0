package progress.message.msg;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * The broker's view of a frame that message protection signs.
 */
public interface IMgramBrokerHandle
{
    public void macMessageWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException;

    public void macHeaderWithMessageKey(IMessageProtection protection) throws ESecurityGeneralException;
}
