package progress.message.jimpl;

/**
 * A queue rebuilt from the name a message header kept.
 */
public class Queue extends progress.message.jclient.Queue
{
    /**
     * @param internal kept for the callers that pass it
     */
    public Queue(String name, boolean internal)
    {
        super(name);
    }
}
