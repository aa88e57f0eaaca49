package com.ibm.net.ssl.www.protocol.http;

import java.security.SecureRandom;

/**
 * The state of a Digest challenge: the server's realm, nonce, opaque, qop
 * and algorithm (MD5 when the challenge names none), and the client's nonce,
 * nonce count and, for MD5-sess, session hash.
 */
class DigestChallenge {

    private String realm;

    private String nonce;

    private String opaque;

    private String qop;

    private String algorithm;

    private String cnonce;

    private int nonceCount;

    private String sessionHash;

    DigestChallenge(String realm, String nonce, String opaque, String qop, String algorithm) {
        this.realm = realm;
        this.nonce = nonce;
        this.opaque = opaque;
        this.qop = qop;
        this.algorithm = algorithm == null ? "MD5" : algorithm;
    }

    static String realmOf(DigestChallenge challenge) {
        return challenge.realm;
    }

    /**
     * return the client nonce in use, without making one
     */
    static String cnonceOf(DigestChallenge challenge) {
        return challenge.cnonce;
    }

    void setRealm(String realm) {
        this.realm = realm;
    }

    void setNonce(String nonce) {
        this.nonce = nonce;
    }

    void setOpaque(String opaque) {
        this.opaque = opaque;
    }

    void setQop(String qop) {
        this.qop = qop;
    }

    void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

    /**
     * true if the server asked for a quality of protection
     */
    boolean hasQop() {
        return qop != null && qop.length() > 0;
    }

    void incrementNonceCount() {
        nonceCount++;
    }

    String opaque() {
        return opaque;
    }

    /**
     * return the client nonce (made on first use), or null without qop
     */
    String cnonce() {
        if (!hasQop()) {
            return null;
        }
        if (cnonce == null) {
            cnonce = Long.toHexString(new SecureRandom().nextLong());
        }
        return cnonce;
    }

    String nonce() {
        return nonce;
    }

    String algorithm() {
        return algorithm;
    }

    String sessionHash() {
        return sessionHash;
    }

    /**
     * return the nonce count, or -1 without qop
     */
    int nonceCount() {
        return hasQop() ? nonceCount : -1;
    }
}
