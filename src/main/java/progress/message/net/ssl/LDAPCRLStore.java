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
    private static final boolean DEBUG;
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
    CRLCache cache = null;
    Vector cachePolicies = null;
    boolean initialized = false;

    public LDAPCRLStore(LDAPCRLStoreParameters storeparameters)
        throws InvalidCRLStoreParametersException
    {
        this(storeparameters, null);
    }

    public LDAPCRLStore(LDAPCRLStoreParameters storeparameters, LDAPCRLStoreParameters storeparameters1)
        throws InvalidCRLStoreParametersException
    {
        init(storeparameters, storeparameters1);
    }

    private void init(LDAPCRLStoreParameters storeparameters, LDAPCRLStoreParameters storeparameters1)
        throws InvalidCRLStoreParametersException
    {
        primaryParameters = storeparameters;
        secondaryParameters = storeparameters1;
        if(primaryParameters.getAuthType() == 2 && (primaryParameters.getPrincipal() == null || primaryParameters.getCredentials() == null))
            throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + primaryParameters.getURL());
        if(secondaryParameters != null && secondaryParameters.getAuthType() == 2 && (secondaryParameters.getPrincipal() == null || secondaryParameters.getCredentials() == null))
            throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + secondaryParameters.getURL());
        try
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING") + primaryParameters.getURL(), 3);
            // Verifies that at least one of the configured servers is reachable
            getContext();
        }
        catch(NamingException namingexception)
        {
            throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_SERVERS_UNREACHABLE_ERROR"));
        }

        if(cache != null)
        {
            cache.reset();
            applyCachePolicies();
        }
    }

    public void addCachePolicy(CRLCachePolicy crlcachepolicy)
    {
        if(getCache() != null)
            getCache().addPolicy(crlcachepolicy);
        else
        {
            // Kept until a cache gets bound
            if(cachePolicies == null)
                cachePolicies = new Vector();
            cachePolicies.add(crlcachepolicy);
        }
    }

    public void deleteCachePolicy(CRLCachePolicy crlcachepolicy)
    {
        if(getCache() != null)
            getCache().deletePolicy(crlcachepolicy);
    }

    public void bind(CRLCache crlcache)
    {
        cache = crlcache;
        if(DEBUG)
            cache.setDebug(true);
        applyCachePolicies();
    }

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

    public byte[] getCRLByIssuer(String s)
    {
        throw new RuntimeException("Not implemented.");
    }

    public byte[] getCRLByDP(String s)
    {
        if(DEBUG)
            System.out.println("Retrieving CRL from " + s);
        try
        {
            DirContext context = getContext();
            Attributes attributes;
            try
            {
                attributes = context.getAttributes(s);
            }
            finally
            {
                context.close();
            }
            int i = attributes.size();
            if(DEBUG)
            {
                System.out.println("Total number of attributes from DirContext.getAttributes(" + s + ") = " + i);
                int j = 0;
                for(NamingEnumeration namingenumeration = attributes.getIDs(); namingenumeration.hasMore(); System.out.println("attributes[" + j++ + "]: " + (String)namingenumeration.next())) { }
            }
            Attribute attribute = null;
            if(i > 0)
            {
                String s1 = "certificateRevocationList;binary";
                attribute = attributes.get(s1);
                if(attribute == null)
                {
                    if(DEBUG)
                        System.out.println("CRL attribute \"" + s1 + "\" not found, " + "try again w/o the binary option...");
                    attribute = attributes.get("certificateRevocationList");
                }
                if(attribute == null)
                {
                    if(DEBUG)
                        System.out.println("Failed to obtain the CRL attribute from " + s);
                    return null;
                }
            }
            if(attribute == null)
                return null;
            byte abyte0[] = (byte[])attribute.get();
            if(DEBUG && abyte0 == null)
                System.out.println("Empty (null) CRL from " + s);
            return abyte0;
        }
        catch(NamingException namingexception)
        {
            if(DEBUG)
                System.out.println("Failed to retrieve CRL using DN " + s + " : " + namingexception.getMessage());
        }
        return null;
    }

    private String[] splitTrimmed(String s)
    {
        if(s == null || s.equals(""))
            return null;
        Vector vector = new Vector();
        StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
        while(stringtokenizer.hasMoreTokens())
        {
            String s1 = (String)stringtokenizer.nextElement();
            int k = 0;
            int l = s1.length();
            for(; s1.charAt(k) == ' '; k++) { }
            for(; s1.charAt(l - 1) == ' '; l--) { }
            vector.addElement(s1.substring(k, l));
        }

        String as[] = new String[vector.size()];
        for(int j = 0; j < vector.size(); j++)
            as[j] = (String)vector.elementAt(j);

        return as;
    }

    // Connects to the primary server, falling back to the secondary one if configured
    private DirContext getContext()
        throws NamingException
    {
        Object obj = null;
        try
        {
            return connect(primaryParameters);
        }
        catch(NamingException namingexception)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR") + primaryParameters.getURL(), 2);
            if(secondaryParameters == null)
                throw namingexception;
        }
        try
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING") + secondaryParameters.getURL(), 3);
            return connect(secondaryParameters);
        }
        catch(NamingException namingexception1)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR") + secondaryParameters.getURL(), 1);
            throw namingexception1;
        }
    }

    private DirContext connect(LDAPCRLStoreParameters ldapcrlstoreparameters)
        throws NamingException
    {
        Hashtable hashtable = new Hashtable();
        hashtable.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        hashtable.put("java.naming.provider.url", ldapcrlstoreparameters.getURL());
        if(ldapcrlstoreparameters.getProtocol() != null)
        {
            hashtable.put("java.naming.security.protocol", ldapcrlstoreparameters.getProtocol());
            ldapcrlstoreparameters.populateSSLProperties();
        }
        if(ldapcrlstoreparameters.getAuthType() == 1)
            hashtable.put("java.naming.security.authentication", "none");
        else
        if(ldapcrlstoreparameters.getAuthType() == 2)
        {
            hashtable.put("java.naming.security.authentication", "simple");
            hashtable.put("java.naming.security.principal", ldapcrlstoreparameters.getPrincipal());
            hashtable.put("java.naming.security.credentials", ldapcrlstoreparameters.getCredentials());
        } else
        if(ldapcrlstoreparameters.getAuthType() == 3)
            hashtable.put("java.naming.security.authentication", "EXTERNAL");
        return new InitialDirContext(hashtable);
    }

    // Builds a filter matching entries that have any of the given attributes
    private String buildFilter(String as[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("(|");
        for(int i = 0; i < as.length; i++)
        {
            stringbuffer.append('(');
            stringbuffer.append(as[i]);
            stringbuffer.append("=*)");
        }

        stringbuffer.append(')');
        return new String(stringbuffer);
    }

    static 
    {
        DEBUG = LDAPCRLStoreParameters.DEBUG;
    }
}
