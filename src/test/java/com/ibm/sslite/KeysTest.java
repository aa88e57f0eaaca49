/*
 * Exercises the engine's own key store handling: KeyProvider loads JKS key entries as credentials,
 * and BinaryKeystoreLoader reads a trust store from raw bytes. Tests select a credential chain,
 * cross-check its signing and decryption through the JCA, then test trust decisions and the
 * encoded list of trusted issuer names.
 */
package com.ibm.sslite;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class KeysTest
{
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    static final String DIR = "src/test/resources/";

    static KeyStore jks(String name) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(DIR + name))
        {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /**
     * The store opens with its store password in jks; this password only unlocks the key entries.
     */
    static KeyProvider provider(String name, String password) throws Exception
    {
        KeyProvider p = new KeyProvider();
        p.loadKeyStore(jks(name), password);
        return p;
    }

    @Test
    public void keyEntryIsACredentialThatSignsAndDecrypts() throws Exception
    {
        KeyProvider server = provider("server.jks", "changeit");
        assertEquals(1, server.listCertificates(4).length);
        CertChainLink link = server.selectCredential(1, false, true);
        assertEquals(1, link.check(null, false, true));
        // The selected link's next link must be the certificate that issued it.
        assertTrue(link.getNext().isIssuerOf(link, true));

        byte[] data = link.digest(new byte[] { 1, 2, 3 }, 0, 3, 0, 0);
        assertEquals(36, data.length);
        // NONEwithRSA verifies the given bytes as they are, without hashing, so it checks a
        // signature made over the digest output directly.
        Signature v = Signature.getInstance("NONEwithRSA");
        v.initVerify(link.cert.getPublicKey());
        v.update(data);
        assertTrue(v.verify(link.generateSignature(data, 0, data.length, 0)));

        // A 48-byte block encrypted with the credential's public key through the JCA must come
        // back unchanged from the credential's decrypt.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, link.getPublicKey());
        byte[] secret = new byte[48];
        Arrays.fill(secret, (byte) 7);
        byte[] block = c.doFinal(secret);
        assertArrayEquals(secret, link.decrypt(block, 0, block.length));
    }

    @Test
    public void keyEntriesWithoutOrWithWrongPasswordGiveNoCredential() throws Exception
    {
        // With no key password the key entries stay locked and no credential is listed; a wrong
        // password instead fails loading.
        assertEquals(0, provider("server.jks", null).listCertificates(4).length);
        try
        {
            provider("server.jks", "wrong");
            fail();
        }
        catch (KeystoreFormatException e)
        {
            assertEquals(3, e.reason);
        }
    }

    @Test
    public void trustStoreVouchesOnlyForChainsToItsRoot() throws Exception
    {
        BinaryKeystoreLoader trust = new BinaryKeystoreLoader();
        trust.load(Files.readAllBytes(Paths.get(DIR + "trust.jks")));
        KeyProvider server = provider("server.jks", "changeit");
        CertChainLink serverChain = server.selectCredential(1, false, true);
        assertTrue(trust.isTrusted(serverChain, true));
        assertTrue(trust.verifyChain(serverChain, true));

        CertChainLink clientChain = provider("client.jks", "changeit").selectCredential(1, true, false);
        // The server store does not hold the client chain's root, so it neither trusts nor
        // verifies that chain.
        assertFalse(server.isTrusted(clientChain, false));
        assertFalse(server.verifyChain(clientChain, false));

        byte[] names = trust.encodeTrustedIssuers();
        // The first two bytes are a big-endian length of the rest: bytes 0x00 0x1c give 28, so the
        // array must be 30 long, and the rest must decode as the root's name.
        int len = ((names[0] & 0xff) << 8) | (names[1] & 0xff);
        assertEquals(names.length, 2 + len);
        assertEquals(new X500Principal("CN=Test Root CA"), new X500Principal(Arrays.copyOfRange(names, 2, names.length)));
        // The provider built from the server store returns null here rather than an encoded list.
        assertNull(server.encodeTrustedIssuers());
    }
}
