package progress.message.net.ssl;

/**
 * The parameters of a CRL store (FSCRLStoreParameters, LDAPCRLStoreParameters).
 */
public interface ICRLStoreParameters
{
}
