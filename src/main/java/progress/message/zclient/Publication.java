package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * A sent frame whose answer is awaited.
 */
public class Publication extends Job
{
    public Publication(Connection connection, IMgram mgram)
    {
    }
}
