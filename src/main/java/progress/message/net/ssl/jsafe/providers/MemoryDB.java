/*
 * Keeps an in-memory list of X509 CRLs, one entry per issuer name. Policies keyed by distribution
 * point decide which CRLs populate accepts, and they drive one daemon thread. addPolicy fetches a
 * CRL from the CRLStore and schedules the policy; run waits on updateLock until the earliest next
 * update, refetches through fetchCrl, then calls scheduleNext(null) to pick the next due policy. A
 * failed fetch pushes the next attempt out by the refresh interval. Once the cache life time has
 * passed, it swaps the cached CRL for an ExpiredCachedCRL marker. getInstance creates the single
 * instance lazily and binds it to the CRLStore, and MemoryDBImpl reads the list through the static
 * getCrls accessor.
 */
package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.bradetec.mq.components.BrokerComponent;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.net.ssl.CRLCache;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.prAccessor;

public final class MemoryDB extends Provider 
    implements CRLCache, Runnable
{
    /**
     * Lazily created singleton; getInstance reads it without the lock first, so calls after
     * creation skip synchronization.
     */
    private static MemoryDB instance = null;

    private static Object instanceLock = new Object();

    private CRLStore store = null;

    /**
     * Cached CRLs, each an X509CRL or ExpiredCachedCRL; insertCrl, expireCrl and removeCrl all
     * synchronize on this Vector object, and reset swaps in a new one.
     */
    private Vector crls = new Vector();

    /**
     * Policies keyed by distribution point (addPolicy) or, from init, by X500Name when no
     * distribution point is set; null turns filtering off, so populate caches every CRL.
     */
    private Hashtable policies = null;

    /**
     * Snapshot of the policy values, rebuilt after each add and delete and handed to
     * CRLCachePolicy.nextUpdate to choose the next due policy.
     */
    private CRLCachePolicy[] policyArray = null;

    /**
     * Policy the update thread is waiting on, guarded by updateLock; while it is null, run blocks
     * until scheduleNext supplies one.
     */
    private CRLCachePolicy nextPolicy = null;

    private Object updateLock = new Object();

    private boolean debug = false;

    /**
     * Maps a distribution point to the issuer X500Name taken from its fetched CRL, so deletePolicy
     * can find the cached CRL to remove.
     */
    private Hashtable issuerNames = new Hashtable();

    private Thread updateThread = null;

    public static MemoryDB getInstance()
        throws InvalidParameterException
    {
        // Fast path without the lock; the second null check inside the lock keeps two racing
        // callers from each building an instance.
        if(instance != null)
            return instance;

        synchronized(instanceLock) {
            if(instance == null) {
                instance = new MemoryDB(CRLStore.getCRLStore());
            }
        }
        return instance;
    }

    // private constructor to enforce singleton behavior
    private MemoryDB(CRLStore store)
        throws InvalidParameterException
    {
        super(DATABASE, "CRLCache");
        this.store = store;
        // Binds the cache to the store, which fetchCrl later asks for CRL bytes by distribution
        // point.
        store.bind(this);
    }

    public ProviderImplementation instantiate(CertJ certJ)
        throws ProviderManagementException
    {
        try {
            return (new MemoryDBImpl(this, certJ, getName(), null));
        } catch(InvalidParameterException e) {
            throw new ProviderManagementException
                ("MemeoryDB.instantiate: "
                 + e.getMessage());
        }
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    // index the policies by distribution point, or by issuer name when no distribution point is set
    public void init(CRLCachePolicy[] policies)
    {
        if(policies == null)
            return;

        // A fresh table each call, so entries from an earlier init or addPolicy are dropped.
        this.policies = new Hashtable();

        Object issuerName = null;
        Object distrPoint = null;

        for(int i = 0; i < policies.length; i++) {
            // get the distribution point first
            if((distrPoint = policies[i].getDistributionPoint()) != null)
                this.policies.put(distrPoint, policies[i]);
            // if not there for the policy - check if issuername is preset
            else if((issuerName = policies[i].getIssuerName()) != null) {
                try {
                    // Issuer keys are X500Name objects so populate can match them against a parsed
                    // CRL's issuer name; a name that fails to parse is skipped.
                    this.policies.put(new X500Name((String)issuerName), policies[i]);
                } catch(NameException e) {}
            }
        }

        // An empty table goes back to null, which makes populate cache everything.
        if(this.policies.size() == 0)
            this.policies = null;
    }

    public String populate(byte[] crl)
    {
        String issuerName = null;

        try {
            // A CRL that fails to parse ends in the catch, and the method returns null.
            X509CRL x509crl = new X509CRL(crl, 0, 0);
            // pretend that we cache everything if no policies were set
            boolean doCacheIt = true;

            if(policies != null) {
                // Only a CRL whose issuer name is a key in policies is cached; for any other the
                // return value stays null.
                doCacheIt = (policies.get(x509crl.getIssuerName()) != null);
            }

            if(doCacheIt) {
                insert(x509crl);
                issuerName = x509crl.getIssuerName().toString();
                if(debug)
                    System.out.println("CRL by "
                                       + issuerName
                                       + " is cached.");
            }
        } catch(Exception e) {
            if(debug)
                e.printStackTrace();
        }

        return issuerName;
    }

    public String getIssuerName(byte[] crl)
    {
        String issuerName = null;

        try {
            // Parses only to read the issuer; nothing is cached, and a parse error gives null.
            issuerName = (new X509CRL(crl, 0, 0)).getIssuerName().toString();
        } catch(Exception e) {}

        return issuerName;
    }

    public synchronized void addPolicy(CRLCachePolicy policy)
    {
        // check policy object for errors
        Object distrPoint = null;

        // at least distribution point has to be present
        if((distrPoint = policy.getDistributionPoint()) == null) {
            if(debug)
                System.out.println("Invalid cache policy - no URI specified.");
            return;
        }
        
        if(policies == null)
            policies = new Hashtable();
        
        policies.put(distrPoint, policy);
        // Rebuilt while this object's lock is held, so later recomputes in scheduleNext see the
        // new policy.
        policyArray = policiesArray();

        // fetch the CRL and take the issuer name from it
        X509CRL crl = null;

        // The fetch runs synchronously inside this synchronized method. On success the policy
        // learns its issuer name, which fetchCrl needs later to expire the cached copy.
        if((crl = fetchCrl(policy)) != null) {
            policy.setIssuerName(crl.getIssuerName().toString());
            issuerNames.put(distrPoint, crl.getIssuerName());
        }

        // update the scheduler thread
        scheduleNext(policy);
    }

    public synchronized void deletePolicy(CRLCachePolicy policy)
    {
        if(policies == null)
            return;

        // get the distribution point first
        Object distrPoint = null;

        if((distrPoint = policy.getDistributionPoint()) == null)
            return;
        
        // remove the cached crl of the corresponding issuer name
        removeCrl((X500Name)issuerNames.get(distrPoint));
        // If this policy's CRL was never fetched, issuerNames has no entry, so removeCrl got null
        // and simply returned false.
        CRLCachePolicy removed = (CRLCachePolicy)policies.remove(distrPoint);
        policyArray = policiesArray();
        
        // signal updater thread that we need to recalculate next
        if(removed == nextPolicy) {
            // A recompute is needed only when the deleted policy is the one the thread waits on;
            // otherwise its pending wait still fits.
            scheduleNext(null);
        }
    }
    
    public void forceUpdate(String distrPoint)
    {
        // Looked up by the distribution point string, the key addPolicy uses.
        CRLCachePolicy policy = (CRLCachePolicy)policies.get(distrPoint);
        if(policy == null)
            return;

        // Fetches at once, whatever the schedule; fetchCrl resets this policy's next update, so if
        // the thread was waiting on it, the thread is pointed at the new earliest policy.
        fetchCrl(policy);

        if(policy == nextPolicy)
            scheduleNext(null);
    }

    private void scheduleNext(CRLCachePolicy policy)
    {
        // a policy given starts the update thread unless it runs, also after reset stopped it
        if(policy != null)
            startUpdateThread();

        synchronized(updateLock) {
            // Null recomputes from policyArray (none left clears it) and wakes the thread, so it
            // drops a policy that was deleted. A given policy replaces the current one only if
            // due earlier, and then wakes the thread so it shortens its wait.
            if(policy == null) {
                nextPolicy = CRLCachePolicy.nextUpdate(policyArray);
                updateLock.notify();
            } else
                if(nextPolicy == null
                   || nextPolicy.getNextUpdate() > policy.getNextUpdate()) {
                    // For example, while waiting on a policy due at now+60s, one due at now+10s
                    // takes over and the notify cuts the wait short; one due at now+90s waits for
                    // the recompute after the current fetch.
                    nextPolicy = policy;
                    // signal updater thread that new policy appeared
                    updateLock.notify();
                }
        }
    }

    public void reset()
    {
        // Drops all cached CRLs but keeps the policies and nextPolicy, so a later addPolicy starts
        // a new update thread.
        crls = new Vector();
        stopUpdateThread();
    }

    public boolean insert(X509CRL crl)
    {
        // A plain insert replaces any cached CRL from the same issuer, whatever its date.
        return insertCrl(crl, false);
    }

    public boolean update(X509CRL crl)
    {
        if(debug)
            System.out.println("Updating cache with CRL issued by "
                               + crl.getIssuerName());
        
        // An update replaces the cached CRL only if the new one's thisUpdate is later or the
        // cached entry is an expired marker.
        return insertCrl(crl, true);
    }

    private boolean insertCrl(X509CRL crl, boolean replace)
    {
        // something's wrong already
        if(crl == null)
            return false;
        
        // make a copy for the cache
        X509CRL copy = null;
        
        try {
            // The list stores this clone rather than the caller's object.
            copy = (X509CRL)crl.clone();
        } catch(CloneNotSupportedException e) {
            if(debug)
                e.printStackTrace();
            return false;
        }
        
        X500Name name = copy.getIssuerName();
        Date date = copy.getThisUpdate();
        X509CRL old = null;
        // Stays true unless a cached CRL from the same issuer is at least as new; it is also the
        // return value.
        boolean added = true;
        
        synchronized(crls) {
            for(int i = 0; i < crls.size(); i++) {
                try {
                    old = (X509CRL)crls.elementAt(i);
                    
                    // For example, with a cached thisUpdate of 10:00, an update with 11:00
                    // replaces it, while 10:00 or earlier leaves the cache as it is and returns
                    // false.
                    if(old.getIssuerName().equals(name)) {
                        // special treatment for crl in caching or failed update states
                        if(!replace || (old instanceof ExpiredCachedCRL)) {
                            // new crl always replaces the old one
                            crls.removeElementAt(i);
                        } else {
                            // replace has to check updatedate
                            if(old.getThisUpdate().before(date)) {
                                // crl is newer - replace the old one
                                crls.removeElementAt(i);
                            } else {
                                // old crl is not older than the update one - keep it
                                added = false;
                            }
                        }
                        // the old crl by this issuer is found and resolved - we can break out
                        break;
                    }
                } catch(ClassCastException e) {
                    if(debug)
                        e.printStackTrace();
                }
            }
            
            if(added) {
                // Appended at the end, so the list is in insertion order, not grouped by issuer.
                crls.addElement(copy);
                if(debug)
                    System.out.println("Updated CRL by "
                                       + copy.getIssuerName()
                                       + " at "
                                       + new Date(System.currentTimeMillis()));
            }
        }
        
        return added;
    }

    private void expireCrl(X500Name name)
    {
        synchronized(crls) {
            for(int i = 0; i < crls.size(); i++) {
                try {
                    X509CRL crl = (X509CRL)crls.elementAt(i);
                    
                    if(crl.getIssuerName().equals(name)) {
                        crls.removeElementAt(i);
                        // The marker keeps only the issuer name and the old thisUpdate, so any
                        // later update for this issuer replaces it in insertCrl.
                        X509CRL expired = new ExpiredCachedCRL(this, crl.getIssuerName());
                        expired.setThisUpdate(crl.getThisUpdate());
                        crls.addElement(expired);
                        // Each issuer has one entry, so the first match ends the scan.
                        break;
                    }
                } catch(ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private boolean removeCrl(X500Name issuerName)
    {
        if(issuerName == null) {
            if(debug)
                System.out.println("issuerName should not be null.");
            return false;
        }

        synchronized(crls) {
            for(int i = 0; i < crls.size(); i++) {
                try {
                    X509CRL crl = (X509CRL)crls.elementAt(i);
                    
                    if(issuerName.equals(crl.getIssuerName())) {
                        crls.removeElementAt(i);
                        return true;
                    }
                } catch(ClassCastException e) {
                    if(debug)
                        e.printStackTrace();
                }
            }
        }

        return false;
    }

    private CRLCachePolicy[] policiesArray()
    {
        // Array order follows Hashtable enumeration, not insertion order.
        CRLCachePolicy[] temp = new CRLCachePolicy[policies.size()];
        int i = 0;
        Enumeration e = policies.elements();
        while(e.hasMoreElements())
            temp[i++] = (CRLCachePolicy)e.nextElement();

        return temp;
    }

    private X509CRL fetchCrl(CRLCachePolicy policy)
    {
        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CRL_UPDATING") + policy.getDistributionPoint(),
                                                         3);

        X509CRL crl = null;
        // Blocking call to the store; null counts as a failed fetch and takes the failure branch
        // below.
        byte[] crlImg = store.getCRLByDP(policy.getDistributionPoint());
        // Taken after the fetch, so the next update is measured from when the download ended.
        long fetchEndTime = System.currentTimeMillis();

        if(crlImg != null) {
            try {
                crl = new X509CRL(crlImg, 0, 0);
            } catch(Exception e) {
                if(debug)
                    e.printStackTrace();
            }
        }

        if(crl != null) {
            update(crl);
            policy.setLastUpdated(fetchEndTime);
            // The next fetch is at whichever comes first: the CRL's own nextUpdate or the refresh
            // interval (in seconds) after the fetch. For example, a fetch ending at T with refresh
            // 3600 and CRL nextUpdate T+600000 ms gives T+600000.
            policy.setNextUpdate(Math.min(crl.getNextUpdate().getTime(),
                                          fetchEndTime + policy.getRefreshInterval() * 1000L));
            if(debug)
                System.out.println("Next update for CRL by "
                                   + crl.getIssuerName()
                                   + " is "
                                   + new Date(policy.getNextUpdate()));
        } else {
            // lastUpdated is not touched on failure, so the cache life time counts from the last
            // successful fetch.
            policy.setNextUpdate(fetchEndTime + policy.getRefreshInterval() * 1000L);
            if(debug)
                System.out.println("Failed to fetch CRL by "
                                   + policy.getIssuerName()
                                   + " from "
                                   + policy.getDistributionPoint());

            //expose logging
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CRL_UPDATE_ERROR") + policy.getDistributionPoint(),
                                                             2);
            
            // expire cached crl if cache life time has expired and the issuer is known
            if(!policy.getIssuerName().equals(CRLCachePolicy.UNKNOWN_CA)
               && policy.getCacheLifeTime() != -1L
               && (((System.currentTimeMillis() - policy.getLastUpdated()) > policy.getCacheLifeTime() * 1000L))) {
                // Expiry needs a known issuer, a life time other than -1 (which turns it off), and
                // more time since the last success than that life time in seconds. For example, a
                // life time of 86400 with the last success 25 hours ago expires the entry.
                try {
                    //expose logging
                    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CRL_EXPIRED_ERROR") + policy.getIssuerName(),
                                                                     1);
                    expireCrl(new X500Name(policy.getIssuerName()));
                } catch(Exception e) {
                    if(debug)
                        System.out.println("Failed to expire CRL by "
                                           + policy.getIssuerName());
                }
            }
        }

        return crl;
    }

    private void startUpdateThread()
    {
        // A live thread is reused; after stopUpdateThread clears the field, the next scheduleNext
        // with a policy creates a new one.
        if(updateThread != null && updateThread.isAlive())
            return;
        
        updateThread = new Thread(this);
        updateThread.setName("CRL update thread.");
        // As a daemon, the thread does not keep the JVM running.
        updateThread.setDaemon(true);
        updateThread.start();
    }

    private void stopUpdateThread()
    {
        Thread tmp = updateThread;
        // Clearing the field before the interrupt is what ends run, whose loop continues only
        // while the current thread is updateThread.
        updateThread = null;
        if(tmp != null)
            tmp.interrupt();
    }

    public void run()
    {        
        if(debug)
            System.out.println(Thread.currentThread().getName() + " started.");
        
        CRLCachePolicy policy = null;
        long timeout = -1;

        while(Thread.currentThread() == updateThread) {
            synchronized(updateLock){
                try {
                    while(nextPolicy == null)
                        updateLock.wait();

                    policy = nextPolicy;
                    // Remaining wait in ms; zero or less means the policy is already due, so the
                    // fetch runs without waiting.
                    timeout = policy.getNextUpdate() - System.currentTimeMillis();
                    if(debug)
                        System.out.println("About to update CRL by "
                                           + policy.getIssuerName()
                                           + " in "
                                           + timeout
                                           + " ms.");

                    if(timeout > 0)
                        updateLock.wait(timeout);
                } catch(InterruptedException e) {
                    // An interrupt from stopUpdateThread comes after the field was cleared, so
                    // this thread exits.
                    if(updateThread != Thread.currentThread()) {
                        return;
                    }
                    updateThread = null;
                    e.printStackTrace();
                }
            }

            // woken up early by a newly scheduled policy - recalculate
            if((timeout > 0) && policy.getNextUpdate() > System.currentTimeMillis())
                continue;

            // fetchCrl sets this policy's next update first, so scheduleNext(null) then chooses
            // the earliest due policy again.
            fetchCrl(policy);
            scheduleNext(null);
        }
    }

    // accessors for the cache implementation
    static Vector getCrls(MemoryDB db)
    {
        // Hands out the live Vector itself; the scans in this class synchronize on that object.
        return db.crls;
    }

    static boolean isDebug(MemoryDB db)
    {
        return db.debug;
    }
}
