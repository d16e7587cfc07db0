package progress.message.client;

// The user's credentials are already in use by another connection.
public class ECredentialInUse extends EGeneralException
{
    public ECredentialInUse(String message)
    {
        super(message);
    }
}
