package progress.message.client;

// The broker refused the operation by its security policy.
public class ESecurityPolicyViolation extends EGeneralException
{
    public ESecurityPolicyViolation(String message)
    {
        super(message);
    }
}
