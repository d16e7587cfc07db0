/*
 * Wraps an RSA Cert-J certificate as the transport's X509Certificate and loads certificates from
 * files. A single file goes through SSLUtils.loadCertificate. A chain is parsed by the JDK's X.509
 * CertificateFactory, and each entry's encoding is rebuilt as a Cert-J certificate.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

import progress.message.zclient.SessionConfig;

/**
 * A certificate of the default SSL provider (jsafeSSLImpl).
 */
public class jsafeX509Certificate extends progress.message.security.cert.X509Certificate
{
    private final X509Certificate cert;

    jsafeX509Certificate(X509Certificate cert)
    {
        this.cert = cert;
    }

    public byte[] getEncoded()
    {
        try
        {
            // The encoding comes from the JDK form of the certificate; a certificate that cannot
            // be encoded gives null.
            return cert.getJavaCertificate().getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            return null;
        }
    }

    public static progress.message.security.cert.X509Certificate loadX509Certificate(File file)
    {
        return loadX509Certificate(file.getPath());
    }

    /**
     * The certificate of a file (DER or PEM), or null if it holds none.
     */
    public static progress.message.security.cert.X509Certificate loadX509Certificate(String path)
    {
        try
        {
            // Only SSLException is caught. It is logged as a warning with STR003, the path as {0}
            // and the error text as {1}, and null is returned.
            return new jsafeX509Certificate(SSLUtils.loadCertificate(path));
        }
        catch (SSLException e)
        {
            SessionConfig.logMessage(MessageFormat.format(prAccessor.getString("STR003"),
                new Object[]{path, e.getMessage()}), SessionConfig.getLevelWarning());
            return null;
        }
    }

    /**
     * The certificates of a PKCS#7 file (DER or PEM) or of a file of PEM certificates, in their order.
     */
    public static Vector loadCertificateChain(String path) throws Exception
    {
        Vector chain = new Vector();
        // The path is trimmed first. Open and parse failures propagate to the caller, and the
        // stream is closed in every case.
        FileInputStream in = new FileInputStream(path.trim());
        try
        {
            Iterator certs = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator();
            while (certs.hasNext())
                chain.addElement(new X509Certificate(((Certificate) certs.next()).getEncoded(), 0, 0));
        }
        finally
        {
            in.close();
        }
        return chain;
    }
}
