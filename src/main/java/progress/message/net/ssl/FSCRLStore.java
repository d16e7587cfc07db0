/*
 * Reads CRL files into memory and feeds them to a bound CRLCache. The constructor loads every
 * regular file from the configured directory, or from a comma-separated list of paths when the
 * setting is not a directory, keyed by name. bind then initialises the cache with any policies
 * added so far and populates it, recording which file each returned distribution point came from.
 * getCRLByIssuer checks that record first and otherwise scans the unrecorded files, asking the
 * cache for each file's issuer.
 */
package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class FSCRLStore extends CRLStore {
    private static boolean debug = true;
    
    private String crlDir = null;
    /**
     * Maps each file name to its raw CRL bytes, filled by load.
     */
    private Hashtable crlsByName = null;
    /**
     * Maps the value cache.populate returns for a file to that file's name. issuerByName holds the
     * reverse, so getCRLByIssuer can skip files already recorded.
     */
    private Hashtable nameByIssuer = null;
    private Hashtable issuerByName = null;
    CRLCache cache = null;
    
    Vector policies = null;
    
    boolean initialized = false;
    
    public static void setDebug(boolean on) {
	debug = on;
    }
    
    public FSCRLStore(ICRLStoreParameters parameters) throws 
    InvalidCRLStoreParametersException {
	load(parameters);
    }
    
    private void load(ICRLStoreParameters parameters) throws 
    InvalidCRLStoreParametersException {
	initialized = true;
	
	crlDir = ((FSCRLStoreParameters)parameters).getCRLDir();
	crlsByName = new Hashtable();
	nameByIssuer = new Hashtable();
	issuerByName = new Hashtable();
	
	if (debug)
	    System.out.println("Loading CRL(s) from " + crlDir);
	
	String list[] = null;
	
	File crlDirFile = new File(crlDir);
	
	// When crlDir is not a directory it is split on commas, and readFile then opens each entry as
	// the path given rather than under crlDir.
	if (!crlDirFile.isDirectory()) {
	    StringTokenizer st = new StringTokenizer(crlDir, ",");
	    Vector tmpvec = new Vector();
	    
	    while(st.hasMoreTokens())
		tmpvec.add(st.nextToken());
	    
	    list = new String[tmpvec.size()];
	    tmpvec.copyInto(list);
	} else {
	    list = new File(crlDir).list();
	}
	
	// Entries that are directories are skipped, and files that fail to read are left out of
	// crlsByName.
	for (int i = 0; i < list.length; i++) {
	    File crlFile = new File(list[i]);
	    
	    if (crlFile.isDirectory())
		continue;
	    
	    byte[] bytes = readFile(crlFile);
	    
	    if (bytes != null) {
		crlsByName.put(list[i], bytes);
	    }
	}
	
	if (debug)
	    System.out.println(crlsByName.size() + " CRL(s) loaded in total.");
	
	if (cache != null) {
	    cache.reset();
	    
	    populateCache();
	}
    }
    
    /**
     * Policies are kept so that a later bind can pass them to cache.init. If a cache is already
     * bound, the policy also goes straight to it.
     */
    public void addCachePolicy(CRLCachePolicy policy) {
	if (policies == null) {
	    policies = new Vector();
	}
	
	policies.add(policy);
	
	if (getCache() != null) {
	    getCache().addPolicy(policy);
	}
    }
    
    public void bind(CRLCache cache) {
	this.cache = cache;
	
	populateCache();
    }
    
    private void populateCache() {
	if (policies != null) {
	    // init runs before any CRL is populated, so the policies are in place as CRLs arrive. With
	    // no policies added, init is not called at all.
	    cache.init((CRLCachePolicy[])policies.toArray(new CRLCachePolicy[0]));
	}
	
	Set crls = crlsByName.keySet();
	Iterator it = crls.iterator();
	
	while (it.hasNext()) {
	    String crlName = (String)it.next();
	    // A null result leaves the file out of both maps, so getCRLByIssuer reads it again when it
	    // scans.
	    String dp = cache.populate((byte[])crlsByName.get(crlName));
	    
	    if (dp != null) {
		if (debug)
		    System.out.println("CRL from " + dp + " is added to cache.");
		
		nameByIssuer.put(dp, crlName);
		issuerByName.put(crlName, dp);
	    }
	}
    }
    
    public CRLCache getCache() {
	return cache;
    }
    
    public byte[] getCRLByIssuer(String name) {
	if (debug)
	    System.out.println("Retrieving CRL issued by " + name);
	
	String crlName = (String)nameByIssuer.get(name);
	
	if (crlName != null) {
	    // A recorded file is read from disk again on each call rather than taken from crlsByName.
	    return readFile(new File(crlName));
	} else {
	    // Scans the same sources as load, skipping files already recorded, and returns the first
	    // file whose issuer, as the cache reports it, equals name exactly.
	    String[] list = new File(crlDir).isDirectory() ? new File(crlDir).list() : crlDir.split(",");
	    
	    for (int i = 0; i < list.length; i++) {
		if (issuerByName.containsKey(list[i]))
		    continue;
		
		byte[] bytes = readFile(new File(list[i]));
		
		if (bytes != null) {
		    String issuer = getCache().getIssuerName(bytes);
		    
		    if (debug && issuer != null)
			System.out.println("Found CRL issued by " + issuer);
		    
		    if (issuer != null && issuer.equals(name)) {
			if (debug)
			    System.out.println("Returning CRL issued by " + issuer);
			
			return bytes;
		    }
		}
	    }
	}
	
	if (debug)
	    System.out.println("Failed to locate CRL issued by " + name);
	
	return null;
    }
    
    /**
     * Distribution-point lookups reuse the issuer lookup, so url is matched both against the keys
     * recorded from populate and against issuer names.
     */
    public byte[] getCRLByDP(String url) {
	return getCRLByIssuer(url);
    }
    
    /**
     * The name is resolved under crlDir when that is a directory. Any exception, including a missing
     * file, gives null.
     */
    private byte[] readFile(File file) {
	FileInputStream is = null;
	
	try {
	    is = new FileInputStream(new File(crlDir).isDirectory() ? crlDir + File.separator + file : file.getPath());
	    
	    byte[] bytes = new byte[is.available()];
	    
	    is.read(bytes, 0, bytes.length);
	    is.close();
	    
	    return bytes;
	} catch(Exception e) {
	    // On failure the stream is closed and any close error is ignored, so null is still
	    // returned.
	    if (is != null) {
		try {
		    is.close();
		} catch (IOException e1) {}
	    }
	    
	    if (debug)
		e.printStackTrace();
	    
	    return null;
	}
    }
}
