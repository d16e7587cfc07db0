/*
 * Hands queued envelopes to their handlers one at a time, in the order they were added, on one
 * daemon thread. addElement appends an (envelope, handler) pair and starts that thread if none
 * runs. run takes pairs under the lock and calls the handler outside it, so adding never waits on
 * a handler. stop empties the queue and clears thread, which the running thread takes as its cue
 * to exit; a later addElement starts a fresh thread.
 */
package progress.message.zclient;

import java.util.LinkedList;

/**
 * The messages a MessageHandler has yet to hand on, each with its handler, and the thread that
 * hands them on in order. The thread starts with the first message and ends when stopped.
 */
public class MessageQueue implements Runnable
{
    private final MessageHandler owner;
    private final LinkedList entries = new LinkedList();
    private Thread thread = null;

    MessageQueue(MessageHandler owner)
    {
        this.owner = owner;
    }

    public synchronized void addElement(Envelope envelope, IMessageHandler handler)
    {
        entries.addLast(new Object[] {envelope, handler});
        if (thread == null)
        {
            thread = new Thread(this, "MessageQueue " + owner.getName());
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    public synchronized int size()
    {
        return entries.size();
    }

    synchronized void stop()
    {
        entries.clear();
        thread = null;
        notifyAll();
    }

    public void run()
    {
        while (true)
        {
            Object[] entry;
            synchronized (this)
            {
                try
                {
                    // The wait ends when work arrives, or when stop has made this thread no longer
                    // the current one.
                    while (thread == Thread.currentThread() && entries.isEmpty())
                        wait();
                }
                catch (InterruptedException e)
                {
                    return;
                }
                if (thread != Thread.currentThread())
                    return;
                entry = (Object[]) entries.removeFirst();
            }
            try
            {
                ((IMessageHandler) entry[1]).handleMessage(owner.getSession(), (Envelope) entry[0]);
            }
            catch (RuntimeException e)
            {
                // A handler's runtime failure is logged, and the loop goes on with the next pair.
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }
}
