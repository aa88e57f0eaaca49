package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class DigestAuthKey extends AuthKey {

    static final char DIGEST_CODE = 'D';

    PasswordAuthentication credentials;

    private String authPrefix;

    DigestChallenge challenge;

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private static final String NC_PADDING[] = {xorString3(""), //$NON-NLS-1$
            xorString3(""), //$NON-NLS-1$
            xorString3(""), //$NON-NLS-1$
            xorString3(""), //$NON-NLS-1$
            xorString3(""), //$NON-NLS-1$
            xorString3(""), //$NON-NLS-1$
            xorString3(""), //$NON-NLS-1$
            "" //$NON-NLS-1$
    };


    /**
     * Constructor for a DigestAuthKey.
     *
     * @param isProxy    true if proxy
     * @param url        HTTP url, endpoint and parameters
     * @param realm      String server reference
     * @param authPrefix Strings used in authorization header
     * @param credential credentials username and pwd
     * @param challenge  challenge fm server
     */
    public DigestAuthKey(boolean isProxy, URL url,
                         String realm, String authPrefix,
                         PasswordAuthentication credential, DigestChallenge challenge) {

        super(isProxy ? PLAIN_SCHEME : SSL_SCHEME, DIGEST_CODE, url, realm);
        this.authPrefix = authPrefix;
        this.credentials = credential;
        this.challenge = challenge;
    }

    public DigestAuthKey(boolean isProxy, String host, int port, String realm,
                         String authPrefix, PasswordAuthentication credential, DigestChallenge challenge) {
        super(isProxy ? PLAIN_SCHEME : SSL_SCHEME, DIGEST_CODE, host, port, realm);
        this.authPrefix = authPrefix;
        this.credentials = credential;
        this.challenge = challenge;
    }

    boolean hasRealmKey() {
        return true;
    }

    /**
     * return proper name of scheme for server request
     *
     * @return String authorization scheme name
     */
    String authSchemeName() {
        if (scheme == SSL_SCHEME)
            return xorString3(""); //$NON-NLS-1$
        return xorString3(""); //$NON-NLS-1$
    }

    /**
     * return header string for this authorization scheme
     *
     * @param url           URL
     * @param requestMethod String http request method
     *
     * @return String http header
     */
    String authHeaderFor(URL url, String requestMethod) {

        return computeResponseHeader(url.getPath(), requestMethod);
    }


    /**
     * parse challenge from server; on success the realm of the
     * stored challenge is updated.
     *
     * @param authValue
     */
    boolean parseChallenge(String authValue) {
        AuthHeaderParser ahp = new AuthHeaderParser(authValue);
        String authScheme = ahp.getParam(xorString3(""));

        if (authScheme == null || !authScheme.equals(xorString3(""))) { //$NON-NLS-1$
            return false; // bad request
        } else {
            String realm = ahp.getParam(xorString3("")); //$NON-NLS-1$
            if (realm == null || "".equals(realm)) { //$NON-NLS-1$
                return false; // bad request
            } else {
                this.challenge.setRealm(realm);
            }
        }
        return true;
    }

    private String stripQueryAndFragment(String path) {
        int pound = path.indexOf('#');
        String frag = (pound < 0) ? path : path.substring(0, pound);
        int question = frag.indexOf('?');
        return (question != -1) ? frag.substring(0, question) : frag;
    }

    /**
     * List of options is applied to the DigestAuthKey
     * return true if the authorization header was set
     *
     * @param request HttpRequest
     * @param ahp     AuthHeaderParser p
     *
     * @return boolean true if auth header valid
     */
    boolean applyHeader(HttpRequest request, AuthHeaderParser ahp) {
        String qop;
        String path;

        challenge.setRealm(ahp.getParam(xorString3(""))); //$NON-NLS-1$
        challenge.setNonce(ahp.getParam(xorString3(""))); //$NON-NLS-1$
        challenge.setOpaque(ahp.getParam(xorString3(""))); //$NON-NLS-1$

        if (System.getProperties().getProperty(xorString3(""), "").compareTo(xorString3("")) >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
            path = request.getURL().getPath();
        } else {
            path = stripQueryAndFragment(request.getURL().getFile());
        }

        if (DigestChallenge.realmOf(challenge) == null
                || authPrefix == null
                || credentials == null
                || realm == null) {
            return false;
        }
        if (authPrefix.length() >= 1) {
            authPrefix = Character.toUpperCase(authPrefix.charAt(0))
                    + authPrefix.substring(1).toLowerCase();
        }

        // fall back to a default when the parameter is absent
        qop = ahp.getParam(xorString3("")); //$NON-NLS-1$
        if (qop == null || "".equals(qop)) { //$NON-NLS-1$
            qop = xorString3(""); //$NON-NLS-1$
        }

        challenge.setQop(qop);

        if (challenge.hasQop())
            challenge.incrementNonceCount();

        String rc = computeResponseHeader(path, request.getMethod());

        if (rc != null) {
            request.setHeader(authSchemeName(), rc);
            return true;
        } else
            return false;
    }


    /**
     * build the authorization header value for the current challenge
     *
     * @param partialUrl       String path for resource
     * @param requestMethod    String GET, PUT, ...
     */
    private String computeResponseHeader(String partialUrl, String requestMethod) {
        String rc;
        String hashedResponse;
        char[] password = credentials.getPassword();
        boolean hasQop = challenge.hasQop();
        String opaque = challenge.opaque();
        String cnonce = challenge.cnonce();
        String nonce = challenge.nonce();
        String algorithm = challenge.algorithm();
        String count = null;
        int c = challenge.nonceCount();

        if (c != -1) {
            count = Integer.toHexString(c).toUpperCase();
            int len = count.length();
            if (len < 8) {
                count = NC_PADDING[len] + count;
            }
        }

        try {
            hashedResponse = computeDigest(true,
                    credentials.getUserName(),
                    password,
                    realm,
                    requestMethod,
                    partialUrl,
                    nonce,
                    cnonce,
                    count);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        rc = authPrefix + xorString3("") //$NON-NLS-1$
                + credentials.getUserName()
                + xorString3("") + realm //$NON-NLS-1$
                + xorString3("") + nonce //$NON-NLS-1$
                + xorString3("") + partialUrl //$NON-NLS-1$
                + xorString3("") + hashedResponse //$NON-NLS-1$
                + xorString3("") + algorithm; //$NON-NLS-1$
        if (opaque != null) {
            rc += xorString3("") + opaque; //$NON-NLS-1$
        }
        if (cnonce != null) {
            rc += xorString3("") //$NON-NLS-1$
                    + cnonce;
            rc += xorString3("") //$NON-NLS-1$
                    + count;
        }

        if (hasQop) {
            rc += xorString3(""); //$NON-NLS-1$
        }
        rc += ""; //$NON-NLS-1$
        return rc;
    }

    /**
     * verifies the authentication info returned by the server and,
     * if present, updates the realm of the stored challenge
     *
     * @param authValue String  authentication-info-value
     * @param type      String  type of method computed
     * @param url       URL     for the request
     * @throws ProtocolException if the info is missing or does not match
     */
    public void verifyAuthInfo(String authValue, String type, URL url)
            throws IOException {
        String hashedResponse;
        String partialUrl = url.getPath();
        char[] password = credentials.getPassword();
        String un = credentials.getUserName();
        String cnonce = DigestChallenge.cnonceOf(challenge);
        String nonce = challenge.nonce();
        int c = challenge.nonceCount();
        String count = null;

        if (authValue == null)
            throw new ProtocolException(xorString3(""));
        if (c != -1) {
            count = Integer.toHexString(c).toUpperCase();
            int len = count.length();
            if (len < 8) {
                count = NC_PADDING[len] + count;
            }
        }


        try {
            hashedResponse = computeDigest(false,
                    un,
                    password,
                    realm,
                    type,
                    partialUrl,
                    nonce,
                    cnonce,
                    count);

            AuthHeaderParser ahp = new AuthHeaderParser(authValue);

            String resp = ahp.getParam(xorString3(""));
            if (resp == null)
                throw new ProtocolException(xorString3(""));
            if (!resp.equals(hashedResponse)) {
                throw new ProtocolException(xorString3(""));
            }

            String desc = ahp.getParam(xorString3(""));
            if (desc != null && !"".equals(desc)) {
                challenge.setRealm(desc);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new ProtocolException(xorString3(""));
        }
    }

    /**
     * computes the digest response value.
     *
     * @param requestPhase      boolean true if the hash is for the request phase; false
     *                          if it is for verifying the server's response
     * @param un                String user identification
     * @param key               char[] security credential signifying password
     * @param realm             String names the protected space within the server
     * @param requestMethod     String HTTP request method
     * @param partialUrl        String path to resource
     * @param nonce             String server generated
     * @param cnonce            String client counterpart of nonce
     * @param count             String hex nonceCount
     *
     * @return String of hexidecimal hash values
     */
    private String computeDigest(boolean requestPhase,
                                 String un,
                                 char[] key,
                                 String realm,
                                 String requestMethod,
                                 String partialUrl,
                                 String nonce,
                                 String cnonce,
                                 String count)
            throws NoSuchAlgorithmException {
        MessageDigest H;
        String hashedDigest;
        String first;
        String algorithm = challenge.algorithm();
        boolean md5_sess = algorithm.equalsIgnoreCase(xorString3("")); //$NON-NLS-1$
        H = MessageDigest.getInstance(md5_sess ? xorString3("") : algorithm); //$NON-NLS-1$

        if (md5_sess) {
            hashedDigest = challenge.sessionHash();
            if (hashedDigest == null) {
                first = hexDigest(un + "" + realm + "", key, H); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                hashedDigest = hexDigest(first + "" + nonce + "" + cnonce, null, H); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                challenge.setSessionHash(hashedDigest);
            }
        } else {
            hashedDigest = hexDigest(un + "" + realm + "", key, H); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }

        String hmethod;

        if (requestPhase) {
            hmethod = requestMethod + "" + partialUrl; //$NON-NLS-1$
        } else {
            hmethod = "" + partialUrl; //$NON-NLS-1$
        }
        hmethod = hexDigest(hmethod, null, H);

        String protection;
        if (challenge.hasQop()) {
            protection = hashedDigest + "" + nonce + "" + count + "" + cnonce + xorString3("") + hmethod; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        } else {
            protection = hashedDigest + "" + nonce + "" + hmethod; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return hexDigest(protection, null, H);
    }

    /**
     * hex digest of the given string, followed by the
     * password bytes when a password is given
     *
     * @param text String
     */
    private String hexDigest(String text, char[] passwd, MessageDigest H) {
        byte[] dig;
        try {
            H.update(text.getBytes(xorString3(""))); //$NON-NLS-1$
        } catch (Exception e) {
            H.update(text.getBytes());
        }

        if (passwd != null) {
            byte p[] = new byte[passwd.length];
            for (int i = 0; i < passwd.length; i++) {
                p[i] = (byte) passwd[i];
            }
            H.update(p);
            Arrays.fill(p, (byte) 0);
        }
        dig = H.digest();
        StringBuffer buf = new StringBuffer(dig.length * 2);
        int x;
        for (int i = 0; i < dig.length; i++) {
            x = (dig[i] >>> 4) & 0xF;
            buf.append(HEX_DIGITS[x]);
            x = dig[i] & 0xF;
            buf.append(HEX_DIGITS[x]);
        }
        return buf.toString();
    }

    private static String xorString3(String xorArg) {
        int idx;
        char[] buf = xorArg.toCharArray();
        for (idx = 0; idx < buf.length; idx++)
            buf[idx] ^= "\u0002pu:2".charAt(idx % 5);
        return new String(buf);
    }

}
