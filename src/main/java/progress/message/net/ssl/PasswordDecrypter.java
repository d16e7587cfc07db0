package progress.message.net.ssl;

import java.io.IOException;

import progress.message.crypto.DESString;

/**
 *
 * Decrypts the encrypted SSL private key password.
 */
final class PasswordDecrypter extends DESString
{
	private PasswordDecrypter ()
	{
		super();
	}
	private static final byte[] SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
									   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	protected byte [] getSalt()
	{
		return SALT;
	}
	
	//return String version of password string
	final String decryptPassword(String password) throws IOException
	{
		return DESDecrypt(password);
	}

	PasswordDecrypter(ConstructorMarker marker)
	{
		this();
	}
}
