package progress.message.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A string kept encrypted with DES, such as a configured key password. The encrypted form is the
 * Base64 text of the DES/CBC/PKCS5Padding encryption of the string's UTF-8 bytes, whose key is the
 * first eight bytes of the SHA-256 digest of the subclass's salt and whose initialization vector is
 * the next eight.
 */
public abstract class DESString
{
    protected DESString()
    {
    }

    protected abstract byte[] getSalt();

    protected String DESDecrypt(String s) throws IOException
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(getSalt());
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, 0, 8, "DES"), new IvParameterSpec(digest, 8, 8));
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.trim())), "UTF-8");
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Cannot decrypt the encrypted value: " + e);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Cannot decrypt the encrypted value: " + e);
        }
    }
}
