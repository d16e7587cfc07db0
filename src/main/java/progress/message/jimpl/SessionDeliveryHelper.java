package progress.message.jimpl;

import java.util.LinkedList;

import progress.message.zclient.Envelope;

/**
 * The messages a session's consumers dropped (no-local or not selected) and that its acknowledge
 * processor acknowledges, away from the thread that dropped them.
 */
class SessionDeliveryHelper
{
    private final LinkedList acks = new LinkedList();

    SessionDeliveryHelper(Session session)
    {
    }

    synchronized void acknowledgeLater(MessageConsumer consumer, Envelope envelope)
    {
        acks.addLast(new Object[] {consumer, envelope});
        notifyAll();
    }

    synchronized Object[] nextAcknowledgement() throws InterruptedException
    {
        while (acks.isEmpty())
            wait();
        return (Object[]) acks.removeFirst();
    }
}
