/*
 * Carries the CRL location for FSCRLStore: a directory, or a comma-separated list of files.
 */
package progress.message.net.ssl;

public class FSCRLStoreParameters implements ICRLStoreParameters {
    private String crlDir = null;
    
    public FSCRLStoreParameters(String dir) {
	crlDir = dir;
    }
    
    public String getCRLDir() {
	return crlDir;
    }
}
