/*
 * Collects attribute names and default values for SSL settings, and asks each implementation to
 * report which provider family it represents. JSSEConfigImpl answers true only for JSSE.
 */
package com.bradetec.security.ssl;

public interface SSLConfig {

    // Debug
    public static final String SSL_DEBUG_CLIENT_CIPHER          = "SSL_DEBUG.CLIENT_CIPHER";
    
    public static final String SSL_PROTOCOL_NAME_DEFAULT         = "SSL";

    public static final String SSL_PROVIDER_CLASS_ATTR   = "SSL_PROVIDER_CLASS";
    public static final String KEY_STORE_CLASS_ATTR        = "KEY_STORE_CLASS";

    public static final String SSL_PRIVATE_KEY_FORM_ATTR  = "SSL_PRIVATE_KEY_FORM";
    public static final String SSL_PRIVATE_KEY_FORM_PKCS8 = "PKCS8";
    
    public static final String ESSL_PRIVATE_KEY_PASSWORD_ATTR 	= "ESSL_PRIVATE_KEY_PASSWORD";

    public static final String SSL_CERTIFICATE_CHAIN_FORM_ATTR = "SSL_CERTIFICATE_CHAIN_FORM";
    public static final String SSL_CERTIFICATE_CHAIN_FORM_LIST = "LIST";
    public static final String SSL_CERTIFICATE_CHAIN_FORM_PKCS7 = "PKCS7";
    public static final String SSL_CERTIFICATE_CHAIN_FORM_PKCS12 = "PKCS12";

    public static final String SSL_CERTIFICATE_CHAIN_ATTR             		= "SSL_CERTIFICATE_CHAIN";
    public static final String SSL_CERTIFICATE_CHAIN_P7C      		= "certs/server.p7c";

    public static final String SSL_CA_CERTIFICATES_DIR_ATTR 				= "SSL_CA_CERTIFICATES_DIR";
    public static final String SSL_CA_CERTIFICATES_DIR_DEFAULT  		= "certs/ca";
    
    /**
     * JSSEConfigImpl.init reads this as a boolean that defaults to false when absent.
     */
    public static final String SSL_CLIENT_AUTHENTICATION_ATTR			= "SSL_CLIENT_AUTHENTICATION";

    /**
     * Each implementation answers these three checks with fixed values; JSSEConfigImpl returns
     * false, false, true.
     */
    public boolean isProviderRSA();
    public boolean isProviderIAIK();
    public boolean isProviderJSSE();

}
