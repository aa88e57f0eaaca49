package com.ibm.sslite;

import java.lang.reflect.Method;
import java.math.BigInteger;

/**
* A certificate chain link whose signatures are created by the
* {@link NativeSigner NativeSigner}. If signing fails with one particular
* error type, a static method is called once by reflection and signing
* is tried again.
*/
class CertKeyEngine extends CertChainLink
{
    /**
    * Certificate chain incorporated into this <tt>CertKeyEngine</tt> object,
    * as an array of encoded certificates.
    */
    byte[][] certChain;

    /**
    * The provider name for this native CertKeyEngine.
    */
    String providerName;
    /**
    * Key algorithm name for this native CertKeyEngine.
    */
    String keyAlgorithm;
    /**
    * Key type code given when this CertKeyEngine was loaded.
    */
    int keyType;
    /**
    * Cached parameter class for the reflective call in
    * {@link #generateSignature(byte[], int, int, int) generateSignature}.
    */
    static Class reflectedClass;

    CertKeyEngine(RawTransport transport, byte[] keyBytes, String keyName, byte[][] certChain)
    {
        super(keyBytes, keyName);
        this.transport = transport;
        this.certChain = certChain;
    }

    CertKeyEngine(RawTransport transport, BigInteger[] keyParams, String keyName, String providerName,
                        String keyAlgorithm, int keyType)
    {
        super(keyParams, null, keyName);
        this.transport = transport;
        this.providerName = providerName;
        this.keyAlgorithm = keyAlgorithm;
        this.keyType = keyType;
    }

    boolean usesSoftwareKeys()
    {
        return false;
    }


    /**
    * Generates a signature over the specified bytes with the native signer.
    * A nonzero digest code in the low 16 bits of <tt>digestCode</tt> makes
    * the bytes be digested first.
    */
    public byte[] generateSignature(byte[] toSign, int start, int numBytes, int digestCode)
    {
        if (status == 2  || status == 5)
        {
            int digestAlg;
            byte[] signing = toSign;
            if ((digestAlg = (digestCode & 0xffff)) != 0)
            {
                signing = digest(signing, start, numBytes, digestAlg, 0);
                start = 0;
                numBytes = signing.length;
            }
            if ((digestCode & (1<<16)) != 0) throw new KeystoreFormatException(1);
            boolean alreadyInstalled = false;
            while(true)
            {
                try
                {
                    return NativeSigner.sign(signing, start, numBytes, this, (digestAlg == 4) ? 32771 : (digestAlg == 5) ? 32772 : 32776);
                }
                catch (Throwable t)
                {
                    Class c;
                    if (alreadyInstalled || !t.getClass().getName().equals(unscramble("")))
                           throw new KeystoreFormatException(15);
                    else
                    {
                        alreadyInstalled = true;
                        try
                        {
                            c = Class.forName(unscramble("")); 
                            Method method = c.getMethod(unscramble("")
                  , 
                new Class[] {
                    (reflectedClass != null) ? reflectedClass :
                        (reflectedClass = loadClass(unscramble(""))),
                });
                            method.
                    invoke(c, new Object[]{unscramble("")});
                        } catch (Exception bootFailure)
                        {
                        }
                    }
                }
            }
        } else
            throw new KeystoreFormatException(1);
    }

    public synchronized int check(HandshakeState state, boolean certChainPresent, boolean keyExchangeInProgress)
    {
        if (certChainPresent) throw new KeystoreFormatException(1);
        return super.check(state, certChainPresent, keyExchangeInProgress);
    }
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String unscramble(String source) {
        char[] cs = source.toCharArray();
        int k = 0;
        // XOR each character with a key that repeats every five characters
        do {
            int key;
            switch (k % 5) {
                case 0 : key = 12; break;
                case 1 : key = '$'; break;
                case 2 : key = 'g'; break;
                case 3 : key = 'Q'; break;
                default: key = 30; break;
            }
            cs[k] = (char)(cs[k] ^ key);
            k++;
        } while (k < cs.length);
        return new String(cs);
    }
}
