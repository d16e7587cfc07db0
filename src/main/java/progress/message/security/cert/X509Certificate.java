package progress.message.security.cert;

/**
 * An X.509 certificate as an SSL provider hands it out, such as the peer certificate of a socket.
 */
public abstract class X509Certificate
{
    /**
     * The DER encoding of the certificate.
     */
    public abstract byte[] getEncoded();
}
