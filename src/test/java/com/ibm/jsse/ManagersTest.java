/*
 * Checks the library's JCA providers, key manager factory, trust manager factory and the managers
 * they produce, using JKS files loaded through Stores. Factories are reached through Stores
 * wrappers rather than getInstance, initialised from a key store, from parameters or from null,
 * and the resulting managers are asked for aliases, keys and trust decisions. Chains come from
 * Stores.chain, which gives the first two certificates of an entry, null-padded if shorter.
 */
package com.ibm.jsse;

import static com.ibm.jsse.Stores.PASSWORD;
import static com.ibm.jsse.Stores.chain;
import static com.ibm.jsse.Stores.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** Jobs 1 to 5: the providers, the key and trust manager factories and their managers. */
public class ManagersTest {

    @Test
    public void installPutsTheProviderFirst() {
        try {
            // install must put the provider at position 0 of the JCA provider list, ahead of the
            // platform's own.
            IBMJSSEProvider.install();
            assertTrue(Security.getProviders()[0] instanceof IBMJSSEProvider);
            Security.removeProvider(""); // both providers have the blank name
            JSSEProvider.install();
            assertTrue(Security.getProviders()[0] instanceof JSSEProvider);
        } finally {
            // Removing in finally keeps the second provider from staying first for later tests,
            // even when an assertion fails.
            Security.removeProvider("");
        }
    }

    @Test
    public void keyManagerFactoryGivesTheKeyStoresServerCredential() throws Exception {
        // For key type RSA, with no issuer or socket restriction, the first manager must pick
        // alias "server" and give its chain and private key.
        X509KeyManager keys = (X509KeyManager) Stores.serverKeys()[0];
        String alias = keys.chooseServerAlias("RSA", null, null);
        assertEquals("server", alias);
        assertEquals("CN=server", keys.getCertificateChain(alias)[0].getSubjectX500Principal().getName());
        assertNotNull(keys.getPrivateKey(alias));
    }

    @Test
    public void keyManagerFactoryFromParametersUsesTheirProvider() throws Exception {
        KeyManagerFactory factory = Stores.keyManagerFactory();
        // The parameters carry the store, its password and a provider name, which must end up on
        // the manager's store object.
        factory.init(new KeyManagerFactoryParametersSpec(load("server.jks"), PASSWORD, "SUN"));
        KeyStoreKeyManager keys = (KeyStoreKeyManager) factory.getKeyManagers()[0];
        assertEquals("SUN", keys.sslStore.providerName);
        assertNotNull(keys.getPrivateKey("server"));
        try {
            // A parameters type the factory does not recognise must be refused with
            // InvalidAlgorithmParameterException.
            factory.init(new ManagerFactoryParameters() {});
            fail();
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    @Test
    public void keyManagerFactoryDefaultsToAnEmptyStore() throws Exception {
        KeyManagerFactory factory = Stores.keyManagerFactory();
        factory.init(null, null); // blank property names read as unset
        // With no store the factory still yields a manager, backed by an empty store, so it lists
        // zero server aliases.
        assertEquals(0, ((X509KeyManager) factory.getKeyManagers()[0]).getServerAliases("RSA", null).length);
    }

    @Test
    public void keyManagerChoosesAliasesByKeyTypeAndIssuer() throws Exception {
        KeyStoreKeyManager keys = new KeyStoreKeyManager(load("server.jks"), PASSWORD);
        Principal root = chain("server.jks", "server")[0].getIssuerDN();
        Principal other = chain("second.jks", "critical")[0].getIssuerDN();
        // The issuer list holds an unrelated issuer and the server certificate's own issuer, so
        // only "server" matches; with just the unrelated issuer nothing does.
        assertArrayEquals(new String[] { "server" }, keys.getServerAliases("RSA", new Principal[] { other, root }));
        assertEquals(0, keys.getClientAliases("RSA", new Principal[] { other }).length);
        // No entry matches key type EC, so listing gives an empty array while choosing gives null.
        assertEquals(0, keys.getServerAliases("EC", null).length);
        assertNull(keys.chooseServerAlias("EC", null, null));
        // chooseClientAlias tries each key type in turn: EC matches nothing, RSA with the root
        // issuer matches "server", so a server entry also serves as a client credential.
        assertEquals("server", keys.chooseClientAlias(new String[] { "EC", "RSA" }, new Principal[] { root }, null));
    }

    @Test
    public void trustManagerFactoryChecksAChainAgainstItsStore() throws Exception {
        TrustManagerFactory factory = Stores.trustManagerFactory();
        factory.init(load("trust.jks"));
        X509TrustManager trust = (X509TrustManager) factory.getTrustManagers()[0];
        // Passing means no exception is thrown: the server chain must reach the root held in
        // trust.jks.
        trust.checkServerTrusted(chain("server.jks", "server"), "RSA");
        X509Certificate[] issuers = trust.getAcceptedIssuers();
        assertEquals(1, issuers.length);
        assertEquals("CN=Test Root CA", issuers[0].getSubjectX500Principal().getName());
        try {
            factory.init(new ManagerFactoryParameters() {});
            fail();
        } catch (InvalidAlgorithmParameterException e) {
        }
        factory.init((KeyStore) null); // no store file found: an empty store, trusting nothing
        assertEquals(0, ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers().length);
    }

    @Test
    public void trustManagerAcceptsACriticalKeyUsageOnAChainToItsRoot() throws Exception {
        X509Certificate[] critical = chain("second.jks", "critical");
        // Confirms the leaf really carries this extension as critical before the manager is asked
        // to accept it.
        assertTrue(critical[0].getCriticalExtensionOIDs().contains("2.5.29.15"));
        KeyStoreTrustManager trust = new KeyStoreTrustManager(load("second.jks"));
        // Both directions must accept the chain, because second.jks, the manager's store, holds
        // its root.
        trust.checkClientTrusted(critical, "RSA");
        trust.checkServerTrusted(critical, "RSA");
    }

    @Test
    public void trustManagerRefusesExpiredAndUnknownChainsAndABlankAuthType() throws Exception {
        KeyStoreTrustManager trust = new KeyStoreTrustManager(load("second.jks"));
        try {
            // An expired chain must surface as the subclass CertificateExpiredException, not just
            // CertificateException.
            trust.checkServerTrusted(chain("second.jks", "expired"), "RSA");
            fail();
        } catch (CertificateExpiredException e) {
        }
        try {
            trust.checkClientTrusted(chain("client.jks", "client"), "RSA"); // its root is not in the store
            fail();
        } catch (CertificateException e) {
        }
        try {
            // A blank authType is refused with IllegalArgumentException rather than a certificate
            // error, though this chain passed above with "RSA".
            trust.checkServerTrusted(chain("second.jks", "critical"), "");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
