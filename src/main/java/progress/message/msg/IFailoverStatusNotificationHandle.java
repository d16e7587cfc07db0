package progress.message.msg;

/**
 * A broker's notice of its fault tolerant state and the URLs of the pair.
 */
public interface IFailoverStatusNotificationHandle
{
    public int getState();

    public String[] getLocalURLs();

    public String[] getStandbyURLs();
}
