/*
 * Builds the single X509KeyManager that this JSSE KeyManagerFactory hands out. Both engineInit
 * forms funnel into loadKeyManagers. That method either wraps a caller-supplied KeyStore or, when
 * none is given, finds, types and loads a keystore from system properties and default file
 * locations, then wraps it in a KeyStoreKeyManager. The keyManager field is the only instance
 * state, and engineGetKeyManagers returns whatever the last successful init stored, so an init
 * must come first. A static block sets the debug flag once from a privileged property read, and
 * that flag gates console tracing throughout.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {

    /**
     * Set only by loadKeyManagers; it stays null until an init succeeds, and each later successful
     * init replaces it.
     */
    private X509KeyManager keyManager;
    /**
     * Static, so every instance shares it, and it is fixed when the class loads.
     */
    private static boolean debugEnabled = false;

    static {
        // The read runs under doPrivileged so it can succeed even when callers lack property
        // permission; a null result leaves debugging off.
        String debug = (String) AccessController.doPrivileged(new PropertyReadAction());
        if (debug != null)
            debugEnabled = debug.equalsIgnoreCase(decryptString(""));
    }
    
    /* (non-Javadoc)
     * @see javax.net.ssl.KeyManagerFactorySpi#engineInit(java.security.KeyStore, char[])
     */
    protected void engineInit(KeyStore ks, char[] password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // No provider name is passed, so the two-argument KeyStoreKeyManager constructor is used.
        loadKeyManagers(ks, password, null);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.KeyManagerFactorySpi#engineInit(javax.net.ssl.ManagerFactoryParameters)
     */
    protected void engineInit(ManagerFactoryParameters param)
        throws InvalidAlgorithmParameterException {
        KeyStore ks = null;
        char[] password = null;
        String providerName = null;
        // Only this parameter type is accepted. It supplies the keystore, password and provider
        // name, and a null keystore from it triggers the property-driven default loading.
        if ((param instanceof KeyManagerFactoryParametersSpec)) {
            providerName = ((KeyManagerFactoryParametersSpec)param).getKeyManagerJCEProvider();
            ks = ((KeyManagerFactoryParametersSpec)param).getKeyManagerKS();
            password = ((KeyManagerFactoryParametersSpec)param).getKeyManagerPWD();
            try {
                loadKeyManagers(ks, password, providerName);
            }
            catch (Exception e) {
                // Every failure from loading, including the RuntimeException thrown by the default
                // path, becomes the checked exception engineInit may throw; only the message is
                // carried over, not the cause.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            if (debugEnabled)
                System.out.println(decryptString("")+providerName);
        } 
        else
            if (param == null)
               throw new InvalidAlgorithmParameterException(decryptString(""));
            else
               throw new InvalidAlgorithmParameterException();
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.KeyManagerFactorySpi#engineGetKeyManagers()
     */
    protected KeyManager[] engineGetKeyManagers() {
        // Always a one-element array, whose element is null if no init has succeeded.
        return new KeyManager[] {keyManager};
    }
    
    private void loadKeyManagers(KeyStore ks, char[] password, String providerStr) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        String sep = File.separator;
        // Fallback password, used when the password property is unset.
        String def = decryptString("");

        // A supplied keystore is wrapped directly with the caller's password and no properties are
        // consulted; only a null keystore runs the default search below.
        if (ks == null) {
        try {
             String fileName = System.getProperties().getProperty(decryptString(""), "");
             // An empty name means the property was unset or blank. Two fixed paths, each built
             // from a system property and constant segments, are then tried in order, and if
             // neither exists fileName stays empty.
             if (fileName.length() == 0) {
                 fileName = "";
                 File f = new File(System.getProperties().getProperty(decryptString(""))+sep+decryptString("")+sep
                              +decryptString("")+sep+decryptString(""));
                 if (f.exists())
                    fileName = f.getPath();
                 else {
                    f = new File(System.getProperties().getProperty(decryptString(""))+sep+decryptString("")+sep+decryptString("")+sep
                              +decryptString(""));
                    if (f.exists()) fileName = f.getPath();
                 }
             }
             String ksType = System.getProperties().getProperty(decryptString(""), KeyStore.getDefaultType());
             String strPwd  = System.getProperties().getProperty(decryptString(""), def);
             if (debugEnabled) {
                System.out.println(decryptString("")+fileName);
                System.out.println(decryptString("")+ksType);
             }
             FileInputStream fis = null;
             // With no file, fis stays null, and KeyStore.load(null, ...) initialises an empty
             // keystore instead of reading one.
             if (fileName.length() != 0)
                  fis = new FileInputStream(fileName);

             // The type property defaults to KeyStore.getDefaultType(), so the fallback type below
             // is used only when the property is set explicitly to an empty value.
             if (ksType.length() != 0) { 
                  if (debugEnabled) System.out.println(decryptString(""));
                  ks = KeyStore.getInstance(ksType);
             } 
             else {
                  if (debugEnabled) System.out.println(decryptString(""));
                  ks = KeyStore.getInstance(decryptString(""));
             }
             char[] passphrase = null;
             // An empty password string gives a null passphrase, which KeyStore.load accepts; the
             // same passphrase is then used for key recovery.
             if (strPwd.length() != 0)
                  passphrase = strPwd.toCharArray();
             ks.load(fis, passphrase);
             if (debugEnabled) System.out.println(decryptString(""));
             if (providerStr == null)
                   keyManager = new KeyStoreKeyManager(ks, passphrase); 
             else
                   keyManager = new KeyStoreKeyManager(ks, passphrase, providerStr); 
             if (fis != null)
                 fis.close();
         }
         catch (Exception e) {
           if (debugEnabled) System.out.println(e.getMessage());
           // Rethrows any failure, checked or not, as unchecked with a prefix and the original
           // message; the one-argument engineInit converts it back to a checked exception.
           throw new RuntimeException(decryptString("")+e.getMessage());
         }
      }
      else if (providerStr == null)
                   keyManager = new KeyStoreKeyManager(ks, password); 
           else
                   keyManager = new KeyStoreKeyManager(ks, password, providerStr); 
    }


    /**
     * XORs each character with a five-entry key cycled by index, so character i uses entry i % 5.
     * The output has the input's length, and applying the function twice restores the input.
     */
    private final static String decryptString(String textStr) {
        char[] text = textStr.toCharArray();
        int length=text.length;
        char[] obscureCode = new char[] {'Y', 'H', '1', '6', 22};
        for(int i=0; i<length; i++) {
            int j = i%5;
            int value = obscureCode[j];
            char realChar = (char)(text[i]^value);
            text[i] = realChar;
        }
        return new String(text);
    }
}
