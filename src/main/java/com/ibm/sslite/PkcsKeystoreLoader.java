/*
 * Parses a PKCS#12 image into a key store and passes it to the inherited loading, which makes key
 * entries own credentials and certificate entries trusted roots.
 */
package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
*   A store loaded from a PKCS#12 image and its password.
*/
public class PkcsKeystoreLoader extends KeyProvider
{
    public PkcsKeystoreLoader()
    {
    }

    public void load(byte[] image, String password) throws IOException
    {
        KeyStore ks;
        try
        {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(image), (password == null) ? null : password.toCharArray());
        }
        catch (GeneralSecurityException e)
        {
            // Security failures from the lookup or the parse become reason 2; an IOException, such
            // as from a wrong password, reaches the caller unchanged.
            throw new KeystoreFormatException(2);
        }
        // The same password now recovers each key; when it is null, leaf certificates are added
        // without keys or flags.
        loadKeyStore(ks, password);
    }
}
