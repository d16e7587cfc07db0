package progress.message.client;

// A dropped connection cannot be resumed with its earlier state.
public class EConnectionNotResumable extends EGeneralException
{
    public EConnectionNotResumable(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }
}
