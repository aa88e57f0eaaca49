package com.ibm.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters of a key manager factory: a key store, its password and the JCE provider that holds the keys.
 */
public class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters {
    private KeyStore keyStore;
    private char[] password;
    private String provider;

    public KeyManagerFactoryParametersSpec(KeyStore keyStore, char[] password, String provider) {
        this.keyStore = keyStore;
        this.password = password;
        this.provider = provider;
    }

    public String getKeyManagerJCEProvider() {
        return provider;
    }

    public KeyStore getKeyManagerKS() {
        return keyStore;
    }

    public char[] getKeyManagerPWD() {
        return password;
    }
}
