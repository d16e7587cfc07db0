/*
 * Holds the connection and search settings for one LDAP server used by LDAPCRLStore. These are the
 * URL, the SSL protocol, the authentication type and bind identity, trust store and key store
 * settings, and search tuning values with defaults. The constructor normalizes the URL, turning an
 * ldaps scheme into ldap plus the ssl protocol. populateSSLProperties copies any store settings
 * that are set into JVM-wide javax.net.ssl system properties; LDAPCRLStore.connect calls it before
 * opening an SSL context. The static DEBUG flag is also read by LDAPCRLStore.
 */
package progress.message.net.ssl;

public class LDAPCRLStoreParameters
    implements ICRLStoreParameters
{
    /**
     * Auth type codes compared in LDAPCRLStore.init and connect; setAuthType stores any int
     * without checking it against these.
     */
    public static final int LDAP_AUTH_NONE = 1;
    public static final int LDAP_AUTH_SIMPLE = 2;
    public static final int LDAP_AUTH_EXTERNAL_SSL = 3;
    /**
     * Same value as LDAP_AUTH_NONE, so a new instance binds anonymously unless changed.
     */
    public static final int LDAP_DEFAULT_AUTH_TYPE = 1;
    public static final int LDAP_DEFAULT_SIZE_LIMIT = 200;
    public static final int LDAP_DEFAULT_TIME_LIMIT = 0;
    /**
     * Comma-separated attribute name lists; the ;binary suffix asks the LDAP provider to return
     * the values as byte arrays.
     */
    public static final String LDAP_DEFAULT_BASE_DN_ATTRS = "o,ou";
    public static final String LDAP_DEFAULT_SEARCH_FILTER_ATTRS = "cn";
    public static final String LDAP_DEFAULT_CERTIFICATE_ATTRS = "usercertificate;binary,caCertificate;binary";
    public static final String LDAP_DEFAULT_CERTIFICATE_REVOCATION_ATTRS = "authorityRevocationList;binary,certificateRevocationList;binary";
    public static final int LDAP_DEFAULT_SEARCH_PRIORITY = 2;
    public static final boolean LDAP_DEFAULT_DISCONNECT_BEFORE_CONNECT = true;
    /**
     * Package-visible and shared with LDAPCRLStore, which copies it once during its own class
     * initialization.
     */
    static boolean DEBUG = false;
    private int sizeLimit;
    private int timeLimit;
    private String baseDNAttrs;
    private String searchRoot;
    private String searchFilterAttrs;
    private String certificateAttrs;
    private String certificateRevocationAttrs;
    private int searchPriority;
    private boolean disconnectBeforeConnect;
    /**
     * Stays null when the constructor argument starts with neither ldaps nor ldap.
     */
    private String url;
    /**
     * ssl for ldaps URLs, otherwise null; a non-null value makes LDAPCRLStore.connect request SSL
     * and call populateSSLProperties.
     */
    private String protocol;
    /**
     * Set only by the constructor for ldaps URLs; populateSSLProperties does nothing while it is
     * false.
     */
    private boolean useSsl;
    private String principal;
    /**
     * Passed as the JNDI security credentials for simple authentication. LDAPCRLStore rejects
     * LDAP_AUTH_SIMPLE unless both this and principal are non-null.
     */
    private String credentials;
    private int authType;
    private String trustStore;
    private String trustStorePassword;
    private String keyStoreType;
    private String keyStore;
    private String keyStorePassword;

    public static void setDebug(boolean flag)
    {
        DEBUG = flag;
    }

    /**
     * Leaves out the credentials and all store passwords.
     */
    public String toString()
    {
        return "url = " + url + ", auth type = " + authType + ", bind principal = " + principal;
    }

    public LDAPCRLStoreParameters(String ldapUrl)
    {
        sizeLimit = LDAP_DEFAULT_SIZE_LIMIT;
        timeLimit = LDAP_DEFAULT_TIME_LIMIT;
        baseDNAttrs = LDAP_DEFAULT_BASE_DN_ATTRS;
        searchRoot = null;
        searchFilterAttrs = LDAP_DEFAULT_SEARCH_FILTER_ATTRS;
        certificateAttrs = LDAP_DEFAULT_CERTIFICATE_ATTRS;
        certificateRevocationAttrs = LDAP_DEFAULT_CERTIFICATE_REVOCATION_ATTRS;
        searchPriority = LDAP_DEFAULT_SEARCH_PRIORITY;
        disconnectBeforeConnect = LDAP_DEFAULT_DISCONNECT_BEFORE_CONNECT;
        url = null;
        protocol = null;
        useSsl = false;
        principal = null;
        credentials = null;
        authType = LDAP_DEFAULT_AUTH_TYPE;
        trustStore = null;
        trustStorePassword = null;
        keyStoreType = null;
        keyStore = null;
        keyStorePassword = null;
        // An "ldaps" URL is turned into an "ldap" one with the SSL security protocol
        if(ldapUrl.startsWith("ldaps"))
        {
            // substring(5) drops exactly the five characters of ldaps and keeps the :// and
            // everything after it.
            url = "ldap" + ldapUrl.substring(5);
            protocol = "ssl";
            useSsl = true;
        } else
        if(ldapUrl.startsWith("ldap"))
            url = ldapUrl;
    }

    /**
     * No range check; an unknown code makes LDAPCRLStore.connect set no authentication mechanism.
     */
    public void setAuthType(int i)
    {
        authType = i;
    }

    public void setSimpleAuth()
    {
        authType = LDAP_AUTH_SIMPLE;
    }

    public void setExternalAuth()
    {
        authType = LDAP_AUTH_EXTERNAL_SSL;
    }

    public void setPrincipal(String s)
    {
        principal = s;
    }

    public void setCredentials(String s)
    {
        credentials = s;
    }

    public void setTrustStore(String s)
    {
        trustStore = s;
    }

    public void setTrustStorePassword(String s)
    {
        trustStorePassword = s;
    }

    public void setKeyStoreType(String s)
    {
        keyStoreType = s;
    }

    public void setKeyStore(String s)
    {
        keyStore = s;
    }

    public void setKeyStorePassword(String s)
    {
        keyStorePassword = s;
    }

    /**
     * These are process-wide system properties, so parameter sets with different stores overwrite
     * each other's values. A null field leaves any value set earlier in place rather than clearing
     * it.
     */
    public void populateSSLProperties()
    {
        if(!useSsl)
            return;
        if(trustStore != null)
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        if(trustStorePassword != null)
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        if(keyStoreType != null)
            System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
        if(keyStore != null)
            System.setProperty("javax.net.ssl.keyStore", keyStore);
        if(keyStorePassword != null)
            System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
    }

    public String getURL()
    {
        return url;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getPrincipal()
    {
        return principal;
    }

    public String getCredentials()
    {
        return credentials;
    }

    public int getAuthType()
    {
        return authType;
    }

    public int getSizeLimit()
    {
        return sizeLimit;
    }

    public void setSizeLimit(int i)
    {
        sizeLimit = i;
    }

    public int getTimeLimit()
    {
        return timeLimit;
    }

    public void setTimeLimit(int i)
    {
        timeLimit = i;
    }

    public String getBaseDNAttrs()
    {
        return baseDNAttrs;
    }

    public void setBaseDNAttrs(String s)
    {
        baseDNAttrs = s;
    }

    public String getSearchRoot()
    {
        return searchRoot;
    }

    public void setSearchRoot(String s)
    {
        searchRoot = s;
    }

    public String getSearchFilterAttrs()
    {
        return searchFilterAttrs;
    }

    public void setSearchFilterAttrs(String s)
    {
        searchFilterAttrs = s;
    }

    public String getCertificateAttrs()
    {
        return certificateAttrs;
    }

    public void setCertificateAttrs(String s)
    {
        certificateAttrs = s;
    }

    public String getCertificateRevocationAttrs()
    {
        return certificateRevocationAttrs;
    }

    public void setCertificateRevocationAttrs(String s)
    {
        certificateRevocationAttrs = s;
    }

    public int getSearchPriority()
    {
        return searchPriority;
    }

    public void setSearchPriority(int i)
    {
        searchPriority = i;
    }

    public boolean getDisconnectBeforeConnect()
    {
        return disconnectBeforeConnect;
    }

    public void setDisconnectBeforeConnect(boolean flag)
    {
        disconnectBeforeConnect = flag;
    }

}
