package com.ibm.sslite;

import java.security.KeyStore;
import java.security.PrivateKey;

/**
*   A store over a <tt>java.security.KeyStore</tt>: its key entries are own
*   credentials (flag 4), its trusted certificate entries roots (flag 1).
*/
public class KeyProvider extends RawTransport
{
    /** The JCE provider that holds the keys, or null. */
    public String providerName;

    public KeyProvider()
    {
    }

    /**
    *   Loads the entries of a key store; keys are recovered with the password (none when null).
    */
    public void loadKeyStore(KeyStore keyStore, String password)
    {
        // TODO keys
    }

    /**
    *   Loads the entries of a key store whose keys stay in the named JCE provider.
    */
    public void open(KeyStore keyStore, String password, String provider)
    {
        // TODO keys
    }

    /**
    *   Lists the certificates whose flags meet the mask; -1 lists all.
    */
    public CertChainLink[] listCertificates(int mask)
    {
        return new CertChainLink[0]; // TODO keys
    }

    public int getFlags(CertChainLink link)
    {
        return 0; // TODO keys
    }

    public void setFlags(CertChainLink link, int flags)
    {
        // TODO keys
    }

    PrivateKey loadPrivateKey(String keyId, String name)
    {
        return null; // TODO keys
    }
}
