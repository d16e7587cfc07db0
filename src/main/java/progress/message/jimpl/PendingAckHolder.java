package progress.message.jimpl;

/**
 * The one received message of a session whose acknowledgement waits for the next receive.
 */
class PendingAckHolder
{
    private Message pending = null;

    PendingAckHolder(Session session)
    {
    }

    Message getPending()
    {
        return pending;
    }

    void setPending(Message message)
    {
        pending = message;
    }
}
