/*
 * Declares the attribute names and the contract for a JSSE-based SSL setup. Most settings have a
 * broker-style key and a JVM-style key; the implementation reads both from an attributes object in
 * init, with the broker key winning. Init then builds the trust managers, key managers and random
 * source that the getters expose, so init must run first.
 */
package com.bradetec.security.ssl;

import java.security.SecureRandom;

import javax.jms.JMSSecurityException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public interface JSSEConfig extends SSLConfig {

    /**
     * In the implementation shown, the client alias is read only under this key and has no
     * broker-style counterpart.
     */
    public static final String JSSE_KEYSTORE_CLIENT_ALIAS_JVM_ATTR = "sonic.mq.ssl.keyStoreClientAlias";
    /**
     * When both keys are set, the broker key JSSE_KEYSTORE_ALIAS takes precedence over this one
     * for the server alias.
     */
    public static final String JSSE_KEYSTORE_ALIAS_JVM_ATTR = "sonic.mq.ssl.keyStoreServerAlias";
    public static final String JSSE_KEYSTORE_ALIAS_BROKER_ATTR = "JSSE_KEYSTORE_ALIAS";

    public static final String JSSE_KEYSTORE_LOCATION_JVM_ATTR = "javax.net.ssl.keyStore";
    public static final String JSSE_KEYSTORE_LOCATION_BROKER_ATTR = "JSSE_KEYSTORE_LOCATION";

    public static final String JSSE_KEYSTORE_PASSWORD_JVM_ATTR = "javax.net.ssl.keyStorePassword";
    public static final String JSSE_KEYSTORE_PASSWORD_BROKER_ATTR = "JSSE_KEYSTORE_PASSWORD";

    public static final String JSSE_KEYSTORE_TYPE_JVM_ATTR = "javax.net.ssl.keyStoreType";
    public static final String JSSE_KEYSTORE_TYPE_BROKER_ATTR = "JSSE_KEYSTORE_TYPE";
    /**
     * The first entry, jks, is the fallback type when neither type key is set.
     */
    public static final String [] JSSE_KEYSTORE_TYPE_VALID_VALUES = {"jks", "pkcs12"};

    public static final String JSSE_TRUSTSTORE_LOCATION_JVM_ATTR = "javax.net.ssl.trustStore";
    public static final String JSSE_TRUSTSTORE_LOCATION_BROKER_ATTR = "JSSE_TRUSTSTORE_LOCATION";

    public static final String JSSE_TRUSTSTORE_PASSWORD_JVM_ATTR = "javax.net.ssl.trustStorePassword";
    public static final String JSSE_TRUSTSTORE_PASSWORD_BROKER_ATTR = "JSSE_TRUSTSTORE_PASSWORD";

    public static final String JSSE_TRUSTSTORE_TYPE_JVM_ATTR = "javax.net.ssl.trustStoreType";
    public static final String JSSE_TRUSTSTORE_TYPE_BROKER_ATTR = "JSSE_TRUSTSTORE_TYPE";
    /**
     * Trust stores share this very array object with key stores, so a change to either array's
     * contents shows in both.
     */
    public static final String [] JSSE_TRUSTSTORE_TYPE_VALID_VALUES = JSSE_KEYSTORE_TYPE_VALID_VALUES;

    public static final String JSSE_TRUSTMANAGER_JVM_ATTR = "sonic.mq.ssl.trustManager";
    public static final String JSSE_TRUSTMANAGER_BROKER_ATTR = "JSSE_TRUSTMANAGER";
    
    public static final String JSSE_KEYMANAGER_JVM_ATTR = "sonic.mq.ssl.keyManager";
    public static final String JSSE_KEYMANAGER_BROKER_ATTR = "JSSE_KEYMANAGER";
    public static final String PROVIDER_CLASS_NAME = "progress.message.net.ssl.jsse.jsseSSLImpl";
    
    /**
     * isServerConfig selects server-alias or client-alias key manager handling, and debug prints
     * the resolved settings to standard out.
     */
    public void init(Object attributes, boolean isServerConfig, boolean debug) throws JMSSecurityException;

    public TrustManager [] getTrustManagers();
    public KeyManager [] getKeyManagers();
    public SecureRandom  getSecureRandom();

    public boolean isKeyStoreConfigured();
    public boolean isTrustStoreConfigured();
}
