/*
 * Declares the same alias, chain and key lookups as javax.net.ssl.X509KeyManager, but with no
 * socket argument, and client alias choice takes one key type instead of a list.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A key manager of the older interface: aliases without a socket.
 */
public interface X509KeyManager {
    public String[] getClientAliases(String keyType, Principal[] issuers);

    /**
     * Takes one key type; KeyManagerWrapper tries several by calling this once per type.
     */
    public String chooseClientAlias(String keyType, Principal[] issuers);

    public String[] getServerAliases(String keyType, Principal[] issuers);

    public String chooseServerAlias(String keyType, Principal[] issuers);

    public X509Certificate[] getCertificateChain(String alias);

    public PrivateKey getPrivateKey(String alias);
}
