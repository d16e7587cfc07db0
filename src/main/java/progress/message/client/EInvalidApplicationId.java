package progress.message.client;

// The application id is not valid.
public class EInvalidApplicationId extends EGeneralException
{
    public EInvalidApplicationId(String message)
    {
        super(message);
    }
}
