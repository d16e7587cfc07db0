package progress.message.net;

import java.io.IOException;

/**
 * A transport that is not configured or cannot be loaded.
 */
public class ESocketConfigException extends IOException
{
    public ESocketConfigException(String message)
    {
        super(message);
    }
}
