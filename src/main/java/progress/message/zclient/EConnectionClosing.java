package progress.message.zclient;

import progress.message.client.ENetworkFailure;

// The connection is being closed, so the operation cannot complete.
public class EConnectionClosing extends ENetworkFailure
{
    public EConnectionClosing()
    {
    }
}
