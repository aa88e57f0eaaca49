package com.ibm.sslite;

import java.security.KeyManagementException;

/**
*   A store over the keys of a native key container, signing through {@link NativeKeyStore NativeKeyStore}.
*/
public class NativeSigner extends RawTransport
{
    String container;

    public NativeSigner(String container)
    {
        this.container = container;
    }

    public void initialize() throws KeyManagementException
    {
        throw new KeyManagementException(); // TODO keys
    }

    static byte[] sign(byte[] data, int start, int len, CertKeyEngine key, int algorithm)
    {
        throw new KeystoreFormatException(15); // TODO keys
    }
}
