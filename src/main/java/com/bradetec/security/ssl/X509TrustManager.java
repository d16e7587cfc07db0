package com.bradetec.security.ssl;

/**
 * Extends the JSSE X509TrustManager with trust store configuration
 * and initialization methods
 * 
 */
public interface X509TrustManager extends
        javax.net.ssl.X509TrustManager {

    public void setTrustStore(String trustStore);

    public void setTrustStoreType(String trustStoreType);

    public void setTrustStorePassword(char[] trustStorePassword);

    public void setTrustManagerAlgorithem(String trustManagerAlgorithem);

    /**
     * Declared to throw any Exception. Implementations prepare the trust store from the values
     * given to the setters.
     */
    public void init() throws Exception;
}
