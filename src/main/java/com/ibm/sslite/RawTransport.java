package com.ibm.sslite;

/**
*   A store of certificates and keys that the engine asks for random bytes,
*   for its own credentials, for a verdict on a peer's chain and for the
*   names of the certificate authorities it trusts. Subclasses answer from
*   other sources.
*/
public class RawTransport
{
    public RawTransport()
    {
    }

    /**
    *   Adds a certificate to this store.
    */
    public void addIssuer(CertChainLink cert, String label)
    {
        // TODO keys
    }

    /**
    *   Adds flags to a certificate of this store: 1 trusted as a root, 4 an own credential with its key.
    */
    public void addIssuerType(CertChainLink cert, int flags)
    {
        // TODO keys
    }

    /**
    *   Returns the distinguished names of the trusted roots, each with a
    *   two-byte length, as a certificate request lists them; null when none.
    */
    public byte[] encodeTrustedIssuers()
    {
        return null; // TODO keys
    }

    /**
    *   Returns the name under which a key is found.
    */
    String resolveKeyName(String keyId, boolean forKey)
    {
        return keyId;
    }

    /**
    *   Returns <tt>len</tt> random bytes, or null to leave it to the engine.
    */
    public byte[] generateRandomBytes(int len)
    {
        return null;
    }

    /**
    *   Returns the own credentials for a key type (1 RSA), server side when <tt>isTop</tt>; null when none.
    */
    public CertChainLink[] selectServerCredentials(byte[] name, int start, int len, int flags, boolean isTop)
    {
        return null; // TODO keys
    }

    /**
    *   Returns an own credential for a key type (1 RSA), server side when <tt>isTop</tt>; null when none.
    */
    public CertChainLink selectCredential(int flags, boolean clientAuth, boolean isTop)
    {
        return null; // TODO keys
    }

    /**
    *   Tells whether this store vouches for a peer's chain, the server's when <tt>isTop</tt>.
    */
    public boolean verifyChain(CertChainLink chain, boolean isTop)
    {
        return false; // TODO keys
    }

    /**
    *   Tells whether a certificate leads to a root of this store.
    */
    public boolean isTrusted(CertChainLink leaf, boolean serverSide)
    {
        return false; // TODO keys
    }
}
