package progress.message.jimpl;

/**
 * A topic rebuilt from the name a message header kept.
 */
public class Topic extends progress.message.jclient.Topic
{
    /**
     * @param internal kept for the callers that pass it
     */
    public Topic(String name, boolean internal)
    {
        super(name);
    }
}
