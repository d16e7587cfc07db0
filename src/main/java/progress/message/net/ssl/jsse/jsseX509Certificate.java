/*
 * Adapts a JDK X509Certificate to the messaging layer's abstract certificate type, exposing only
 * its encoded form.
 */
package progress.message.net.ssl.jsse;

import java.security.cert.CertificateEncodingException;

/**
 * A certificate of the JSSE provider.
 */
final class jsseX509Certificate extends progress.message.security.cert.X509Certificate
{
    private final java.security.cert.X509Certificate cert;

    jsseX509Certificate(java.security.cert.X509Certificate cert)
    {
        this.cert = cert;
    }

    public byte[] getEncoded()
    {
        try
        {
            // An encoding failure yields null rather than an exception, so callers must check the
            // result.
            return cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            return null;
        }
    }
}
