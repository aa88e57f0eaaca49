/*
 * Adapts a javax.net.ssl.X509KeyManager to the library's older X509KeyManager, whose calls take no
 * socket and choose a client alias for one key type. Each call passes straight to the delegate,
 * with null for the socket where the newer interface takes one. getDelegate hands back the wrapped
 * manager so callers can unwrap it.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A key manager of the older interface over a <tt>javax.net.ssl</tt> one.
 */
public class KeyManagerHolder implements X509KeyManager {
    private javax.net.ssl.X509KeyManager delegate;

    public KeyManagerHolder(javax.net.ssl.X509KeyManager delegate) {
        this.delegate = delegate;
    }

    public Object getDelegate() {
        return delegate;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The older call carries a single key type, so it is put into a one-element array for the
        // newer call.
        return delegate.chooseClientAlias(new String[] { keyType }, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        return delegate.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }
}
