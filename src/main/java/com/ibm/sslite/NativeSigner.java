package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
        if (NativeKeyStore.nativeDisabled) throw new KeyManagementException();
        try
        {
            // assumed format of queryKeyPairs: per key pair, its container name (writeUTF) and its certificate's DER (int length first)
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(NativeKeyStore.queryKeyPairs()));
            while (in.available() > 0)
            {
                String name = in.readUTF();
                byte[] cert = new byte[in.readInt()];
                in.readFully(cert);
                if (!name.equals(container)) continue;
                CertKeyEngine key = new CertKeyEngine(this, cert, name, new byte[][] { cert });
                key.status = 2;
                addIssuerType(key, 4);
            }
        }
        catch (Exception e)
        {
            throw new KeyManagementException(e);
        }
    }

    static byte[] sign(byte[] data, int start, int len, CertKeyEngine key, int algorithm)
    {
        try
        {
            return NativeKeyStore.sign(key.keyName, ((NativeSigner) key.transport).container, algorithm, data, start, len);
        }
        catch (Throwable e)
        {
            throw new KeystoreFormatException(15);
        }
    }
}
