package progress.message.net.https;

import progress.message.security.cert.X509Certificate;

/**
 * A socket of the HTTPS transport that can tell the certificates its peer presented.
 */
public interface IHttpsSocket
{
	public abstract X509Certificate getPeerCertificate();

	public abstract X509Certificate[] getPeerCertificateChain();
}
