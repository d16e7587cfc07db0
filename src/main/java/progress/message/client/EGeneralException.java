package progress.message.client;

// Root of the client's checked failures; the error id is the broker's or the caller's code (0 if none).
public class EGeneralException extends Exception
{
    private int errorId;

    public EGeneralException()
    {
    }

    public EGeneralException(String message)
    {
        super(message);
    }

    public EGeneralException(int errorId, String message)
    {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId()
    {
        return errorId;
    }
}
