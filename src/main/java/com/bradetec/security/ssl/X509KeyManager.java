package com.bradetec.security.ssl;

/**
 * Extends the JSSE X509KeyManager with key store configuration
 * and initialization methods
 * 
 */
public interface X509KeyManager extends
        javax.net.ssl.X509KeyManager {

    public void setBaseX509KeyManager(javax.net.ssl.X509KeyManager keyManager);

    public void setClientAlias(String clientAlias);

    public void setServerAlias(String serverAlias);

    public void setKeyStore(String keyStore);

    public void setKeyStoreType(String keyStoreType);

    public void setKeyStorePassword(char[] keyStorePassword);

    public void setKeyManagerAlgorithem(String keyManagerAlgorithem);

    public void setIsSSLServerSocket(boolean isSSLServerSocket);

    /**
     * Declared to throw any Exception. Implementations prepare the key manager from the values
     * given to the setters.
     */
    public void init() throws Exception;
}
