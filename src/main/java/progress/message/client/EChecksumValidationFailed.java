package progress.message.client;

import java.io.IOException;

// A stream segment's header or checksum does not hold.
public class EChecksumValidationFailed extends IOException
{
    public EChecksumValidationFailed()
    {
    }

    public EChecksumValidationFailed(String message)
    {
        super(message);
    }
}
