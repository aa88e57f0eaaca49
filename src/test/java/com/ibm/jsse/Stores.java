package com.ibm.jsse;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The test key stores, and the library's factories wrapped as the JCA cannot find them by their blank names. */
final class Stores {
    static final char[] PASSWORD = "changeit".toCharArray();

    static KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = Stores.class.getResourceAsStream("/" + name)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static X509Certificate[] chain(String store, String alias) throws Exception {
        return java.util.Arrays.copyOf(load(store).getCertificateChain(alias), 2, X509Certificate[].class);
    }

    static KeyManagerFactory keyManagerFactory() {
        return new KeyManagerFactory(new KeyManagerFactoryImpl(), null, "") {};
    }

    static TrustManagerFactory trustManagerFactory() {
        return new TrustManagerFactory(new KeyStoreTrustManagerFactory(), null, "") {};
    }

    static KeyManager[] serverKeys() throws Exception {
        KeyManagerFactory factory = keyManagerFactory();
        factory.init(load("server.jks"), PASSWORD);
        return factory.getKeyManagers();
    }

    /** An SSLContext over the library's context SPI. */
    static SSLContext ours(KeyManager[] keys, TrustManager[] trust) throws Exception {
        SSLContext context = new SSLContext(new SslLiteKeyManagerFactory(), null, "") {};
        context.init(keys, trust, null);
        return context;
    }

    /** The JDK's own TLS 1.0 context: the server key when asked, trusting the test root. */
    static SSLContext jdk(boolean serverKey) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(load("server.jks"), PASSWORD);
        return jdk(serverKey ? keys.getKeyManagers() : null);
    }

    /** The JDK's own TLS 1.0 context with these keys, trusting the test root. */
    static SSLContext jdk(KeyManager[] keys) throws Exception {
        TrustManagerFactory roots = TrustManagerFactory.getInstance("PKIX");
        roots.init(load("trust.jks"));
        SSLContext context = SSLContext.getInstance("TLSv1");
        context.init(keys, roots.getTrustManagers(), null);
        return context;
    }

    /** A caller's trust manager that accepts every chain (it gets none: the certificate type name is blank). */
    static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } };
}
