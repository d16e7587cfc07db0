/*
 * A final DESString subclass that returns a fixed salt array from getSalt and exposes the
 * inherited DESDecrypt as a package-level decrypt method. Outside this class it can only be
 * created through the constructor taking a ConstructorMarker.
 */
package progress.message.net.ssl;

import java.io.IOException;

import progress.message.crypto.DESString;

final class SaltedDESString extends DESString
{

	private static final byte SALT[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0
	}
	;

	private SaltedDESString()
	{
	}

	protected byte[] getSalt()
	{
		return SALT;
	}

	final String decrypt(String s)
		throws IOException
	{
		return DESDecrypt(s);
	}

	SaltedDESString(ConstructorMarker marker)
	{
		this();
	}

}
