package progress.message.zclient;

/**
 * Lets the ping thread run while a ping interval is set; setting one wakes it.
 */
class PingIntervalGate
{
    private long interval = 0;

    synchronized void setPingInterval(long millis)
    {
        interval = millis;
        notifyAll();
    }

    synchronized boolean isPingDue()
    {
        return interval > 0;
    }

    synchronized long getPingInterval()
    {
        return interval;
    }
}
