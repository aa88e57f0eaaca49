package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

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
    /** The parsed certificate, or null. */
    X509Certificate cert;
    /** The modulus and public exponent of a key whose private half stays with a signer, or null. */
    BigInteger[] keyParams;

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
        this.encoded = encoded;
        this.keyBytes = keyBytes;
        this.keyName = keyName;
        parse();
        keyKind = (cert.getPublicKey() instanceof RSAPublicKey) ? 1 : 0;
        status = (keyBytes != null) ? 2 : 0;
    }

    /**
    *   A link for an RSA key given by its modulus and public exponent, whose
    *   private half stays with the signer.
    */
    public CertChainLink(BigInteger[] keyParams, byte[] encoded, String keyName)
    {
        this.keyParams = keyParams;
        this.encoded = encoded;
        this.keyName = keyName;
        if (encoded != null) parse();
        keyKind = 1;
        status = 2;
    }

    /** Parses the encoded certificate: KeystoreFormatException(2) when it does not parse. */
    private void parse()
    {
        try
        {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        }
        catch (Exception e)
        {
            throw new KeystoreFormatException(2);
        }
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
        if (chain == null) return false;
        CertChainLink last = chain;
        while (last.nextLink != null && last.nextLink != last)
            last = last.nextLink;
        if (verify && !isIssuerOf(last, true)) return false;
        last.nextLink = this;
        return true;
    }

    /**
    *   Tests whether this link's certificate issued the certificate of <tt>subject</tt>;
    *   with <tt>verifySignature</tt> the subject's signature is checked too.
    */
    public boolean isIssuerOf(CertChainLink subject, boolean verifySignature)
    {
        if (!subject.cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) return false;
        if (!verifySignature) return true;
        try
        {
            subject.cert.verify(getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
    *   Digests the bytes: <tt>alg</tt> 4 MD5, 5 SHA-1, any other MD5 and SHA-1 together.
    */
    byte[] digest(byte[] data, int start, int len, int alg, int flags)
    {
        try
        {
            if (alg == 4 || alg == 5)
            {
                MessageDigest md = MessageDigest.getInstance(alg == 4 ? "MD5" : "SHA-1");
                md.update(data, start, len);
                return md.digest();
            }
            byte[] both = new byte[36];
            System.arraycopy(digest(data, start, len, 4, flags), 0, both, 0, 16);
            System.arraycopy(digest(data, start, len, 5, flags), 0, both, 16, 20);
            return both;
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreFormatException(23);
        }
    }

    /**
    *   Checks that this link can act as the engine's own credential in the
    *   handshake <tt>state</tt>: with <tt>keyExchange</tt>, its key decrypts an RSA key
    *   exchange; otherwise it signs. Returns the key kind.
    */
    int check(HandshakeState state, boolean certChainPresent, boolean keyExchange)
    {
        if ((status != 2 && status != 5) || (keyExchange && keyKind != 1)) throw new KeystoreFormatException(1);
        return keyKind;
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
        try
        {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, privateKey());
            return c.doFinal(source, start, length);
        }
        catch (Exception e)
        {
            throw new KeystoreFormatException(1);
        }
    }

    /**
    *   Signs the bytes with this link's private key: digest code 0 signs them
    *   as they are (an RSA PKCS#1 block), 4 with MD5, 5 with SHA-1.
    */
    public byte[] generateSignature(byte[] toSign, int start, int numBytes, int digestCode)
    {
        String alg = (digestCode == 0) ? "NONEwithRSA" : (digestCode == 4) ? "MD5withRSA" : (digestCode == 5) ? "SHA1withRSA" : null;
        if (alg == null) throw new KeystoreFormatException(1);
        try
        {
            Signature signer = Signature.getInstance(alg);
            signer.initSign(privateKey());
            signer.update(toSign, start, numBytes);
            return signer.sign();
        }
        catch (Exception e)
        {
            throw new KeystoreFormatException(1);
        }
    }

    /** The PKCS#8 key as an RSA private key. */
    private PrivateKey privateKey() throws GeneralSecurityException
    {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
    *   Returns the public key of this link's certificate.
    */
    PublicKey getPublicKey()
    {
        if (keyParams == null) return cert.getPublicKey();
        try
        {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(keyParams[0], keyParams[1]));
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreFormatException(1);
        }
    }
}
