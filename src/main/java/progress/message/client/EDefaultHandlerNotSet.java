package progress.message.client;

// The connection has no message handler.
public class EDefaultHandlerNotSet extends EGeneralException
{
    public EDefaultHandlerNotSet(String message)
    {
        super(message);
    }
}
