package progress.message.client;

// A required argument was null.
public class EParameterIsNull extends EGeneralException
{
    public EParameterIsNull(String message)
    {
        super(message);
    }
}
