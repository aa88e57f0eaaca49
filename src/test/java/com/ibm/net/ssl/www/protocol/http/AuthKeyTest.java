/*
 * Builds HTTP Basic and Digest authorization values with BasicAuthKey and DigestAuthKey and
 * compares them to strings assembled here from the same user, realm, nonce, method and path, with
 * B wherever the keys insert their hidden parts. Digest tests also verify a server's
 * authentication info, and the last test covers ConnectionCache adding, finding and removing a
 * key.
 */
package com.ibm.net.ssl.www.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

/**
 * Basic and Digest authorization values, checked against values computed
 * here from the same inputs (RFC 2617). The prefixes, separators, qop part
 * and nonce count padding that the keys hide are blank in this build, so
 * they are blank (B) here too.
 */
public class AuthKeyTest {

    private static final String B = "";

    /**
     * Hex of the MD5 digest of the platform-default bytes of s; %02x gives two lowercase digits
     * per byte, so byte 0x0a becomes "0a" and byte -1 becomes "ff".
     */
    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static PasswordAuthentication user() {
        return new PasswordAuthentication("alice", "secret".toCharArray());
    }

    @Test
    public void basicFromUserAndPassword() {
        // A Basic key from a PasswordAuthentication; the value is the Base64 of user and password
        // joined around the separator.
        AuthKey key = new BasicAuthKey(false, "host", 80, "realm", user());
        String expected = B + Base64.getEncoder().encodeToString(("alice" + B + "secret").getBytes());
        assertEquals(expected, key.authHeaderFor(null, null));
    }

    @Test
    public void basicFromCredential() {
        // Given an already-encoded credential, the key must pass it through unchanged after the
        // prefix.
        AuthKey key = new BasicAuthKey(true, "host", 80, "realm", "YWxcN1T6w3LerkR7");
        assertEquals(B + "YWxcN1T6w3LerkR7", key.authHeaderFor(null, null));
    }

    @Test
    public void digestWithQop() throws Exception {
        DigestChallenge ch = new DigestChallenge("realm", "n0nce", "0paque", "auth", null);
        AuthKey key = new DigestAuthKey(false, "host", 80, "realm", "Digest ", user(), ch);
        // Incrementing before the header is built makes the nonce count 1, the nc value expected
        // below.
        ch.incrementNonceCount();
        String header = key.authHeaderFor(new URL("http://host/dir/a.html?x=1"), "GET");
        // The client nonce is generated while the header is built and read back from the
        // challenge, so the expected response can use the same value.
        String cnonce = DigestChallenge.cnonceOf(ch);
        String nc = B + "1";
        String ha1 = md5("alice" + B + "realm" + B + "secret");
        // The hashed path drops the query "?x=1", and the request URI in the header is
        // "/dir/a.html" too.
        String ha2 = md5("GET" + B + "/dir/a.html");
        String response = md5(ha1 + B + "n0nce" + B + nc + B + cnonce + B + ha2);
        assertEquals("Digest " + B + "alice" + B + "realm" + B + "n0nce" + B + "/dir/a.html"
                + B + response + B + "MD5" + B + "0paque" + B + cnonce + B + nc + B, header);
    }

    @Test
    public void digestWithoutQopOrOpaque() throws Exception {
        // With neither qop nor opaque, the response hashes only HA1, nonce and HA2, and the header
        // ends after the algorithm with no cnonce or nc.
        DigestChallenge ch = new DigestChallenge("realm", "n0nce", null, null, null);
        AuthKey key = new DigestAuthKey(true, "host", 80, "realm", "Digest ", user(), ch);
        String header = key.authHeaderFor(new URL("http://host/a"), "POST");
        String response = md5(md5("alice" + B + "realm" + B + "secret") + B + "n0nce"
                + B + md5("POST" + B + "/a"));
        assertEquals("Digest " + B + "alice" + B + "realm" + B + "n0nce" + B + "/a"
                + B + response + B + "MD5", header);
    }

    @Test(expected = ProtocolException.class)
    public void verifyAuthInfoRefusesMissingValue() throws Exception {
        URL url = new URL("http://host/a");
        DigestChallenge ch = new DigestChallenge("realm", "n0nce", null, "auth", null);
        // The challenge has qop "auth", so a null authentication value must raise
        // ProtocolException.
        new DigestAuthKey(false, url, "realm", "Digest ", user(), ch).verifyAuthInfo(null, "GET", url);
    }

    @Test
    public void verifyAuthInfoHashesThePathAsTheRequestDid() throws Exception {
        URL url = new URL("http://host/dir/a.html?x=1");
        DigestChallenge ch = new DigestChallenge("realm", "n0nce", null, null, null);
        // The expected value hashes the path with no method before it, and drops the query as the
        // request did; the call throwing nothing means the value was accepted.
        String rspauth = md5(md5("alice" + B + "realm" + B + "secret") + B + "n0nce" + B + md5(B + "/dir/a.html"));
        // the response's parameter name is blank too
        new DigestAuthKey(false, url, "realm", "Digest ", user(), ch).verifyAuthInfo(B + "=\"" + rspauth + "\"", "GET", url);
    }

    @Test
    public void cacheFindsNothingOnceAKeysEntriesAreRemoved() {
        ConnectionCache cache = new ConnectionCache();
        AuthKey key = new BasicAuthKey(false, "host", 80, "realm", user());
        cache.addKey("k", key);
        assertSame(key, cache.getKey("k", null));
        // Removing by name and key must leave nothing for a later lookup under that name.
        cache.removeKey("k", key);
        assertNull(cache.getKey("k", null));
    }
}
