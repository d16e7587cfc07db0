/*
 * Part of the stand-in broker (see Broker): the broker settings that the SSL acceptor reads. They start
 * from the system properties of the same names: SSL_CA_CERTIFICATES_DIR (the trusted CA certificates;
 * the CRL files, when no LDAP server is set, are in its CRL folder) and SSL_DO_CRL_CHECKING (true to
 * check client certificates against CRLs).
 */
package progress.message.broker;

import com.bradetec.security.ssl.SSLConfig;

public class Config
{
    public static String SSL_CA_CERTIFICATES_DIR = System.getProperty(SSLConfig.SSL_CA_CERTIFICATES_DIR_ATTR,
        SSLConfig.SSL_CA_CERTIFICATES_DIR_DEFAULT);
    public static boolean SSL_DO_CRL_CHECKING = Boolean.getBoolean("SSL_DO_CRL_CHECKING");
}
