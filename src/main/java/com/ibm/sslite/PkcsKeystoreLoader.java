package com.ibm.sslite;

/**
*   A store loaded from a PKCS#12 image and its password.
*/
public class PkcsKeystoreLoader extends KeyProvider
{
    public PkcsKeystoreLoader()
    {
    }

    public void load(byte[] image, String password) throws java.io.IOException
    {
        // TODO keys
    }
}
