/*
 * Holds an issuer name, a distribution point and an expiration time for a CRL cache entry; only
 * the expiration can change after construction.
 */
package progress.message.net.ssl;

public class CRLCacheError {
    private String issuerName = null;
    private String distributionPoint = null;
    /**
     * Stays -1 until setCacheExpiration is called.
     */
    private long cacheExpiration = -1;
    private long lastUpdated = -1;
    
    public CRLCacheError(String issuerName, String distributionPoint) {
	this.issuerName = issuerName;
	this.distributionPoint = distributionPoint;
    }
    
    /**
     * With one argument the issuer name also serves as the distribution point.
     */
    public CRLCacheError(String issuerName) {
	this(issuerName, issuerName);
    }
    
    public void setCacheExpiration(long time) {
	cacheExpiration = time;
    }
    
    public String getIssuerName() {
	return issuerName;
    }
    
    public String getDistributionPoint() {
	return distributionPoint;
    }
    
    public long getCacheExpiration() {
	return cacheExpiration;
    }
}
