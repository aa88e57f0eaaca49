package com.ibm.sslite;

/**
*   A store loaded from a key store image in the JKS format, read with no password: its certificates.
*/
public class BinaryKeystoreLoader extends KeyProvider
{
    public BinaryKeystoreLoader()
    {
    }

    public void load(byte[] image) throws java.io.IOException
    {
        // TODO keys
    }
}
