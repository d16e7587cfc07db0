/*
 * Turns an attributes object into JSSE key and trust managers for one connection. init resolves
 * each setting by preferring the broker-style key and falling back to the JVM-style key. It
 * records which stores and custom manager classes are configured, then loads the key store, builds
 * key managers, loads the trust store and builds trust managers, in that order. Custom manager
 * classes are created reflectively; when they are this package's X509 manager types, they receive
 * the store settings and are initialised. Checked failures reach the caller as
 * JMSSecurityException, and the results stay in fields for the getters.
 */
package com.bradetec.security.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.jms.JMSSecurityException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.zclient.SessionConfig;

public final class JSSEConfigImpl implements JSSEConfig {
    private Object attributes;
    /**
     * Both arrays stay null until init builds them; createKeyManagers and createTrustManagers
     * write these fields directly as well as returning the arrays.
     */
    private KeyManager [] keyManagers;
    private TrustManager [] trustManagers;
    /**
     * These four flags are only ever set to true, by init; a value that is null or blank after
     * trimming leaves its flag false.
     */
    private boolean keyStoreConfigured;
    private boolean trustStoreConfigured;
    /**
     * Must be set before loadTrustStore runs, because that method skips loading the file when a
     * custom trust manager class is named.
     */
    private boolean trustManagerConfigured;
    private boolean keyManagerConfigured;
    /**
     * Static caches for the package's server and client key manager wrapper classes. They are
     * shared by every instance and filled on first use in createKeyManagers.
     */
    static Class serverKeyManagerClass;
    static Class clientKeyManagerClass;
    
    public JSSEConfigImpl() {
    }
    
    /**
     * The helpers run in sequence, so a JMSSecurityException from a later step leaves keyManagers
     * already replaced while trustManagers still holds its earlier value.
     */
    public void init(Object attributes, boolean isServerConfig, boolean debug) throws JMSSecurityException {
        this.attributes = attributes;
        // Platform default algorithm names, not read from attributes. They feed both factories and
        // are handed to custom managers.
        final String tmf = TrustManagerFactory.getDefaultAlgorithm();
        final String kmf = KeyManagerFactory.getDefaultAlgorithm();
        String trustManagerClassOnCxnSpecificBasis = null;
        String keyManagerClassOnCxnSpecificBasis = null;
        String trustStoreLocationOnCxnSpecificBasis = null;
        String trustStoreTypeOnCxnSpecificBasis = null;
        String trustStorePasswordOnCxnSpecificBasis = null;
        String keyStoreLocationOnCxnSpecificBasis = null;
        String keyStoreTypeOnCxnSpecificBasis = null;
        String keyStorePasswordOnCxnSpecificBasis = null;
        String keyStoreServerAliasOnCxnSpecificBasis = null;
        String keyStoreClientAliasOnCxnSpecificBasis = null;
        Boolean enableClientAuthenticationOnCxnSpecificBasis = null;
        
        
        
        // The client alias has no default, so it stays null unless this key is present.
        keyStoreClientAliasOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_CLIENT_ALIAS_JVM_ATTR, null);
        // The broker key wins: when both keys are set, the JVM-style server alias is ignored.
        keyStoreServerAliasOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_ALIAS_BROKER_ATTR, null);
        if (keyStoreServerAliasOnCxnSpecificBasis == null) {
            keyStoreServerAliasOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_ALIAS_JVM_ATTR, null);
        }
        
        keyStoreLocationOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_LOCATION_BROKER_ATTR, null);
        if (keyStoreLocationOnCxnSpecificBasis == null) {
            keyStoreLocationOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_LOCATION_JVM_ATTR, null);
        }
        
        // A location of only spaces does not count as configured: "  ".trim() has length 0, so
        // keyStoreConfigured stays false.
        if (keyStoreLocationOnCxnSpecificBasis != null && keyStoreLocationOnCxnSpecificBasis.trim().length() != 0) {
            keyStoreConfigured = true;
        }
        
        // The jks default applies only when neither key is set. A value from either key reaches
        // KeyStore.getInstance as is, without being checked against the valid-values list.
        keyStoreTypeOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_TYPE_BROKER_ATTR, null);
        if (keyStoreTypeOnCxnSpecificBasis == null) {
            keyStoreTypeOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_TYPE_JVM_ATTR, JSSE_KEYSTORE_TYPE_VALID_VALUES[0]);
        }
        
        // The password falls back to an empty string, so when neither key is set the later
        // toCharArray calls receive "" rather than null.
        keyStorePasswordOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_PASSWORD_BROKER_ATTR, null);
        if (keyStorePasswordOnCxnSpecificBasis == null) {
            keyStorePasswordOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYSTORE_PASSWORD_JVM_ATTR, "");
        }

        // Same broker-then-JVM lookup as the key store location, with no default.
        trustStoreLocationOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTSTORE_LOCATION_BROKER_ATTR, null);
        if (trustStoreLocationOnCxnSpecificBasis == null) {
            trustStoreLocationOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTSTORE_LOCATION_JVM_ATTR, null);
        }
        
        if (trustStoreLocationOnCxnSpecificBasis != null && trustStoreLocationOnCxnSpecificBasis.trim().length() != 0) {
            trustStoreConfigured = true;
        }
        
        trustStoreTypeOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTSTORE_TYPE_BROKER_ATTR, null);
        if (trustStoreTypeOnCxnSpecificBasis == null) {
            trustStoreTypeOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTSTORE_TYPE_JVM_ATTR, JSSE_TRUSTSTORE_TYPE_VALID_VALUES[0]);
        }
        
        trustStorePasswordOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTSTORE_PASSWORD_BROKER_ATTR, null);
        if (trustStorePasswordOnCxnSpecificBasis == null) {
            trustStorePasswordOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTSTORE_PASSWORD_JVM_ATTR, "");
        }

        trustManagerClassOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTMANAGER_BROKER_ATTR, null);
        if (trustManagerClassOnCxnSpecificBasis == null) {
            trustManagerClassOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_TRUSTMANAGER_JVM_ATTR, null);
        }
        // A class name that is blank after trimming counts as absent, so the standard factory path
        // is used.
        if (trustManagerClassOnCxnSpecificBasis != null && trustManagerClassOnCxnSpecificBasis.trim().length() > 0) {
            trustManagerConfigured = true;
        }

        keyManagerClassOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYMANAGER_BROKER_ATTR, null);
        if (keyManagerClassOnCxnSpecificBasis == null) {
            keyManagerClassOnCxnSpecificBasis = SSLUtil.getProperty(attributes, JSSE_KEYMANAGER_JVM_ATTR, null);
        }
        // Same rule for the key manager class. When set, it replaces the alias-based wrapper
        // choice in createKeyManagers.
        if (keyManagerClassOnCxnSpecificBasis != null && keyManagerClassOnCxnSpecificBasis.trim().length() > 0) {
            keyManagerConfigured = true;
        }
        
        // Read here only for the debug output below.
        enableClientAuthenticationOnCxnSpecificBasis = SSLUtil.getBooleanProperty(attributes, SSLConfig.SSL_CLIENT_AUTHENTICATION_ATTR, Boolean.valueOf(false)); 
        
        // Debug output goes to standard out and leaves out both passwords.
        if (debug) {
            System.out.println("sonic.mq.ssl.keyStoreServerAlias: " + keyStoreServerAliasOnCxnSpecificBasis);
            System.out.println("javax.net.ssl.keyStore: " + keyStoreLocationOnCxnSpecificBasis);
            System.out.println("javax.net.ssl.keyStoreType: " + keyStoreTypeOnCxnSpecificBasis);
            
            System.out.println("sonic.mq.ssl.keyStoreClientAlias: " + keyStoreClientAliasOnCxnSpecificBasis);
            System.out.println("JSSE_KEYSTORE_ALIAS: " + keyStoreServerAliasOnCxnSpecificBasis);
            System.out.println("sonic.mq.ssl.keyStoreServerAlias: " + keyStoreServerAliasOnCxnSpecificBasis);

            System.out.println("javax.net.ssl.trustStore: " + trustStoreLocationOnCxnSpecificBasis);
            System.out.println("javax.net.ssl.trustStoreType: " + trustStoreTypeOnCxnSpecificBasis);
            System.out.println("sonic.mq.ssl.trustManager: " + trustManagerClassOnCxnSpecificBasis);
            System.out.println("sonic.mq.ssl.keyManager: " + keyManagerClassOnCxnSpecificBasis);
            System.out.println("TrustManagerFactory.getDefaultAlgorithm(): " + tmf);
            System.out.println("KeyManagerFactory.getDefaultAlgorithm(): " + kmf);
            
            System.out.println("ClientAuthentication: " + enableClientAuthenticationOnCxnSpecificBasis.booleanValue());
        }
        
        // The key store is loaded even when a custom key manager is named, because
        // createKeyManagers always builds the factory's key managers before wrapping them.
        KeyStore keyStore = loadKeyStore(keyStoreLocationOnCxnSpecificBasis, keyStoreTypeOnCxnSpecificBasis, keyStorePasswordOnCxnSpecificBasis);
        keyManagers = createKeyManagers(keyManagerClassOnCxnSpecificBasis, keyStoreClientAliasOnCxnSpecificBasis,
                keyStoreServerAliasOnCxnSpecificBasis, kmf, keyStore, keyStoreLocationOnCxnSpecificBasis, 
                keyStoreTypeOnCxnSpecificBasis, keyStorePasswordOnCxnSpecificBasis, isServerConfig);
        // Returns null when a custom trust manager is named or no location was found;
        // createTrustManagers handles both cases.
        KeyStore trustStore = loadTrustStore(trustStoreLocationOnCxnSpecificBasis, trustStoreTypeOnCxnSpecificBasis, trustStorePasswordOnCxnSpecificBasis);
        trustManagers = createTrustManagers(trustManagerClassOnCxnSpecificBasis, tmf,  trustStore,
                trustStoreLocationOnCxnSpecificBasis, trustStoreTypeOnCxnSpecificBasis, trustStorePasswordOnCxnSpecificBasis);
    }

    /**
     * Fixed answers marking this configuration as the JSSE provider and not either of the other
     * two.
     */
    public boolean isProviderRSA() { 
        return false; 
    }
    public boolean isProviderIAIK() { 
        return false;
     }
    public boolean isProviderJSSE() { 
        return true; 
    }

    public TrustManager [] getTrustManagers() {
        return trustManagers;
    }
    
    public KeyManager [] getKeyManagers() {
        return keyManagers;
    }
    
    /**
     * No random source is supplied; if a caller passes this to SSLContext.init, null there selects
     * the default SecureRandom.
     */
    public SecureRandom getSecureRandom()  {
        return null;
    }
    
    public boolean isKeyStoreConfigured() {
        return keyStoreConfigured;
    }
    
    public boolean isTrustStoreConfigured() {
        return trustStoreConfigured;
    }
    
    /**
     * Opens the trimmed location as a file and loads it with the given type and password. It
     * returns null without loading when a custom trust manager class is named, since that class
     * receives location, type and password itself, or when the location is null. A blank location
     * is not skipped here, so the empty path fails to open. Each of the five checked exceptions is
     * wrapped into a JMSSecurityException.
     */
    private KeyStore loadTrustStore(String javaxTrustStoreOnCxnSpecificBasis, String javaxTrustStoreTypeOnCxnSpecificBasis, String javaxTrustStorePasswordOnCxnSpecificBasis) 
            throws JMSSecurityException {
        KeyStore keyStore = null;
        if ((trustManagerConfigured == false) && (javaxTrustStoreOnCxnSpecificBasis != null)) {
            try {
                FileInputStream in = new FileInputStream(javaxTrustStoreOnCxnSpecificBasis.trim());
                keyStore = KeyStore.getInstance(javaxTrustStoreTypeOnCxnSpecificBasis);
                keyStore.load(in, javaxTrustStorePasswordOnCxnSpecificBasis.toCharArray());
                in.close();
            }
            catch (java.io.FileNotFoundException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.security.KeyStoreException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.security.NoSuchAlgorithmException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.security.cert.CertificateException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.io.IOException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
        }
        
        return keyStore;
    }

    /**
     * With a custom class named, the class is loaded by name and created through its no-argument
     * constructor. An instance of this package's X509TrustManager receives the trust store
     * location, password, type and factory algorithm, then init; any other TrustManager is used
     * untouched. Either way the result is a one-element array. Without a custom class, the
     * standard factory is initialised from the loaded store.
     */
    private TrustManager [] createTrustManagers(String userDefinedtrustManagerClassOnCxnSpecificBasis, String tmf, KeyStore keyStore,
            String javaxTrustStoreOnCxnSpecificBasis, String javaxTrustStoreTypeOnCxnSpecificBasis,
            String javaxTrustStorePasswordOnCxnSpecificBasis) throws JMSSecurityException {
        
        if (trustManagerConfigured) {
            // Failures map to codes: -2000 class not found, -2001 not a TrustManager, -2002 cannot
            // instantiate, -2003 access denied, -2006 security, and -1 for anything else,
            // including exceptions from the manager's own init.
            try {
                Class clz = Class.forName(userDefinedtrustManagerClassOnCxnSpecificBasis);
                // A class that does not implement TrustManager fails this cast, which is reported
                // with code -2001.
                TrustManager trustManager = (TrustManager) clz.newInstance();
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager trustMngr = (X509TrustManager) trustManager;
                    trustMngr.setTrustStore(javaxTrustStoreOnCxnSpecificBasis);
                    trustMngr.setTrustStorePassword(javaxTrustStorePasswordOnCxnSpecificBasis.toCharArray());
                    trustMngr.setTrustStoreType(javaxTrustStoreTypeOnCxnSpecificBasis);
                    trustMngr.setTrustManagerAlgorithem(tmf);
                    trustMngr.init();
                }
                trustManagers = new TrustManager [] {trustManager};
            }
            catch (ClassCastException cce) {
                SessionConfig.logln(cce.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(userDefinedtrustManagerClassOnCxnSpecificBasis+" "+ 
                        prAccessor.getString("CLASS_CAST_ERROR")+"TrustManager", 
                        -2001, cce);
            }
            catch (ClassNotFoundException cnfe) {
                SessionConfig.logln(cnfe.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager"+
                        prAccessor.getString("CLASS_NOT_FOUND"), 
                        -2000, cnfe);
            }
            catch (InstantiationException ie) {
                SessionConfig.logln(ie.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager"+
                        prAccessor.getString("CANNOT_INST_CLASS"), -2002, ie);
            }
            catch (IllegalAccessException iae) {
                SessionConfig.logln(iae.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager"+ 
                        prAccessor.getString("ACCESS_ERROR"), 
                        -2003, iae);
            }
            catch (SecurityException se) {
                SessionConfig.logln(se.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager"+
                        prAccessor.getString("SECURITY_ERROR"), 
                        -2006, se);
            }
            catch(Exception e) {
                SessionConfig.logln(e.getMessage());
                throw JMSExceptionUtil.createJMSSecurityException(
                        "TrustManager"+ 
                        prAccessor.getString("LOAD_CLASS_FAILED"), 
                        -1, e);
            }
        }
        else {
            TrustManagerFactory trustManagerFactory;
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(tmf);
                // A null store, from an absent location, makes the factory fall back to the
                // platform's default trust material.
                trustManagerFactory.init(keyStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }
            catch (java.security.NoSuchAlgorithmException nsae) {
                throw JMSExceptionUtil.createJMSSecurityException(nsae);
            }
            catch (java.security.KeyStoreException kse) {
                throw JMSExceptionUtil.createJMSSecurityException(kse);
            }
        }
        
        return trustManagers;
    }

    /**
     * Returns null without touching the file system when the location is null or blank. Otherwise
     * the trimmed path is opened and loaded with the given type and password, and every checked
     * failure is wrapped into a JMSSecurityException.
     */
    private KeyStore loadKeyStore(String javaxKeyStoreOnCxnSpecificBasis, String javaxKeyStoreTypeOnCxnSpecificBasis, String javaxKeyStorePasswordOnCxnSpecificBasis) 
            throws JMSSecurityException {
        
        KeyStore keyStore = null;
        
        if (javaxKeyStoreOnCxnSpecificBasis != null && javaxKeyStoreOnCxnSpecificBasis.trim().length() > 0) {
            try {
                FileInputStream in = new FileInputStream(javaxKeyStoreOnCxnSpecificBasis.trim());
                keyStore = KeyStore.getInstance(javaxKeyStoreTypeOnCxnSpecificBasis);
                keyStore.load(in, javaxKeyStorePasswordOnCxnSpecificBasis.toCharArray());
                in.close();
            }
            catch (java.io.FileNotFoundException e) {
                
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.security.KeyStoreException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.security.NoSuchAlgorithmException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.security.cert.CertificateException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
            catch (java.io.IOException e) {
                throw JMSExceptionUtil.createJMSSecurityException(e);
            }
        }
        return keyStore;
    }

    /**
     * Chooses a key manager class and wraps the factory's key managers with it. With no custom
     * class, a server config with a non-blank server alias picks X509KeyManagerServerImpl. A
     * client config with a non-blank client alias picks X509KeyManagerClientImpl. If neither
     * applies, the plain factory managers are returned unwrapped. A named custom class skips these
     * alias checks and is used directly.
     */
    private KeyManager [] createKeyManagers(String userDefinedKeyManagerClassOnCxnSpecificBasis, 
            String javaxKeyStoreClientAliasOnCxnSpecificBasis, String javaxKeyStoreServerAliasOnCxnSpecificBasis, 
            String kmf, KeyStore keyStore, String javaxKeyStoreOnCxnSpecificBasis, String javaxKeyStoreTypeOnCxnSpecificBasis, 
            String javaxKeyStorePasswordOnCxnSpecificBasis, boolean isServerConfig) throws JMSSecurityException {
        
        if (!keyManagerConfigured) {
            if (isServerConfig && (javaxKeyStoreServerAliasOnCxnSpecificBasis != null) && (javaxKeyStoreServerAliasOnCxnSpecificBasis.trim().length() > 0)) {
                // Later calls reuse the cached class instead of looking it up again.
                if (serverKeyManagerClass == null) {
                    serverKeyManagerClass = loadClass("com.bradetec.security.ssl.X509KeyManagerServerImpl");
                }
                // Only the name is carried forward; the class is looked up by name again in the
                // wrapping step below.
                userDefinedKeyManagerClassOnCxnSpecificBasis = serverKeyManagerClass.getName();
            } else if (!isServerConfig && (javaxKeyStoreClientAliasOnCxnSpecificBasis != null) && (javaxKeyStoreClientAliasOnCxnSpecificBasis.trim().length() > 0)) {
                if (clientKeyManagerClass == null) {
                    clientKeyManagerClass = loadClass("com.bradetec.security.ssl.X509KeyManagerClientImpl");
                }
                userDefinedKeyManagerClassOnCxnSpecificBasis = clientKeyManagerClass.getName();
            } else {
                KeyManagerFactory keyManagerFactory;
                try {
                    keyManagerFactory = KeyManagerFactory.getInstance(kmf);
                    // All three factory failures on this path are reported with code -2006 and a
                    // message prefixed with KeyManager.
                    keyManagerFactory.init(keyStore, javaxKeyStorePasswordOnCxnSpecificBasis.toCharArray());
                }
                catch (java.security.NoSuchAlgorithmException nsae) {
                    SessionConfig.logln(nsae.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager "+ nsae.getMessage(), 
                            -2006, nsae);
                }
                catch (java.security.KeyStoreException kse) {
                    SessionConfig.logln(kse.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager "+ kse.getMessage(), 
                            -2006, kse);
                }
                catch (java.security.UnrecoverableKeyException uke) {
                    SessionConfig.logln(uke.getMessage());
                    throw JMSExceptionUtil.createJMSSecurityException("KeyManager "+ uke.getMessage(), 
                            -2006, uke);
                }
                keyManagers = keyManagerFactory.getKeyManagers();
                return keyManagers;       
            }
        }
        // Codes match createTrustManagers: -2000, -2001, -2002, -2003, -2006, and -1 for the rest.
        // The -1 case includes factory failures and exceptions from the wrapper's own init.
        try {
            Class clz = Class.forName(userDefinedKeyManagerClassOnCxnSpecificBasis);
            KeyManagerFactory keyManagerFactory;
            keyManagerFactory = KeyManagerFactory.getInstance(kmf);
            keyManagerFactory.init(keyStore, javaxKeyStorePasswordOnCxnSpecificBasis.toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
            // Example: for a server config with a server alias set, each javax X509KeyManager the
            // factory returns is replaced by a new server wrapper that holds it as its base, while
            // non-X509 entries stay as they are.
            for (int i = 0; i < keyManagers.length; i++) {
                if (keyManagers[i] instanceof javax.net.ssl.X509KeyManager) {
                    // A new instance is made per X509 entry, so each wrapper holds exactly one
                    // base manager. A class that is not a KeyManager fails this cast and is
                    // reported as -2001.
                    KeyManager keyManager = (KeyManager) clz.newInstance();
                    if (keyManager instanceof X509KeyManager) {
                        X509KeyManager keyMngr = (X509KeyManager)keyManager;
                        keyMngr.setClientAlias(javaxKeyStoreClientAliasOnCxnSpecificBasis);
                        keyMngr.setServerAlias(javaxKeyStoreServerAliasOnCxnSpecificBasis);
                        keyMngr.setKeyStore(javaxKeyStoreOnCxnSpecificBasis);
                        keyMngr.setKeyStorePassword(javaxKeyStorePasswordOnCxnSpecificBasis.toCharArray());
                        keyMngr.setKeyStoreType(javaxKeyStoreTypeOnCxnSpecificBasis);
                        keyMngr.setKeyManagerAlgorithem(kmf);
                        keyMngr.setIsSSLServerSocket(isServerConfig);
                        // Every setter, including this base manager, runs before the wrapper's
                        // init.
                        keyMngr.setBaseX509KeyManager((javax.net.ssl.X509KeyManager)keyManagers[i]);
                        keyMngr.init();
                    }
                    // The entry is replaced even when the new instance is not this package's
                    // X509KeyManager; it is then used unconfigured and the factory's manager is
                    // dropped.
                    keyManagers[i]=keyManager;
                }
            }
            
        } catch (ClassCastException cce) {
            SessionConfig.logln(cce.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException(userDefinedKeyManagerClassOnCxnSpecificBasis+" "+ 
                    prAccessor.getString("CLASS_CAST_ERROR")+"KeyManager", 
                    -2001, cce);
        } catch (ClassNotFoundException cnfe) {
            SessionConfig.logln(cnfe.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException(
                    "KeyManager"+
                    prAccessor.getString("CLASS_NOT_FOUND"), 
                    -2000, cnfe);
        } catch (InstantiationException ie) {
            SessionConfig.logln(ie.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException(
                    "KeyManager"+
                    prAccessor.getString("CANNOT_INST_CLASS"), 
                    -2002, ie);
        } catch (IllegalAccessException iae) {
            SessionConfig.logln(iae.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException(
                    "KeyManager"+ 
                    prAccessor.getString("ACCESS_ERROR"), 
                    -2003, iae);
        }
        catch (SecurityException se) {
            SessionConfig.logln(se.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException(
                    "KeyManager"+
                    prAccessor.getString("SECURITY_ERROR"), 
                    -2006, se);
        }
        catch(Exception e) {
            SessionConfig.logln(e.getMessage());
            throw JMSExceptionUtil.createJMSSecurityException("KeyManager"+
                    prAccessor.getString("LOAD_CLASS_FAILED"), 
                    -1, e);
        }
        
        return keyManagers;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so a missing
     * wrapper class escapes init without being converted into a JMSSecurityException.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
