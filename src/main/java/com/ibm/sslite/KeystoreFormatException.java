package com.ibm.sslite;

/**
*   A <tt>KeystoreFormatException</tt> tells of a key, certificate or
*   parameter that the engine cannot use. Its reason code says why.
*/
public class KeystoreFormatException extends RuntimeException
{
    /**
    *   The reason code: 1 a bad argument or state, 2 a bad certificate,
    *   3 a key that cannot be recovered, 10 an expired certificate,
    *   14 an unknown issuer, 15 a signing failure, 23 an unknown algorithm.
    */
    public int reason;

    public KeystoreFormatException(int reason)
    {
        super(String.valueOf(reason));
        this.reason = reason;
    }
}
