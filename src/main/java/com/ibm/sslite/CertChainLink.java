package com.ibm.sslite;

import java.math.BigInteger;

/**
*   A link of a certificate chain: an encoded X.509 certificate, the link of
*   its issuer, and, for the engine's own credentials, the private key that
*   goes with the certificate.
*/
public class CertChainLink implements ChainedCertificate
{
    /** The store that holds this link. */
    RawTransport transport;
    /** 0 a certificate alone, 2 a certificate with its private key, 5 a key loaded on first use. */
    int status;
    /** The name under which the store finds this link's key. */
    String keyId;
    /** The key's name, or null. */
    String keyName;
    /** The kind of the public key: 1 RSA, 0 any other. */
    int keyKind;
    /** The DER encoding of the certificate, or null. */
    byte[] encoded;
    /** The PKCS#8 encoding of the private key, or null. */
    byte[] keyBytes;
    /** The next link: the issuer's certificate, or null. */
    CertChainLink nextLink;

    /**
    *   A link for an encoded certificate.
    */
    public CertChainLink(byte[] encoded, String keyName)
    {
        this(encoded, null, keyName);
    }

    /**
    *   A link for an encoded certificate and its PKCS#8 encoded private key.
    */
    public CertChainLink(byte[] encoded, byte[] keyBytes, String keyName)
    {
        // TODO keys
        this.encoded = encoded;
        this.keyBytes = keyBytes;
        this.keyName = keyName;
    }

    /**
    *   A link for an RSA key given by its modulus and public exponent, whose
    *   private half stays with the signer.
    */
    public CertChainLink(BigInteger[] keyParams, byte[] encoded, String keyName)
    {
        // TODO keys
        this.encoded = encoded;
        this.keyName = keyName;
    }

    public CertChainLink getNext()
    {
        return nextLink;
    }

    public ChainedCertificate next()
    {
        return nextLink;
    }

    public byte[] getEncoded()
    {
        return encoded;
    }

    /**
    *   Appends this link at the end of the chain that starts at <tt>chain</tt>.
    *   With <tt>verify</tt>, this link must be the issuer of the chain's last link.
    */
    public boolean attachTo(CertChainLink chain, boolean verify)
    {
        throw new KeystoreFormatException(1); // TODO keys
    }

    /**
    *   Tests whether this link's certificate issued the certificate of <tt>subject</tt>;
    *   with <tt>verifySignature</tt> the subject's signature is checked too.
    */
    public boolean isIssuerOf(CertChainLink subject, boolean verifySignature)
    {
        throw new KeystoreFormatException(1); // TODO keys
    }

    /**
    *   Digests the bytes: <tt>alg</tt> 4 MD5, 5 SHA-1, any other MD5 and SHA-1 together.
    */
    byte[] digest(byte[] data, int start, int len, int alg, int flags)
    {
        throw new KeystoreFormatException(1); // TODO keys
    }

    /**
    *   Checks that this link can act as the engine's own credential in the
    *   handshake <tt>state</tt>: with <tt>keyExchange</tt>, its key decrypts an RSA key
    *   exchange; otherwise it signs. Returns the key kind.
    */
    int check(HandshakeState state, boolean certChainPresent, boolean keyExchange)
    {
        throw new KeystoreFormatException(1); // TODO keys
    }

    boolean usesSoftwareKeys()
    {
        return true;
    }

    /**
    *   Decrypts an RSA (PKCS#1) block with this link's private key.
    */
    byte[] decrypt(byte[] source, int start, int length)
    {
        throw new KeystoreFormatException(1); // TODO keys
    }

    /**
    *   Signs the bytes with this link's private key: digest code 0 signs them
    *   as they are (an RSA PKCS#1 block), 4 with MD5, 5 with SHA-1.
    */
    public byte[] generateSignature(byte[] toSign, int start, int numBytes, int digestCode)
    {
        throw new KeystoreFormatException(1); // TODO keys
    }

    /**
    *   Returns the public key of this link's certificate.
    */
    java.security.PublicKey getPublicKey()
    {
        throw new KeystoreFormatException(1); // TODO keys
    }
}
