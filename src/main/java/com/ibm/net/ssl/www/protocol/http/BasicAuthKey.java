package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;

class BasicAuthKey extends AuthKey {

    static final char BASIC_CODE = 'B';

    String credentials;

    /**
     * Constructor for Basic AuthKey.
     *
     * @param isProxy true if proxy
     * @param host    String host
     * @param port    int port
     * @param realm   String realm
     * @param pwa     PasswordAuthentication username and pwd
     */
    public BasicAuthKey(boolean isProxy, String host, int port,
                        String realm, PasswordAuthentication pwa) {
        super(isProxy ? PLAIN_SCHEME : SSL_SCHEME, BASIC_CODE, host, port, realm);
        byte[] userPass;
        String user = pwa.getUserName() + ""; //$NON-NLS-1$
        byte[] userBytes = null;
        try {
            userBytes = user.getBytes(xorString2("")); //$NON-NLS-1$
        } catch (Exception e) {
            userBytes = user.getBytes();
        }
        char[] passwordChars = pwa.getPassword();
        byte[] passwordBytes = new byte[passwordChars.length];
        for (int i = 0; i < passwordChars.length; i++) {
            passwordBytes[i] = (byte) passwordChars[i];
        }
        userPass = new byte[userBytes.length + passwordBytes.length];
        System.arraycopy(userBytes, 0, userPass, 0, userBytes.length);
        System.arraycopy(passwordBytes, 0, userPass, userBytes.length, passwordBytes.length);
        credentials = xorString2("") //$NON-NLS-1$
                + new ByteEncoder().encode(userPass);

        Arrays.fill(passwordChars, ' ');
        Arrays.fill(passwordBytes, (byte) 0);
        Arrays.fill(userPass, (byte) 0);
    }

    /**
     * Constructor for Basic AuthKey.
     *
     * @param isProxy    true if proxy
     * @param host       String host
     * @param port       int port
     * @param realm      String realm
     * @param credential String username and pwd
     */
    public BasicAuthKey(boolean isProxy, String host, int port,
                        String realm, String credential) {
        super(isProxy ? PLAIN_SCHEME : SSL_SCHEME, BASIC_CODE, host, port, realm);
        this.credentials = xorString2("") + credential; //$NON-NLS-1$

    }


    /**
     * Constructor for Basic AuthKey.
     *
     * @param isProxy true if proxy
     * @param url     URL
     * @param realm   String realm
     * @param pwa     PasswordAuthentication username and pwd
     */
    public BasicAuthKey(boolean isProxy, URL url, String realm,
                        PasswordAuthentication pwa) {
        super(isProxy ? PLAIN_SCHEME : SSL_SCHEME, BASIC_CODE, url, realm);
        byte[] userPass;
        String user = pwa.getUserName() + ""; //$NON-NLS-1$
        byte[] userBytes = null;
        try {
            userBytes = user.getBytes(xorString2("")); //$NON-NLS-1$
        } catch (Exception e) {
            userBytes = user.getBytes();
        }
        char[] passwordChars = pwa.getPassword();
        byte[] passwordBytes = new byte[passwordChars.length];
        for (int i = 0; i < passwordChars.length; i++) {
            passwordBytes[i] = (byte) passwordChars[i];
        }
        userPass = new byte[userBytes.length + passwordBytes.length];
        System.arraycopy(userBytes, 0, userPass, 0, userBytes.length);
        System.arraycopy(passwordBytes, 0, userPass, userBytes.length, passwordBytes.length);
        credentials = xorString2("") //$NON-NLS-1$
                + new ByteEncoder().encode(userPass);

        Arrays.fill(passwordChars, ' ');
        Arrays.fill(passwordBytes, (byte) 0);
        Arrays.fill(userPass, (byte) 0);
    }

    /**
     * Constructor for Basic AuthKey.
     *
     * @param isProxy    true if proxy
     * @param url        URL
     * @param realm      String realm
     * @param credential String credential
     */
    public BasicAuthKey(boolean isProxy, URL url, String realm, String credential) {
        super(isProxy ? PLAIN_SCHEME : SSL_SCHEME, BASIC_CODE, url, realm);
        this.credentials = xorString2("") + credential; //$NON-NLS-1$
    }

    boolean hasRealmKey() {
        return true;
    }

    String authSchemeName() {
        if (scheme == SSL_SCHEME)
            return xorString2(""); //$NON-NLS-1$
        return xorString2(""); //$NON-NLS-1$
    }

    boolean applyHeader(HttpRequest request, AuthHeaderParser ahp) {
        request.setHeader(authSchemeName(),
                authHeaderFor(null, null));
        return true;
    }


    /**
     * return header for this authorization
     *
     * @param url
     * @param method
     */
    String authHeaderFor(URL url, String method) {
        return credentials;
    }


    boolean parseChallenge(String authValue) {
        return false;
    }

    void verifyAuthInfo(String authValue, String type, URL url) {
        ;
    }

    private static String xorString2(String xorArg) {
        int idx;
        char[] buf = xorArg.toCharArray();
        for (idx = 0; idx < buf.length; idx++)
            buf[idx] ^= "\u0001;\u0013\u0010L".charAt(idx % 5);
        return new String(buf);
    }

}
