package progress.message.net.ssl;

import java.util.Vector;

/**
 * The settings of one side of an SSL connection, made by an SSL provider (ISSLImpl) and filled by
 * SslSocket and SslServerSocket before their socket is made.
 */
public interface ISSLControl
{
    /** the provider's own settings object */
    public Object getContext();

    public boolean configureKeyAndCertificate(String certChain, String certChainForm, String privateKey,
                                              String privateKeyForm, String password);

    /** null enables every cipher suite */
    public boolean configureCipherSuites(Vector cipherSuites);

    /** trusterClass null chooses the provider's own trust decision */
    public boolean configureTrustDecider(String caCertificates, String trusterClass);

    public void setDebug(boolean flag);
}
