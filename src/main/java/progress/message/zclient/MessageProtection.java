package progress.message.zclient;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.ListIterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.v25.DefaultPayload;
import progress.message.msg.v25.Mgram;

/**
 * The protection of a link's messages: triple DES in CBC mode under the link's key (which the
 * broker gives in the link's QoP cache message), with each frame's message key as IV. The pad that
 * Mgram.recalculatePad sizes ends with an 8-byte check value, the start of a SHA-256 digest of all
 * before it, which decrypt verifies.
 */
public class MessageProtection implements IMessageProtection
{
    public static final int KEY_SIZE = 24;
    private static final int CHECK_SIZE = 8;
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    public MessageProtection(byte[] key)
    {
        this.key = new SecretKeySpec(key, "DESede");
    }

    /**
     * A new key for a link.
     */
    public static byte[] newKey()
    {
        byte[] key = new byte[KEY_SIZE];
        random.nextBytes(key);
        return key;
    }

    /**
     * Marks a frame secure with a fresh message key, and encrypts it.
     */
    public void protect(Mgram mg) throws ESecurityGeneralException
    {
        byte[] messageKey = new byte[8];
        random.nextBytes(messageKey);
        mg.setSecurity((byte) 1, messageKey);
        ((DefaultPayload) mg.getPayload()).encryptMessageWithMessageKey(this);
    }

    public byte[] encrypt(byte[] iv, CryptoInfoLinkedList buffers) throws ESecurityGeneralException
    {
        byte[] text = gather(buffers);
        int pad = Math.max(buffers.getLast().getPad(), 0);
        byte[] plain = Arrays.copyOf(text, text.length + pad);
        System.arraycopy(check(plain), 0, plain, plain.length - CHECK_SIZE, CHECK_SIZE);
        byte[] cipher = run(Cipher.ENCRYPT_MODE, iv, plain);
        scatter(cipher, buffers);
        return Arrays.copyOfRange(cipher, text.length, cipher.length);
    }

    public void decrypt(byte[] iv, CryptoInfoLinkedList buffers) throws ESecurityGeneralException
    {
        byte[] plain = run(Cipher.DECRYPT_MODE, iv, gather(buffers));
        scatter(plain, buffers);
        if (plain.length < CHECK_SIZE
            || !Arrays.equals(check(plain), Arrays.copyOfRange(plain, plain.length - CHECK_SIZE, plain.length)))
            throw new ESecurityGeneralException("The message fails its integrity check");
    }

    public boolean isSonicCipherSuite()
    {
        return true;
    }

    /** the check value of the bytes before the last CHECK_SIZE */
    private static byte[] check(byte[] plain) throws ESecurityGeneralException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(plain, 0, Math.max(plain.length - CHECK_SIZE, 0));
            return Arrays.copyOf(digest.digest(), CHECK_SIZE);
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException(e.toString());
        }
    }

    private byte[] run(int mode, byte[] iv, byte[] input) throws ESecurityGeneralException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(input);
        }
        catch (GeneralSecurityException e)
        {
            throw new ESecurityGeneralException(e.toString());
        }
    }

    private static byte[] gather(CryptoInfoLinkedList buffers)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ListIterator it = buffers.listIterator(); it.hasNext();)
        {
            CryptoInfo info = (CryptoInfo) it.next();
            out.write(info.getBuffer(), info.getOffset(), info.getMessageLength());
        }
        return out.toByteArray();
    }

    /** writes the bytes back over the buffers they came from, in order */
    private static void scatter(byte[] bytes, CryptoInfoLinkedList buffers)
    {
        int at = 0;
        for (ListIterator it = buffers.listIterator(); it.hasNext();)
        {
            CryptoInfo info = (CryptoInfo) it.next();
            System.arraycopy(bytes, at, info.getBuffer(), info.getOffset(), info.getMessageLength());
            at += info.getMessageLength();
        }
    }
}
