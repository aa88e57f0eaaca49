package com.ibm.sslite;

import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
* A certificate chain link that holds a Java private key and uses it,
* through the provider of its {@link KeyProvider KeyProvider}, to create
* signatures and to decrypt data. When no private key was given, it is
* loaded from the key provider on first use.
*/

class PrivateKeyEngine extends CertChainLink
{
    /**
    * The Java private key incorporated into this <tt>CertChainLink</tt>.
    */
    PrivateKey privateKey;

    PrivateKeyEngine(byte[] keyBytes, String keyName, PrivateKey key)
    {
        super(keyBytes, null, keyName);
        status = (keyBytes != null) ? 2 : 5;
        privateKey = key;
    }

   /**
    * Generates a signature over the specified bytes with the private key.
    * The algorithm is chosen from the key kind and the digest code in the
    * low 16 bits of <tt>algFlags</tt>.
    */
    public byte[] generateSignature(byte[] signThis, int start, int numBytes, int algFlags)
    {
        try
        {
            if ((algFlags & (1<<16)) != 0) throw new Throwable();
            KeyProvider kP = (KeyProvider) transport;
            if (privateKey == null) privateKey = kP.loadPrivateKey(keyId, keyName = transport.resolveKeyName(keyId, true));
            if (privateKey == null) throw new Throwable();
            int digestCode = algFlags & 0xffff;
            if (digestCode == 0)
            {
                String algorithm = (keyKind == 0) ?
                    unscramble("")
                    :
                    unscramble("");
                java.security.Signature signer =
                    java.security.Signature.getInstance(algorithm, kP.providerName);
                signer.initSign(privateKey);
                signer.update(signThis, start, numBytes);
                return signer.sign();
            } else
            if (algFlags >>> 16 == 0)
            {
                String algorithm = null;
                if (keyKind == 0)
                    algorithm = unscramble("");
                else
                if (digestCode == 5)
                    algorithm = unscramble("");
                else
                if (digestCode == 4)
                    algorithm = unscramble("");
                else
                if (digestCode == 2)
                    algorithm = unscramble("");
                else
                   throw new Throwable();
                if (algorithm != null)
                {
                    java.security.Signature signer =
                        java.security.Signature.getInstance(algorithm, kP.providerName);
                    signer.initSign(privateKey);
                    signer.update(signThis, start, numBytes);
                    return signer.sign();
                }
            }
        }
        catch (Throwable e)
        {
        }
        throw new KeystoreFormatException(1);
    }

    /**
    * Decrypts data using the private key of <tt>this</tt> <b>PrivateKeyEngine.</b>
    * @return the decrypted block of bytes from <tt>sourceStart</tt> for  <tt>sourceLength</tt>.
    */
    byte[] decrypt(byte[] sourceBytes, int sourceStart, int sourceLength)
    {
        try
        {
            KeyProvider kP = (KeyProvider) transport;
            if (keyKind == 0) throw new Throwable();
            if (privateKey == null) privateKey = kP.loadPrivateKey(keyId, keyName = transport.resolveKeyName(keyId, true));
            if (privateKey == null) throw new Throwable();
            Cipher c = Cipher.getInstance(unscramble(""), kP.providerName);
            c.init(Cipher.DECRYPT_MODE, privateKey);
            return c.doFinal(sourceBytes, sourceStart, sourceLength);
        }
        catch (Throwable e)
        {
        }
        throw new KeystoreFormatException(1);
    }

    private static String unscramble(String source) {
        char[] cs = source.toCharArray();
        int k = 0;
        // XOR each character with a key that repeats every five characters
        do {
            int key;
            switch (k % 5) {
                case 0 : key = 14; break;
                case 1 : key = 5; break;
                case 2 : key = '|'; break;
                case 3 : key = 105; break;
                default: key = 'y'; break;
            }
            cs[k] = (char)(cs[k] ^ key);
            k++;
        } while (k < cs.length);
        return new String(cs);
    }
}
