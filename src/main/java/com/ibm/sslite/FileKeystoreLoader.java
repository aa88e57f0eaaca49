/*
 * Opens a key store file with a password and hands the result to the inherited loadKeyStore.
 */
package com.ibm.sslite;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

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

    public void open(String password) throws IOException
    {
        KeyStore ks;
        try
        {
            // The store type is taken from the file itself, and a null password is passed when
            // none is given.
            ks = KeyStore.getInstance(new File(path), (password == null) ? null : password.toCharArray());
        }
        catch (IllegalArgumentException e)
        {
            // no such file
            throw new FileNotFoundException(path);
        }
        catch (GeneralSecurityException e)
        {
            // An unreadable store, or one whose check fails with this password, becomes code 2,
            // the code the other loaders use for data that does not parse.
            throw new KeystoreFormatException(2);
        }
        loadKeyStore(ks, password);
    }
}
