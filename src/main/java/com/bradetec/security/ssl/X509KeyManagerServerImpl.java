/*
 * Wraps a JSSE X509KeyManager, supplied through setBaseX509KeyManager, and pins server-side alias
 * selection to one configured alias while forwarding every other lookup to that base manager. The
 * base manager must be set before the first call, or the call throws a NullPointerException.
 * chooseServerAlias returns the configured alias only if the base manager lists it for the
 * requested key type. Client alias choice is delegated unchanged.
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
public class X509KeyManagerServerImpl implements X509KeyManager {

    private String serverAlias;

    private String keyStore;

    private String keyStoreType;

    private char[] keyStorePassword;

    private javax.net.ssl.X509KeyManager baseKeyManager;

    private String keyManagerAlgorithm;

    private boolean isSSLServerSocket;

    public void setBaseX509KeyManager(javax.net.ssl.X509KeyManager keyManager) {
        this.baseKeyManager = keyManager;
    }

    /**
     * The body is empty, so chooseClientAlias leaves client alias choice to the base manager.
     */
    public void setClientAlias(String clientAlias) {
    }

    public void setServerAlias(String serverAlias) {
        this.serverAlias = serverAlias;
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

    /**
     * Only the one requested key type is checked. With serverAlias "srv" and a base list
     * ["x","srv"], the match at i=1 returns "srv". A null list, no match, or a null serverAlias
     * throws a SecurityException instead of returning null.
     */
    public String chooseServerAlias(String keyType, Principal[] constraints,
            Socket socket) {
        boolean found = false;
        String[] aliases = null;
        aliases = baseKeyManager.getServerAliases(keyType, constraints);
        if (aliases != null) {
            for (int i = 0; i < aliases.length && !found; i++) {

                if (aliases[i].equals(serverAlias)) {
                    found = true;
                    break;
                }
            }
        }
        if (found)
            return serverAlias;
        throw new SecurityException(new StringBuffer().append(serverAlias)
                .append(" - alias not found").toString());
    }

    public String chooseClientAlias(String[] keyType, Principal[] constraints,
            Socket socket) {

        return baseKeyManager.chooseClientAlias(keyType, constraints, socket);

    }
}
