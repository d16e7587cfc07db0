package progress.message.jimpl;

import java.util.LinkedList;

/**
 * The messages a consumer received and has not handed on yet, in order. Receivers wait on it.
 */
class ReceivedMessages
{
    private final LinkedList messages = new LinkedList();

    synchronized void add(Message m)
    {
        messages.addLast(m);
        notifyAll();
    }

    synchronized Message nextMessageIfAny()
    {
        return messages.isEmpty() ? null : (Message) messages.removeFirst();
    }

    /**
     * Puts a message back at the head, to be handed on again first.
     */
    synchronized void requeue(Message m)
    {
        messages.addFirst(m);
        notifyAll();
    }

    synchronized int size()
    {
        return messages.size();
    }

    synchronized Message[] removeAllMessages()
    {
        Message[] all = (Message[]) messages.toArray(new Message[messages.size()]);
        messages.clear();
        return all;
    }
}
