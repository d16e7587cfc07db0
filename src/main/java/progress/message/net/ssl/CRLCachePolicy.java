/*
 * Keeps a process-wide table of CRL caching policies keyed by distribution point, and passes
 * additions, deletions and refresh changes to whichever CRLStore has registered. The static
 * methods change the table under its own lock and call the store only after leaving it. A store
 * calls register to become the target and to get a snapshot of the policies that already exist.
 * Each instance holds the issuer, distribution point, refresh interval and cache lifetime set by
 * callers, plus the last and next update times kept by the cache; nextUpdate picks the policy that
 * is due soonest.
 */
package progress.message.net.ssl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

public class CRLCachePolicy {
    /* Logging flag. */
    private static boolean debug = false;
    
    /* CRL caching policies, keyed by distribution point. */
    private static Hashtable policiesByDp = new Hashtable();
    
    /* The registered CRLStore. */
    private static CRLStore crlStore = null;
    
    /**
     * Ordering that nextUpdate uses to bring the policy due first to index 0.
     */
    private static final Comparator nextUpdateComparator = new CRLPolicyComparator();
    
    public static String UNKNOWN_CA = "Unknown CA";
    
    /* Fields to be set by users of this class. */
    private String issuerName = UNKNOWN_CA;
    private String distributionPoint = null;
    /**
     * The refresh interval defaults to 86400 and the cache lifetime to -1 until addPolicy or the
     * setters change them.
     */
    private long refreshInterval = 86400;
    private long cacheLifeTime = -1;
    
    /* Fields maintained by the cache. */
    private long lastUpdated = -1, nextUpdate = -1;
    
    
    public static void setDebug(boolean on) {
	debug = on;
    }
    
    /**
     * A second call with the same distribution point replaces the earlier policy in the table, yet
     * the registered store is still asked to add the new one. A null issuer leaves UNKNOWN_CA in
     * place.
     */
    public static CRLCachePolicy addPolicy(String issuerName, String dp, 
					   long refresh, long lifetime) {
	CRLCachePolicy policy = null;
	
	synchronized (policiesByDp) {
	    policy = new CRLCachePolicy(dp);
	    if (issuerName != null)
		policy.setIssuerName(issuerName);
	    policy.setRefreshInterval(refresh);
	    policy.setCacheLifeTime(lifetime);
	    
	    policiesByDp.put(policy.getDistributionPoint(), policy);
	    if (debug)
		System.out.println("Adding " + policy);
	}
	
	// The store is called after the lock is released, so its addCachePolicy runs without holding
	// policiesByDp.
	if (crlStore != null) {
	    crlStore.addCachePolicy(policy);
	}
	
	return policy;
    }
    
    public static boolean deletePolicy(String dp) {
	CRLCachePolicy policy = null;
	
	// Step 1: remove the policies, always.
	synchronized(policiesByDp) {
	    policy = (CRLCachePolicy)policiesByDp.remove(dp);
	    
	    /*
	     * Do nothing if no existing policy for this 
	     * distribution point.
	     */
	    if (policy == null) 
		return false;
	}
	
	// Step 2: update the cache.
	if (crlStore != null) {
	    // The store receives the removed policy object itself, not just its distribution point.
	    crlStore.deleteCachePolicy(policy);
	}
	
	return true;
    }
    
    /**
     * Unlike updateRefreshInterval, this forces no cache update. The policy is changed in place
     * outside the lock, and the store sees the change through the same object it got from
     * addCachePolicy.
     */
    public static boolean updateCacheLifetime(String dp, long time) {
	CRLCachePolicy policy = null;
	
	synchronized(policiesByDp) {
	    policy = (CRLCachePolicy)policiesByDp.get(dp);
	    
	    if (policy == null)
		return false;
	}
	
	if (debug)
	    System.out.println("Updating cache lifetime for CRL " + dp + 
			       ", new cache lifetime = " + time);
	
	policy.setCacheLifeTime(time);
	
	return true;
    }
    
    public static boolean updateRefreshInterval(String dp, long time) {
	CRLCachePolicy policy = null;
	
	synchronized(policiesByDp) {
	    policy = (CRLCachePolicy)policiesByDp.get(dp);
	    
	    if (policy == null)
		return false;
	}
	
	if (debug)
	    System.out.println("Updating refresh interval for CRL " + dp + 
			       ", new interval = " + time);
	
	policy.setRefreshInterval(time);
	
	if (crlStore != null) {
	    // Force an update with the new time interval.
	    crlStore.getCache().forceUpdate(dp);
	}
	
	return true;
    }
    
    /**
     * Replaces any store registered earlier. With no policies it returns null rather than an empty
     * array, so callers must check for null, as initStore does. The order of the returned policies
     * follows the Hashtable and is not defined.
     */
    public static CRLCachePolicy[] register(CRLStore store) {
	CRLCachePolicy[] policies = null;
	
	synchronized(policiesByDp) {
	    crlStore = store;
	    
	    if (policiesByDp.size() == 0) {
		return null;
	    }
	    
	    policies = new CRLCachePolicy[policiesByDp.size()];
	    int i = 0;
	    
	    Enumeration policyIt = policiesByDp.elements();
	    while (policyIt.hasMoreElements()) {
		policies[i++] = (CRLCachePolicy)policyIt.nextElement();
	    }
	}
	
	return policies;
    }
    
    /**
     * Collects each policy's distribution point, not its issuer name, and gives null rather than
     * an empty array when the table is empty.
     */
    public static String[] getCAList() {
	synchronized(policiesByDp) {
	    if (policiesByDp.size() == 0) {
		return null;
	    }
	    
	    String[] CAList = new String[policiesByDp.size()];
	    int i = 0;
	    
	    Enumeration policyIt = policiesByDp.elements();
	    while (policyIt.hasMoreElements()) {
		CRLCachePolicy policy = (CRLCachePolicy)policyIt.nextElement();
		CAList[i++] = policy.getDistributionPoint();
	    }
	    
	    return CAList;
	}
    }
    
    /**
     * Does nothing, and logs nothing, while no store has registered.
     */
    public static void forceCRLUpdate(String dp) {
	if (crlStore != null) {
	    crlStore.getCache().forceUpdate(dp);
	    
	    if (debug)
		System.out.println("Updating CRL " + dp);
	}
    }
    
    /**
     * Sorts the caller's array in place. An empty array gives null.
     */
    public static CRLCachePolicy nextUpdate(CRLCachePolicy[] policies) {
	// Return the cache policy with the earliest next update, or null when there is none.
	Arrays.sort(policies, nextUpdateComparator);
	
	return policies.length == 0 ? null : policies[0];
    }
    
    public CRLCachePolicy(String issuerName, String distributionPoint) {
	this.issuerName = issuerName;
	this.distributionPoint = distributionPoint;
    }
    
    /**
     * The issuer name stays UNKNOWN_CA until setIssuerName is called.
     */
    public CRLCachePolicy(String distributionPoint) {
	this.distributionPoint = distributionPoint;
    }
    
    public void setIssuerName(String name) {
	this.issuerName = name;
    }
    
    public void setRefreshInterval(long interval) {
	refreshInterval = interval;
    }
    
    public void setNextUpdate(long nextUpdate) {
	this.nextUpdate = nextUpdate;
    }
    
    public void setLastUpdated(long lastUpdated) {
	this.lastUpdated = lastUpdated;
    }
    
    public void setCacheLifeTime(long lifeTime) {
	this.cacheLifeTime = lifeTime;
    }
    
    public String getIssuerName() {
	return issuerName;
    }
    
    public String getDistributionPoint() {
	return distributionPoint;
    }
    
    public long getRefreshInterval() {
	return refreshInterval;
    }
    
    public long getCacheLifeTime() {
	return cacheLifeTime;
    }
    
    public long getNextUpdate() {
	return nextUpdate;
    }
    
    public long getLastUpdated() {
	return lastUpdated;
    }
    
    public String toString() {
	return "CRL cache policy: dp = " + distributionPoint + 
	    ", interval = " + refreshInterval +
	    ", lifetime = " + cacheLifeTime;
    }
}
