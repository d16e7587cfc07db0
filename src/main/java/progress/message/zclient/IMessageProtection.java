package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * Encrypts and decrypts the buffers of a frame with a message key (quality of protection).
 */
public interface IMessageProtection
{
    /** encrypts the listed buffers in place and returns the bytes that replace the pad */
    public byte[] encrypt(byte[] iv, CryptoInfoLinkedList buffers) throws ESecurityGeneralException;

    public void decrypt(byte[] iv, CryptoInfoLinkedList buffers) throws ESecurityGeneralException;

    /** false when the cipher suite takes no pad after the payload */
    public boolean isSonicCipherSuite();
}
