/*
 * Abstract base for CRL sources, with one process-wide instance created lazily. getCRLStore builds
 * it once under a lock: an LDAP store when primary parameters were set, and otherwise a
 * file-system store over the CRL folder of the CA certificates directory. Subclasses bind a cache
 * and look up CRLs by issuer or by distribution point. shutdown resets the bound cache and then
 * lets the store clean up. Parameters only take effect if they are set before the first
 * getCRLStore call.
 */
package progress.message.net.ssl;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;

import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;

public abstract class CRLStore {
    public static final int FS_STORE = 0;
    public static final int LDAP_STORE = 1;
    public static final int CRLDP_STORE = 2;
    
    private static CRLStore crlStore = null;
    private static Object lock = new Object();
    private static boolean debug = false;
    private static LDAPCRLStoreParameters primaryParameters = null;
    private static LDAPCRLStoreParameters backupParameters = null;
    
    
    public abstract void addCachePolicy(CRLCachePolicy policy);
    
    public void deleteCachePolicy(CRLCachePolicy policy) {}
    
    /**
     * The unlocked read avoids the lock once a store exists. If the CRL folder is missing,
     * initStore leaves crlStore null, so every later call takes the lock and tries again.
     */
    public static CRLStore getCRLStore() {
	if (crlStore != null)
	    return crlStore;
	
	synchronized(lock) {
	    if (crlStore == null) {
		initStore();
	    }
	}
	
	return crlStore;
    }
    
    public static void setDebug(boolean on) {
	debug = on;
    }
    
    public static void setPrimaryCRLStoreParameters(LDAPCRLStoreParameters p) {
	if (debug)
	    System.out.println("Primary LDAP config: " + p);
	
	primaryParameters = p;
    }
    
    public static void setBackupCRLStoreParameters(LDAPCRLStoreParameters p) {
	if (debug)
	    System.out.println("Backup LDAP config: " + p);
	
	backupParameters = p;
    }
    
    private static void initStore() {
	BrokerComponent.getComponentContext().logMessage(
	      prAccessor.getString("CRL_CHECKING_ENABLED"), 3);
	
	// LDAP when its parameters are set, else the CRL files in the CRL folder of the CA directory.
	int type = primaryParameters != null ? LDAP_STORE : FS_STORE;
	
	try {
	    if (type == FS_STORE) {
		String crlDir = Config.SSL_CA_CERTIFICATES_DIR + File.separator + "CRL";
		
		if (new File(crlDir).exists()) {
		    crlStore = new FSCRLStore(new FSCRLStoreParameters(crlDir));
		}
	    } else if (type == LDAP_STORE) {
		// Of the two stores built here, only the LDAP one registers with CRLCachePolicy and so
		// receives later policy changes. The policies that already exist are then added to it one
		// by one.
		crlStore = new LDAPCRLStore(primaryParameters, backupParameters);
		
		CRLCachePolicy[] policies = CRLCachePolicy.register(crlStore);
		
		if (policies == null)
		    return;
		
		for (int i = 0; i < policies.length; i++) {
		    crlStore.addCachePolicy(policies[i]);
		}    
	    }
	} catch (InvalidCRLStoreParametersException e) {
	    if (debug)
		e.printStackTrace();
	    
	    // Abort the broker.
	    try {
		BrokerComponent.getBrokerComponent().abort(e.getMessage(), 1);
	    } catch (EBrokerAborted a) {}
	    
	    // Report the failure to the caller as well.
	    throw new InvalidCRLStoreParametersException(e.getMessage());
	}
    }
    
    public static void shutdown() {
	synchronized (lock) {
	    if (crlStore == null)
		return;
	    
	    crlStore.getCache().reset();
	    
	    crlStore.cleanup();
	}
    }
    
    public void cleanup() {}
    
    public abstract void bind(CRLCache cache);
    
    public abstract CRLCache getCache();
    
    public abstract byte[] getCRLByIssuer(String name);
    
    public abstract byte[] getCRLByDP(String url);
}
