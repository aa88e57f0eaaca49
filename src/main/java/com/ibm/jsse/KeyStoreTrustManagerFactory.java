/*
 * Supplies the JSSE trust manager factory: each init builds a single KeyStoreTrustManager over a
 * key store. If the caller passes a store, it is used as given. If the store is null, one is
 * loaded from system properties: an explicit file path, or else two candidate paths tried in
 * order, plus a type and a password. A static flag read once at class load turns on console
 * tracing of these steps. engineGetTrustManagers returns whatever the most recent
 * engineInit(KeyStore) produced.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager factory backed by a key store.
 */
public final class KeyStoreTrustManagerFactory extends TrustManagerFactorySpi {
    /**
     * Stays null until engineInit(KeyStore) completes, and engineGetTrustManagers wraps it without
     * a check.
     */
    private X509TrustManager trustManager;
    private static boolean debug =false;

    // debug output is switched on by a privileged property lookup
    static {
        // The property is read inside a privileged block; a null result leaves debug false.
        String prop = (String)AccessController.doPrivileged(
                new SystemPropertyReader());
        if (prop != null) {
            debug = prop.equalsIgnoreCase(decodeText(""));
        }
    }

    /**
     * <p>Initializes this factory with a key store holding the trusted
     * certificates. If none is given, one is located through system properties.
     *
     * @param store the key store, or null
     */
    protected void engineInit(KeyStore store) throws KeyStoreException {
        //try to locate keystore file if keystore param is null
        if (store == null) {
            String fileName = "";
            String fileSeparator = File.separator;
            FileInputStream fis = null;
            String type;
            String storeFile;
            String pwd;
            File f1 = null;
            try {
                // An unset property and one set to an empty string both fall through to the search
                // below.
                storeFile = System.getProperties().getProperty(decodeText(""), "");
                if (storeFile.length() == 0) {
                    // If neither candidate file exists, storeFile stays empty and the store is
                    // later loaded from a null stream.
                    storeFile = "";
                    fileName = System.getProperties().getProperty(decodeText(""));
                    // If the directory property is unset, concatenation puts the text "null" at
                    // the front of the path, so the exists check simply fails.
                    fileName = fileName + fileSeparator +
                            decodeText("") + fileSeparator +
                            decodeText("") + fileSeparator +
                            decodeText("");
                    File f = new File(fileName);
                    if (f.exists())
                        storeFile = f.getPath();
                    else {
                        // The second candidate is probed only when the first is absent, so the
                        // first match wins.
                        fileName = System.getProperties().getProperty(decodeText(""));
                        fileName = fileName + fileSeparator +
                                decodeText("") + fileSeparator +
                                decodeText("") + fileSeparator +
                                decodeText("");
                        f1 = new File(fileName);
                        if (f1.exists()) {
                            storeFile = f1.getPath();
                        }
                    }
                }
                type = System.getProperties().getProperty(decodeText(""), KeyStore.getDefaultType());
                // An empty password is later passed to load as a null char array.
                pwd = System.getProperties().getProperty(decodeText(""), "");
                if (debug) {
                    System.out.println(decodeText("")+storeFile);
                    System.out.println(decodeText("")+type);
                }

                // With no file, fis stays null, and KeyStore.load(null, ...) initialises an empty
                // store.
                if (storeFile.length() != 0)
                    fis = new FileInputStream(storeFile);
                // The else branch covers a type property set to an empty string.
                if (type.length() != 0) {
                    if(debug) System.out.println(decodeText(""));
                    store = KeyStore.getInstance(type);
                    char[] pass = null;
                    if(pwd.length()!=0)
                        pass = pwd.toCharArray();
                    store.load(fis, pass);
                } else {
                    store = KeyStore.getInstance(decodeText(""));
                    store.load(fis, null);
                }
                if (fis != null)
                    fis.close();
            } catch (Exception ex) {
                if(debug) System.out.println(decodeText("")+ex.getMessage());
                // Every failure is rethrown as an unchecked RuntimeException that carries only the
                // message, so callers see neither KeyStoreException nor the original cause.
                throw new RuntimeException(ex.getMessage());
            }
        }
        // A store supplied by the caller is used as is, without being loaded here.
        trustManager = new KeyStoreTrustManager(store);
    }

    /**
     * <p>Initialization with provider-specific parameters is not supported.
     *
     * @param spec the provider-specific key or certificate material
     */
    protected void engineInit(ManagerFactoryParameters spec)
            throws InvalidAlgorithmParameterException {
        // This always throws, so engineInit(KeyStore) is the only way to configure the factory.
        throw new InvalidAlgorithmParameterException(decodeText(""));
    }

    /**
     * <p>Returns one trust manager for each type of trust material.
     *
     * @return the trust managers
     */
    protected TrustManager[] engineGetTrustManagers() {
        // A new one-element array is built on each call; its element is null if init has not yet
        // succeeded.
        return new TrustManager[]{trustManager};
    }

    /**
     * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
     */
    private static String decodeText(String st) {
        char[] chars = st.toCharArray();
        int n = chars.length;
        int i = 0;
        while (i < n) {
            int key;
            // The key repeats every five characters, e.g. index 6 gives 6 % 5 = 1, so key 97.
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 73;
                    break;
            }
            // The XOR is its own inverse, and keys below 128 leave the upper bits of each char
            // untouched.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
