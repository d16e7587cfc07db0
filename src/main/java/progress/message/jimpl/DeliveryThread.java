package progress.message.jimpl;

/**
 * Runs a session's delivery loop, which hands received messages to the consumers' listeners.
 */
class DeliveryThread extends Thread
{
    private final Session session;
    private volatile boolean stopped = false;

    DeliveryThread(Session session)
    {
        super("Session delivery");
        this.session = session;
    }

    public void run()
    {
        try
        {
            session.run();
        }
        finally
        {
            Session.setDeliveryThreadExited(session, true);
            Object lock = session.getCloseLock();
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }

    boolean isStopped()
    {
        return stopped;
    }

    /**
     * Asks the loop to end.
     */
    void setStopped()
    {
        stopped = true;
        Session.signalStopFor(session);
    }
}
