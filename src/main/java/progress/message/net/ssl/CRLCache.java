/*
 * Operations a CRL store calls on its bound cache: setting up policies, loading raw CRL bytes,
 * resetting and forcing refreshes.
 */
package progress.message.net.ssl;

public interface CRLCache {
    public void init(CRLCachePolicy[] policies);
    
    public String populate(byte[] crlBytes);
    
    public String getIssuerName(byte[] crlBytes);
    
    public void reset();
    
    public void addPolicy(CRLCachePolicy policy);
    
    public void deletePolicy(CRLCachePolicy policy);
    
    public void forceUpdate(String dp);
    
    public void setDebug(boolean on);
}
