/*
 * Fetches binary CRLs over JNDI LDAP from a primary directory server, with an optional secondary
 * server as fallback. Construction first checks that simple authentication has both a principal
 * and credentials. It then opens a test context, so an unreachable setup fails at once with
 * InvalidCRLStoreParametersException. Cache policies added before a CRLCache is bound are queued
 * in cachePolicies and pushed into the cache by bind; later ones go straight to the cache.
 * getCRLByDP opens a fresh context for each lookup, reads the entry's attributes, closes the
 * context and returns the certificateRevocationList value as bytes.
 */
package progress.message.net.ssl;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPCRLStore extends CRLStore
{
    /**
     * Controls console tracing in getCRLByDP and whether bind turns on debug output in the cache.
     */
    private static final boolean DEBUG;
    /**
     * Values for java.naming.security.authentication, chosen in connect from the parameters' auth
     * type code.
     */
    public static final String JNDI_LDAP_AUTH_NONE = "none";
    public static final String JNDI_LDAP_AUTH_SIMPLE = "simple";
    public static final String JNDI_LDAP_AUTH_EXTERNAL = "EXTERNAL";
    private static final int BASE_SCOPE = 0;
    private static final int ONE_LEVEL_SCOPE = 1;
    private LDAPCRLStoreParameters primaryParameters = null;
    private LDAPCRLStoreParameters secondaryParameters = null;
    private String baseDNAttributes[];
    private String searchFilterAttributes[];
    private String certificateAttributes;
    private String revocationAttributes;
    /**
     * Null until bind is called; addCachePolicy and deleteCachePolicy test it through getCache to
     * decide where a policy goes.
     */
    CRLCache cache = null;
    /**
     * Created lazily by the first policy queued while no cache is bound. Nothing in this class
     * removes entries, so each bind adds every queued policy to the new cache.
     */
    Vector cachePolicies = null;
    boolean initialized = false;

    /**
     * Equivalent to the two-argument constructor with no secondary server.
     */
    public LDAPCRLStore(LDAPCRLStoreParameters primary)
        throws InvalidCRLStoreParametersException
    {
        this(primary, null);
    }

    public LDAPCRLStore(LDAPCRLStoreParameters primary, LDAPCRLStoreParameters secondary)
        throws InvalidCRLStoreParametersException
    {
        init(primary, secondary);
    }

    /**
     * Validation runs before any network access, so a bad credential setup fails without a
     * connection attempt. Only if both checks pass is a context opened through getContext. A
     * NamingException from every tried server becomes InvalidCRLStoreParametersException.
     */
    private void init(LDAPCRLStoreParameters primary, LDAPCRLStoreParameters secondary)
        throws InvalidCRLStoreParametersException
    {
        primaryParameters = primary;
        secondaryParameters = secondary;
        // The server URL is appended to the message, so the caller can tell which of the two
        // entries is misconfigured.
        if(primaryParameters.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_SIMPLE && (primaryParameters.getPrincipal() == null || primaryParameters.getCredentials() == null))
            throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + primaryParameters.getURL());
        // The secondary server is optional and is checked the same way only when one is supplied.
        if(secondaryParameters != null && secondaryParameters.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_SIMPLE && (secondaryParameters.getPrincipal() == null || secondaryParameters.getCredentials() == null))
            throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + secondaryParameters.getURL());
        try
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING") + primaryParameters.getURL(), 3);
            // Verifies that at least one of the configured servers is reachable
            getContext();
        }
        catch(NamingException e)
        {
            // The caught NamingException is not attached as the cause; only the localized message
            // is kept.
            throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_SERVERS_UNREACHABLE_ERROR"));
        }

        if(cache != null)
        {
            cache.reset();
            applyCachePolicies();
        }
    }

    /**
     * With a bound cache the policy goes straight to it; otherwise it is queued and applied when
     * bind is called.
     */
    public void addCachePolicy(CRLCachePolicy policy)
    {
        if(getCache() != null)
            getCache().addPolicy(policy);
        else
        {
            // Kept until a cache gets bound
            if(cachePolicies == null)
                cachePolicies = new Vector();
            cachePolicies.add(policy);
        }
    }

    /**
     * Affects only a bound cache. A policy queued before bind stays in cachePolicies and is still
     * applied by a later bind.
     */
    public void deleteCachePolicy(CRLCachePolicy policy)
    {
        if(getCache() != null)
            getCache().deletePolicy(policy);
    }

    /**
     * Replaces any previously bound cache, then replays the queued policies into it.
     */
    public void bind(CRLCache crlcache)
    {
        cache = crlcache;
        if(DEBUG)
            cache.setDebug(true);
        applyCachePolicies();
    }

    /**
     * Adds queued policies in insertion order; cache must be non-null whenever policies are
     * queued.
     */
    private void applyCachePolicies()
    {
        if(cachePolicies != null)
            for(int i = 0; i < cachePolicies.size(); i++)
                cache.addPolicy((CRLCachePolicy)cachePolicies.get(i));

    }

    public CRLCache getCache()
    {
        return cache;
    }

    public byte[] getCRLByIssuer(String name)
    {
        throw new RuntimeException("Not implemented.");
    }

    /**
     * Reads the entry whose distinguished name is dn and returns its raw CRL bytes. The
     * certificateRevocationList;binary attribute is preferred, with the plain attribute name as
     * fallback. Returns null when the entry has no attributes, neither attribute exists, the value
     * is null or any NamingException occurs.
     */
    public byte[] getCRLByDP(String dn)
    {
        if(DEBUG)
            System.out.println("Retrieving CRL from " + dn);
        try
        {
            // Each call opens its own connection, trying the primary server and then the
            // secondary.
            DirContext context = getContext();
            Attributes attributes;
            try
            {
                attributes = context.getAttributes(dn);
            }
            finally
            {
                // Closing in finally releases the connection even when getAttributes throws; the
                // returned Attributes are read only after the close.
                context.close();
            }
            int attributeCount = attributes.size();
            if(DEBUG)
            {
                System.out.println("Total number of attributes from DirContext.getAttributes(" + dn + ") = " + attributeCount);
                int index = 0;
                // Prints each attribute ID with a running index, e.g. attributes[0],
                // attributes[1].
                for(NamingEnumeration ids = attributes.getIDs(); ids.hasMore(); System.out.println("attributes[" + index++ + "]: " + ids.next())) { }
            }
            Attribute attribute = null;
            // With zero attributes no lookup is tried, attribute stays null and the check below
            // returns null.
            if(attributeCount > 0)
            {
                // The ;binary option is tried first; if the entry lacks it, the plain name is
                // tried next.
                String attributeName = "certificateRevocationList;binary";
                attribute = attributes.get(attributeName);
                if(attribute == null)
                {
                    if(DEBUG)
                        System.out.println("CRL attribute \"" + attributeName + "\" not found, " + "try again w/o the binary option...");
                    attribute = attributes.get("certificateRevocationList");
                }
                if(attribute == null)
                {
                    if(DEBUG)
                        System.out.println("Failed to obtain the CRL attribute from " + dn);
                    return null;
                }
            }
            if(attribute == null)
                return null;
            // The value is cast to byte[]; a value of another type would surface as
            // ClassCastException to the caller, since only NamingException is caught below.
            byte crl[] = (byte[])attribute.get();
            if(DEBUG && crl == null)
                System.out.println("Empty (null) CRL from " + dn);
            return crl;
        }
        catch(NamingException e)
        {
            // Lookup failures are reported as a null return; the exception text is printed only
            // under DEBUG.
            if(DEBUG)
                System.out.println("Failed to retrieve CRL using DN " + dn + " : " + e.getMessage());
        }
        return null;
    }

    private String[] splitTrimmed(String list)
    {
        if(list == null || list.equals(""))
            return null;
        Vector values = new Vector();
        StringTokenizer tokens = new StringTokenizer(list, ",");
        while(tokens.hasMoreTokens())
        {
            String token = (String)tokens.nextElement();
            int start = 0;
            int end = token.length();
            for(; token.charAt(start) == ' '; start++) { }
            for(; token.charAt(end - 1) == ' '; end--) { }
            values.addElement(token.substring(start, end));
        }

        String result[] = new String[values.size()];
        for(int i = 0; i < values.size(); i++)
            result[i] = (String)values.elementAt(i);

        return result;
    }

    // Connects to the primary server, falling back to the secondary one if configured
    private DirContext getContext()
        throws NamingException
    {
        // A primary failure is logged, then rethrown at once when no secondary server is
        // configured.
        try
        {
            return connect(primaryParameters);
        }
        catch(NamingException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR") + primaryParameters.getURL(), 2);
            if(secondaryParameters == null)
                throw e;
        }
        // Reached only after the primary failed and a secondary server exists.
        try
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING") + secondaryParameters.getURL(), 3);
            return connect(secondaryParameters);
        }
        catch(NamingException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR") + secondaryParameters.getURL(), 1);
            // Only the secondary's exception propagates; the primary's is dropped after being
            // logged.
            throw e;
        }
    }

    /**
     * Builds a fresh JNDI environment for the Sun LDAP provider from one parameter set and opens
     * an InitialDirContext, so connection and bind failures surface here as NamingException.
     */
    private DirContext connect(LDAPCRLStoreParameters parameters)
        throws NamingException
    {
        Hashtable environment = new Hashtable();
        environment.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put("java.naming.provider.url", parameters.getURL());
        // A non-null protocol (set only for ldaps URLs) adds the ssl security protocol. It also
        // pushes the trust store and key store settings into JVM-wide system properties before the
        // context is opened.
        if(parameters.getProtocol() != null)
        {
            environment.put("java.naming.security.protocol", parameters.getProtocol());
            parameters.populateSSLProperties();
        }
        // EXTERNAL sends no principal or credentials. An auth type outside the three constants
        // leaves java.naming.security.authentication unset, so the JNDI default applies.
        if(parameters.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_NONE)
            environment.put("java.naming.security.authentication", JNDI_LDAP_AUTH_NONE);
        else
        if(parameters.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_SIMPLE)
        {
            environment.put("java.naming.security.authentication", JNDI_LDAP_AUTH_SIMPLE);
            environment.put("java.naming.security.principal", parameters.getPrincipal());
            environment.put("java.naming.security.credentials", parameters.getCredentials());
        } else
        if(parameters.getAuthType() == LDAPCRLStoreParameters.LDAP_AUTH_EXTERNAL_SSL)
            environment.put("java.naming.security.authentication", JNDI_LDAP_AUTH_EXTERNAL);
        return new InitialDirContext(environment);
    }

    // Builds a filter matching entries that have any of the given attributes
    private String buildFilter(String attributes[])
    {
        StringBuffer filter = new StringBuffer();
        filter.append("(|");
        for(int i = 0; i < attributes.length; i++)
        {
            filter.append('(');
            filter.append(attributes[i]);
            filter.append("=*)");
        }

        filter.append(')');
        return new String(filter);
    }

    static 
    {
        // Read once when this class initializes; LDAPCRLStoreParameters.setDebug must run before
        // this class is first used to affect it.
        DEBUG = LDAPCRLStoreParameters.DEBUG;
    }
}
