/*
 * Holds one SSLParams object and fills it in through the configure methods: the local certificate
 * chain and private key, the enabled cipher suites, the CA certificates and truster, and, through
 * applyProtocolVersions just before each socket is built, the protocol versions. getContext hands
 * that same object to the socket factory, which casts it back to SSLParams. The configure methods
 * report failure by logging through SessionConfig and returning false rather than throwing. If the
 * SSLParams constructor fails, sslParams stays null and the three configure methods return false
 * at once. Cipher-suite instances resolved by name are kept in a static cache shared by every
 * instance, subclasses included.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLUtils;
import com.rsa.ssl.external.Truster;
import com.bradetec.security.ssl.SSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.net.ssl.ISSLControl;
import progress.message.zclient.SessionConfig;

public class jsafeSSLClientControl
    implements ISSLControl
{
    /**
     * The one configuration object that every configure call adds to; it stays null when the
     * constructor's SSLException is caught.
     */
    protected SSLParams sslParams = null;
    /**
     * When true, loaded certificates, enabled cipher suites and stack traces are printed to
     * standard output.
     */
    protected boolean   debug = false;
    
    /**
     * Maps upper-cased cipher names to CipherSuite instances, so each suite class is instantiated
     * only once per JVM, across client and server controls.
     */
    private static Hashtable cipherSuiteCache = new Hashtable();
    
    public jsafeSSLClientControl()
    {
        try
        {
            if (sslParams == null)
                    sslParams = new SSLParams();        
        }
        catch (SSLException e)
        {
        	if (debug)
        		e.printStackTrace();
        }
    }
    
    public Object getContext()
    {
        // Returns the live object, not a copy, so configuration applied later still reaches
        // sockets built from it.
        return sslParams;
    }

    // certChainForm selects how the other arguments are used:
    //  1. PKCS12: certChain is the PKCS#12 file and pwd is its password.
    //             privateKey and privateKeyForm are unused.
    //  2. PKCS7:  certChain is loaded as a certificate chain, privateKey
    //             is the private key file and pwd is its password.
    //  3. anything else: certChain is a comma-separated list of
    //             certificate files, privateKey is the private key file
    //             and pwd is its password.
    public boolean configureKeyAndCertificate (String certChain, String certChainForm,
                                               String privateKey, String privateKeyForm,
                                               String pwd)
    {
        if (sslParams == null) return false;
        boolean rval = true;
        
        // certChainForm must be non-null because equalsIgnoreCase is called on it before anything
        // else; the match ignores case, so "pkcs12" also selects this branch.
        if (certChainForm.equalsIgnoreCase("PKCS12"))
        {
            if(certChain == null || pwd == null) 
                return false;
            
            try
            {
                PKCS12       pkcs12  = new PKCS12(new CertJ(), 
                                                  null,
                                                  pwd.toCharArray(),
                                                  certChain);
                Certificate[] certsIn = pkcs12.getCertificates();
                
                if(certsIn == null)
                    return false;
                
                // Each certificate must be an X509Certificate; any other type raises
                // ClassCastException, which the catch below logs before returning false.
                X509Certificate[] certs =
                    new X509Certificate[certsIn.length];
                
                for(int i = 0; i < certs.length; i++)
                    certs[i] = (X509Certificate)certsIn[i];
                
                if(debug)
                {
                    System.out.println(
                        "Loading certificate chain from PKCS12 :");
                    for(int i = 0; i < certs.length; i++)
                    {
                        System.out.println("certificate[" + i + "] = " +
                            certs[i].getSubjectName().toString());
                    }
                }
                
                JSAFE_PrivateKey[] keys = pkcs12.getKeys();
                // Exactly one key is accepted: zero or several keys raise an exception into the
                // catch below, so the method returns false.
                if (keys.length != 1)
                { 
                    throw new Exception("More than one key exists in the specified " +
                            "PKCS12 object");
                }                 
                if ((keys == null) || (keys[0] == null))
                {
                    return false;
                }
                
                // In this branch the key is already a decrypted key object; the other two branches
                // pass encoded key bytes plus the password instead.
                sslParams.addCertificateChainAndKey(certs, keys[0]);
            }
            catch(Exception e)
            {
                SessionConfig.logMessage(e.getMessage(), e,
                    SessionConfig.getLevelWarning());
                rval = false;
            }
        }
        else if(certChainForm.equalsIgnoreCase("PKCS7"))
        {
            if(certChain == null || privateKey == null || pwd == null)
                return false;

            try
            {
                Vector v = jsafeX509Certificate.loadCertificateChain(certChain);
                
                // An empty or missing chain returns false without logging anything, unlike the
                // failures caught below.
                if(v == null || v.size() == 0)
                    return false;
                    
                X509Certificate[] certs = new X509Certificate[v.size()];
                v.copyInto(certs);
                
                if(debug)
                {
                    System.out.println("Loading certificate chain from PKCS7 :");
                    for(int i = 0; i < certs.length; i++)
                        System.out.println("certificate[" + i + "] = " +
                            certs[i].getSubjectName().toString());
                    System.out.println("Loading private key from " +
                        privateKey);
                }
                                
                // The path is trimmed first, so surrounding spaces in the configured value do not
                // break the load; empty key bytes return false.
                byte[] key = SSLUtils.loadKey(privateKey.trim());
                if(key == null || key.length == 0)
                    return false;
                
                sslParams.addCertificateChainAndKey(certs, key, pwd.toCharArray());
            }
            catch(Exception e)
            {
                SessionConfig.logMessage(e.getMessage(), e,
                    SessionConfig.getLevelWarning());
                rval = false;
            }
        }
        else
        {            
            try
            {
                // This branch does no null checks: a blank certChain makes loadCertificateBytes
                // throw, and a null privateKey or pwd raises NullPointerException, and all of
                // these end in the catch below with false.
                byte[][] certBytes = loadCertificateBytes(certChain);
                byte[] key = SSLUtils.loadKey(privateKey.trim());
                sslParams.addCertificateChainAndKey(certBytes, key, pwd.toCharArray());
            }
            catch(Exception e)
            {
                SessionConfig.logMessage(e.getMessage(), e,
                    SessionConfig.getLevelWarning());
                rval = false;
            }
        }
        
        // True only when the selected branch reached addCertificateChainAndKey without an
        // exception.
        return rval;
    }
    
    public boolean configureCipherSuites(Vector ciphers)
    {
        if (sslParams == null) return false;
        CipherSuite[] chosen = null;
        
        // A null vector enables every suite from All_Ciphers; a non-null vector is resolved by
        // name with unknown names dropped, so a list of only unknown names hands an empty array to
        // setCipherSuites.
        if (ciphers == null)
        {
            chosen = CipherSuiteLists.All_Ciphers();
        }
        else
        {
            chosen = getCipherSuitesByName(ciphers);
        }
                
        try
        {
            sslParams.setCipherSuites(chosen);
        }
        catch (SSLException e)
        {
            SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
            return false;
        }
        
        if (debug)
        {
            try 
            {
                // Read back from sslParams so the printed list is what the params actually hold.
                chosen = sslParams.getCipherSuites();
                System.out.println("Enabling cipher suite(s) :");
                for (int i = 0; i < chosen.length; i++)
                {
                	System.out.println(chosen[i]);
                }
            } 
            catch (SSLException e)
            {
                SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
            }
        }
        
        // A failure while printing in debug mode is only logged; the method still reports success.
        return true;        
    }
    
    public boolean configureTrustDecider(String topDir, String trusterClass)
    {
        if (sslParams == null) return false;
        
        if (topDir == null)
        {
            // A null directory installs neither CA certificates nor a truster.
            SessionConfig.logMessage(prAccessor.getString("STR001"), SessionConfig.getLevelInfo());
            return false;
        }

        // "NONE" skips loading CA certificates
        if (!topDir.equals("NONE"))
        {
            try
            {
                // loadCACertificates gives null for an unreadable directory and skips list entries
                // it cannot load, so a result with no usable certificate returns false.
                X509Certificate[] certChain = loadCACertificates(topDir);
                if (certChain == null || certChain.length == 0) {
                    return false;
                }
                if (debug)
                	System.out.println("total CA certificate count = " + certChain.length);
                for (int i = 0; i < certChain.length; i++)
                {
                    sslParams.addCACertificate(certChain[i]);
                }
            }
            catch (Exception e)
            {
                // Only logged: an exception from adding certificates does not stop the method,
                // which goes on to install a truster.
                SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
            }
        }
            
        if (trusterClass != null)
        {
            try
            {   
                // The class needs a public no-argument constructor and must implement Truster; any
                // failure is logged and returns false.
                Object trusterObj = Class.forName(trusterClass).newInstance();
                if (trusterObj instanceof Truster)
                    sslParams.setTruster((Truster)trusterObj);
                else
                {
                    throw new Exception(trusterClass + 
                    " is not an instance of com.rsa.ssl.external.Truster");
                }
            
            }
            catch (Exception e)
            {
                SessionConfig.logMessage(
                    MessageFormat.format(
                        prAccessor.getString("STR004"), 
                        new Object[]{trusterClass, "" + e + e.getMessage()}),
                            e, SessionConfig.getLevelWarning());
                
                return false;
            }
        }
        else
        {
            // Without a named class, a jsafeClientTruster built around this control is installed.
            sslParams.setTruster(new jsafeClientTruster(this));
        }
        
        return true;
    }

    public String toString()
    {
        return sslParams == null ? null : sslParams.toString();
    }

    /**
     * Reads the whole stream at a URL into a byte array. A string with no known protocol makes the
     * URL constructor throw MalformedURLException, which loadCACertificates treats as a sign to
     * load the entry as a plain file.
     */
    private static byte[] readUrlBytes(String urlString)
        throws MalformedURLException, IOException
    {
        URL url = new URL(urlString);
        InputStream in = url.openStream();
        byte[] blob = new byte[512];
        int index = 0;

        while(true)
        {
            int bytesRead = in.read(blob, index, blob.length - index);
            // read returns -1 at the end of the stream; it cannot return 0 here because the buffer
            // always has at least one free byte when read is called.
            if(bytesRead <= 0) break;
            index += bytesRead;

            // The buffer doubles once it is full, so a 1500-byte stream grows it from 512 to 1024
            // to 2048.
            if(blob.length - index < 1)
            {
                byte[] blob2 = new byte[blob.length * 2];
                System.arraycopy(blob, 0, blob2, 0, index);
                blob = blob2;
            }
        }
        in.close();

        // Trims the buffer to the bytes read: for a 700-byte stream the 1024-byte buffer becomes a
        // 700-byte array.
        if(index != blob.length)
        {
            byte[] result = new byte[index];
            System.arraycopy(blob, 0, result, 0, index);
            blob = result;
        }
       
        return blob;
    }

    // Entries are file paths, comma-delimited.
    protected byte[][] loadCertificateBytes(String certificateChainSpec)
        throws Exception
    {
        // Returns the raw bytes of each listed file, in list order, without parsing them.
        if (certificateChainSpec == null || certificateChainSpec.trim().length() == 0)
        {
        	throw new Exception("Certificate chain is not specified");
        }
        
        // StringTokenizer skips empty fields, so "a,,b" reads two files; a spec made only of
        // commas, such as ",,,", passes the blank check but yields no files and fails at the size
        // check below.
        StringTokenizer st = new StringTokenizer(certificateChainSpec, ",");
        int count = 0;
        Vector chain = new Vector();
        // One read buffer is reused for every file; each ByteArrayOutputStream grows to fit its
        // whole file.
        byte[] bytes = new byte[2048];

        if(debug) System.out.println("Loading certificate chain from a list of files/urls :");

        while(st.hasMoreElements())
        {
            String file = st.nextToken().trim();
            
            if(debug)
                System.out.println("reading certificate[" + count + "] from " +
                                   file);

            InputStream in = new FileInputStream(new File(file));
            ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
            try
            {
                while(true)
                {
                    int bytesRead = in.read(bytes);
                    if(bytesRead < 0) break;
                    out.write(bytes, 0, bytesRead);
                }
            }
            catch(EOFException e)
            {
            }

            // Each file becomes exactly one chain entry, whatever it contains.
            chain.addElement(out.toByteArray());
            count++;

            in.close();
            out.close();
        }
        
        if(chain.size() == 0) throw new Exception("Unable to load the cert chain " + certificateChainSpec);

        byte[][] certificate = new byte[chain.size()][];
        chain.copyInto(certificate);
        return certificate;
    }

    // loadCACertificates accepts a CSV file/url list OR a directory
    protected X509Certificate[] loadCACertificates(String caCerts)
    {
        File caCertTopDir  = new File(caCerts);
        if(caCertTopDir.isDirectory())
        {
            try
            {
                if(debug)
                    System.out.println("Loading CA Certificates from directory " +
                                       caCerts + " :");
                return SSLUtils.loadCertificateDirectory(caCerts);
            }
            catch (Exception e)
            {
                SessionConfig.logMessage(e.getMessage(), e, SessionConfig.getLevelWarning());
                return null;
            }
        }

        StringTokenizer st = new StringTokenizer(caCerts, ",");
        int count = st.countTokens() == 0 ? 1 : st.countTokens();
        int ccount = 0;
        Vector v = new Vector();

        for (int i = 0; i < count;  i++)
        {
            String certPath = st.nextToken();

            try
            {
                // Each entry is first read as a URL; only MalformedURLException falls back to
                // loading it as a file path. Entries are not trimmed here, unlike in
                // loadCertificateBytes, so spaces after commas stay part of the path. Any other
                // failure is logged and the entry is skipped.
                v.addElement(new X509Certificate(readUrlBytes(certPath), 0, 0));
                ccount++;
            }
            catch (MalformedURLException mue)
            {
                try
                {
                    v.addElement(SSLUtils.loadCertificate(certPath));
                    ccount++;
                }
                catch (SSLException e)
                {
                    SessionConfig.logMessage(
                            MessageFormat.format(
                                    prAccessor.getString("STR003"), 
                                    new Object[]{certPath, e.getMessage()}),
                                    SessionConfig.getLevelWarning());
                }
            }
            catch (Exception ex)
            {
                SessionConfig.logMessage(
                            MessageFormat.format(
                                    prAccessor.getString("STR003"), 
                                    new Object[]{certPath, "" + ex + ex.getMessage()}),
                                    ex, SessionConfig.getLevelWarning());
                
            }
        }

        // The array may be shorter than the list, and is empty when nothing loaded.
        X509Certificate[] ret = new X509Certificate[v.size()];
        v.copyInto(ret);
        return ret;
    }
    
    /**
     * Resolves names first from the cache by upper-cased name, then by instantiating the class of
     * that name in com.rsa.ssl.ciphers; the class lookup uses the name as given, so it is
     * case-sensitive. Every element of v must be a String. Example: three names with one unknown
     * fill two slots of a three-slot array, and the two resolved suites are copied into a
     * two-element result.
     */
    protected CipherSuite[] getCipherSuitesByName(Vector v)
    {
        CipherSuite[] result = new CipherSuite[v.size()];
        Enumeration names = v.elements();
        
        int cnt = 0;
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            CipherSuite s = 
                (CipherSuite)cipherSuiteCache.get(name.toUpperCase());
            if (s == null)
            {
	            try {
	                s = 
	                    (CipherSuite)Class.forName("com.rsa.ssl.ciphers."+name).
	                        newInstance();
	                // Cached under the upper-cased name, so a later lookup in any letter case
	                // finds it, even one that would fail Class.forName.
	                cipherSuiteCache.put(name.toUpperCase(), s);
	                
	            } catch (Exception e)
	            {
	                if (debug)
	                	System.out.println("Unknown cipher specified: "+name);
	            }
            }
            // Unknown names leave no gap: resolved suites are packed at the front and cnt counts
            // them.
            if (s != null) result[cnt++]=s;
        }
        CipherSuite[] filteredResult = new CipherSuite[cnt];
        System.arraycopy(result, 0, filteredResult, 0, cnt);
        return filteredResult;
    }
    
    public void setDebug(boolean debug)
    {
    	this.debug = debug;
    	// Enabling also turns on the library's own debug output at level 1 to System.out;
    	// disabling only clears this flag and leaves the library setting as it was.
    	if (debug)
        {
        	sslParams.setDebug(1);
            sslParams.setDebugOutput(System.out);
        }
    }

    /**
     * Chooses exactly one protocol version from the two properties and sets it on the shared
     * SSLParams; jsafeSSLImpl calls it before every socket it creates. Neither set, only TLSV1, or
     * both set gives 769; only SSLV3 gives 768.
     */
    protected void applyProtocolVersions(Object props)
    {
        try
        {
            SSLParams jsafeClientParams = (SSLParams) getContext(); 
            
            // Values are trimmed because Boolean.valueOf does not trim; any value other than
            // "true" in some letter case counts as false.
            String tlsv1_only = SSLUtil.getProperty(props, "ENABLE_TLSV1_ONLY", "false").trim();
            String sslv3_only = SSLUtil.getProperty(props, "ENABLE_SSLV3_ONLY", "false").trim();
            
            boolean tls_enable_only = Boolean.valueOf(tlsv1_only).booleanValue();
            boolean ssl_enable_only = Boolean.valueOf(sslv3_only).booleanValue();
            
            // 768 = SSLv3, 769 = TLSv1
            int[] protocol;
            
            if (!ssl_enable_only && !tls_enable_only)
            {
                protocol = new int[]{769};
            }
            else if (ssl_enable_only && !tls_enable_only)
            {
                protocol = new int[]{768};
            }
            else if (!ssl_enable_only && tls_enable_only)
            {
                protocol = new int[]{769};
            }
            else
            {
                // Both set to true - not allowed
                SessionConfig.logMessage("Conflicting values set for " +
                        "ENABLE_SSLV3_ONLY and ENABLE_TLSV1_ONLY properties.  " +
                        "Ignoring both", SessionConfig.getLevelWarning());
                protocol = new int[]{769};
            }
            // If setVersions throws, the catch only logs, and the versions already held by
            // sslParams stay in place.
            jsafeClientParams.setVersions(protocol);
        } 
        catch (SSLException e)
        {
        	if (debug)
        		e.printStackTrace();

            SessionConfig.logMessage("Unable to set specified protocol versions.  " +
                    "Using default - both SSLV3 and TLSV1 enabled.", 
                    SessionConfig.getLevelWarning());
        }
        
    }

}
