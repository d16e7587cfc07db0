package progress.message.zclient;

import progress.message.client.EGeneralException;

// The broker holds back the sender by flow control.
public class EFlowControlException extends EGeneralException
{
    public EFlowControlException(String message)
    {
        super(message);
    }
}
