/*
 * Wraps a JSSE X509KeyManager, supplied through setBaseX509KeyManager, that does all key and
 * certificate lookups, and pins client-side alias selection to one configured alias. Every query
 * method forwards to that base manager, so it must be set before the first call, or the call
 * throws a NullPointerException. chooseClientAlias returns the configured alias only when the base
 * manager lists it. Server alias choice goes to the base manager unchanged.
 */
package com.bradetec.security.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Implements <code>X509KeyManager</code> interface methods
 * 
 */
public class X509KeyManagerClientImpl implements X509KeyManager {

    private String clientAlias;

    private String keyStore;

    private String keyStoreType;

    private char[] keyStorePassword;

    private javax.net.ssl.X509KeyManager baseKeyManager;

    private String keyManagerAlgorithm;

    private boolean isSSLServerSocket;

    public void setBaseX509KeyManager(javax.net.ssl.X509KeyManager keyManager) {
        this.baseKeyManager = keyManager;
    }

    public void setClientAlias(String clientAlias) {
        this.clientAlias = clientAlias;
    }

    /**
     * The body is empty, so no server alias is kept and chooseServerAlias is left to the base
     * manager.
     */
    public void setServerAlias(String serverAlias) {
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public void setKeyStorePassword(char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyManagerAlgorithem(String keyManagerAlgorithm) {
        this.keyManagerAlgorithm = keyManagerAlgorithm;
    }

    public void setIsSSLServerSocket(boolean isSSLServerSocket) {
        this.isSSLServerSocket = isSSLServerSocket;
    }

    public void init() throws Exception {
    }

    public PrivateKey getPrivateKey(String alias) {
        return baseKeyManager.getPrivateKey(alias);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return baseKeyManager.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] constraints) {
        return baseKeyManager.getClientAliases(keyType, constraints);
    }

    public String[] getServerAliases(String keyType, Principal[] constraints) {
        return baseKeyManager.getServerAliases(keyType, constraints);
    }

    public String chooseServerAlias(String keyType, Principal[] constraints,
            Socket socket) {
        return baseKeyManager.chooseServerAlias(keyType, constraints, socket);
    }

    /**
     * Key types are tried in array order. For keyType {"RSA","EC"} and clientAlias "me", a base
     * list ["a","me"] for RSA matches at j=1, and EC is never queried. If no list holds the alias,
     * including when clientAlias is null, a SecurityException naming it is thrown instead of
     * returning null.
     */
    public String chooseClientAlias(String[] keyType, Principal[] constraints,
            Socket socket) {
        boolean found = false;
        for (int i = 0; i < keyType.length && !found; i++) {
            String[] aliases = null;
            aliases = baseKeyManager.getClientAliases(keyType[i], constraints);
            if (aliases != null) {
                for (int j = 0; j < aliases.length && !found; j++) {
                    if (aliases[j].equals(clientAlias)) {
                        found = true;
                        // This break leaves only the inner loop; the !found test in the outer
                        // condition stops the key-type loop.
                        break;
                    }
                }
            }
        }
        if (found)
            return clientAlias;
        throw new SecurityException(new StringBuffer().append(clientAlias)
                .append(" - alias not found").toString());
    }
}
