package progress.message.zclient;

import java.io.IOException;

/**
 * An output stream that protects what is written through it.
 */
public interface ISecureOutputStream
{
    public IMessageProtection getMessageProtection();

    public void doFinal() throws IOException;
}
