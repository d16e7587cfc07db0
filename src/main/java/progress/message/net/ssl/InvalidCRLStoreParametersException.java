/*
 * Unchecked exception with a message, thrown by LDAPCRLStore when its configuration is rejected or
 * no server answers.
 */
package progress.message.net.ssl;

public class InvalidCRLStoreParametersException extends RuntimeException
{
    public InvalidCRLStoreParametersException(String err)
    {
        super(err);
    }
}
