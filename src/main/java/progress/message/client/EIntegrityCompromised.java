package progress.message.client;

// The broker reported that a message's integrity check failed.
public class EIntegrityCompromised extends EGeneralException
{
    public EIntegrityCompromised()
    {
    }
}
