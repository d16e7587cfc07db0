package progress.message.client;

// The subject name is not valid.
public class EInvalidSubjectSyntax extends EGeneralException
{
    public EInvalidSubjectSyntax(String message)
    {
        super(message);
    }
}
