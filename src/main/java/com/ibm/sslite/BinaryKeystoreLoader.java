package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
*   A store loaded from a key store image in the JKS format, read with no password: its certificates.
*/
public class BinaryKeystoreLoader extends KeyProvider
{
    public BinaryKeystoreLoader()
    {
    }

    public void load(byte[] image) throws IOException
    {
        KeyStore ks;
        try
        {
            ks = KeyStore.getInstance("JKS");
            ks.load(new ByteArrayInputStream(image), null);
        }
        catch (GeneralSecurityException e)
        {
            throw new KeystoreFormatException(2);
        }
        loadKeyStore(ks, null);
    }
}
