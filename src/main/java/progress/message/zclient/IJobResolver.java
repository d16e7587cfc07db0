package progress.message.zclient;

/**
 * Told when a job it waits for has finished.
 */
public interface IJobResolver
{
    public void resolveJob(Job job);
}
