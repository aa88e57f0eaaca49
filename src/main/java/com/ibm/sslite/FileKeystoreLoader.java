package com.ibm.sslite;

/**
*   A store loaded from a key store file, opened with its password.
*/
public class FileKeystoreLoader extends KeyProvider
{
    String path;

    public FileKeystoreLoader(String path)
    {
        this.path = path;
    }

    public void open(String password) throws java.io.IOException
    {
        // TODO keys
    }
}
