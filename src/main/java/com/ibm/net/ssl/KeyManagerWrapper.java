/*
 * Adapts the library's older X509KeyManager to javax.net.ssl.X509KeyManager, the reverse of
 * KeyManagerHolder. The socket arguments of the newer interface are dropped. getImplementation
 * returns the wrapped manager.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A <tt>javax.net.ssl</tt> key manager over a key manager of the older interface.
 */
public class KeyManagerWrapper implements javax.net.ssl.X509KeyManager {
    private X509KeyManager manager;

    public KeyManagerWrapper(X509KeyManager manager) {
        this.manager = manager;
    }

    public Object getImplementation() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    /**
     * Asks the older manager about each key type in the given order and returns the first alias
     * found. For types {"RSA", "EC"} with no RSA alias, the EC alias comes back. A null or empty
     * array, or no match, gives null.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = manager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    /**
     * The socket is not passed on, since the older interface has no place for it.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
