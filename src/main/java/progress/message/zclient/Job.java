package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;

/**
 * A request to the broker that a caller can wait for. The link's reader finishes it with the
 * status and frame the broker answered, keyed by the request's tracking number.
 */
public class Job extends DebugObject
{
    /** the broker's answer: 0 for success, a negative error code otherwise */
    protected int status;

    private boolean finished = false;
    private IMgram reply = null;

    public Job()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "Job" : null);
    }

    public synchronized void join() throws EGeneralException
    {
        try
        {
            while (!finished)
                wait();
        }
        catch (InterruptedException e)
        {
            throw new EInterrupted("Interrupted while waiting for the broker");
        }
    }

    public void join(int seconds) throws EGeneralException
    {
        joinMillis(seconds * 1000L);
    }

    public synchronized void joinMillis(long millis) throws EGeneralException
    {
        long end = System.currentTimeMillis() + millis;
        try
        {
            for (long left = millis; !finished && left > 0; left = end - System.currentTimeMillis())
                wait(left);
        }
        catch (InterruptedException e)
        {
            throw new EInterrupted("Interrupted while waiting for the broker");
        }
        if (!finished)
            throw new ETimeout("No answer in time");
    }

    /**
     * Called once the job has finished.
     */
    public void resolve()
    {
    }

    public void suspend()
    {
    }

    public void start()
    {
    }

    public void cancel()
    {
    }

    void finish(int status, IMgram reply)
    {
        synchronized (this)
        {
            this.status = status;
            this.reply = reply;
            finished = true;
            notifyAll();
        }
        resolve();
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * The frame the broker answered with, or null.
     */
    public IMgram getReply()
    {
        return reply;
    }
}
