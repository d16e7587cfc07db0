package progress.message.client;

// A wait for the broker's reply timed out.
public class ETimeout extends EGeneralException
{
    public ETimeout(String message)
    {
        super(message);
    }
}
