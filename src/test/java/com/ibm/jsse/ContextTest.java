/*
 * Tests the JSSE layer by pairing its contexts (from Stores.ours) with a JDK peer, or with each
 * other, over loopback. echo runs the accepting end on a daemon thread, talk drives the connecting
 * end, and serveJdkClient joins the two with a JDK client limited to TLSv1. Each test then checks
 * what one side saw: the server's chain, the authorities named in a certificate request, the
 * alerts of a failed handshake, or sessions and their contexts. The last test works on a session
 * object directly, with no connection.
 */
package com.ibm.jsse;

import static com.ibm.jsse.Stores.PASSWORD;
import static com.ibm.jsse.Stores.load;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import org.junit.Test;

import com.ibm.net.ssl.KeyManagerHolder;
import com.ibm.net.ssl.KeyManagerWrapper;

/** Jobs 6, 7 and 10: the context and its managers, the default context through the factories, and sessions. */
public class ContextTest {

    /** Accepts one connection, echoes a line, and gives the accepted socket's session. */
    static FutureTask<SSLSession> echo(ServerSocket server) {
        // The task accepts one connection, echoes one line and yields the accepted socket's
        // session; get on the task rethrows a failure of this side wrapped in an
        // ExecutionException.
        FutureTask<SSLSession> task = new FutureTask<>(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                // Bounds each read to 10 seconds, so a stalled peer makes readLine throw instead
                // of hanging the thread.
                socket.setSoTimeout(10000);
                // The writer flushes on println, so the echoed line leaves at once and the peer's
                // readLine in talk can return.
                new PrintWriter(socket.getOutputStream(), true).println(
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                // The session is taken before try-with-resources closes the socket.
                return socket.getSession();
            }
        });
        Thread thread = new Thread(task);
        // A daemon thread left blocked in accept after a failed test does not keep the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * Works only against echo: it sends "hello" and expects the same line back.
     */
    static void talk(SSLSocket socket) throws Exception {
        socket.setSoTimeout(10000);
        // Handshaking explicitly makes a failed handshake throw here rather than at the first
        // write.
        socket.startHandshake();
        new PrintWriter(socket.getOutputStream(), true).println("hello");
        assertEquals("hello", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
    }

    /** Serves a TLS 1.0 client of the JDK with these keys on the server socket; gives the client's session. */
    static SSLSession serveJdkClient(ServerSocket server, KeyManager[] keys) throws Exception {
        // The method owns the server socket it is given and closes it even when the handshake
        // throws.
        try (ServerSocket listener = server) {
            FutureTask<SSLSession> served = echo(listener);
            try (SSLSocket client = (SSLSocket) Stores.jdk(keys).getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                client.setEnabledProtocols(new String[] { "TLSv1" });
                talk(client);
                // Waits for the accepting end too, so a failure there also fails this call.
                served.get(10, SECONDS);
                // The JDK client's session, whose peer certificates are the chain the server sent.
                return client.getSession();
            }
        }
    }

    @Test
    public void contextTakesTheStoreOfAWrappedLegacyKeyManager() throws Exception {
        // The store reaches the context only through two wrappers around the key manager; the
        // assertion shows the server still sent the CN=server chain.
        KeyStoreKeyManager keys = new KeyStoreKeyManager(load("server.jks"), PASSWORD);
        SSLContext server = Stores.ours(new KeyManager[] { new KeyManagerWrapper(new KeyManagerHolder(keys)) }, null);
        SSLSession session = serveJdkClient(server.getServerSocketFactory().createServerSocket(0), null);
        assertEquals("CN=server", ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName());
    }

    @Test
    public void loadKeyMaterialAddsTheRootsOfAJksImageAndRefusesOtherTypes() throws Exception {
        // Exposes the protected loadKeyMaterial with the path of trust.jks and a null password.
        class Loading extends SslLiteKeyManagerFactory {
            void load(String type) throws KeyManagementException {
                loadKeyMaterial(type, ContextTest.class.getResource("/trust.jks").getPath(), null);
            }
        }
        Loading spi = new Loading();
        // SSLContext's constructor is protected, hence the anonymous subclass.
        SSLContext server = new SSLContext(spi, null, "") {};
        server.init(Stores.serverKeys(), null, null);
        spi.load(""); // only the first type, the blank one, is reached
        try {
            // The type "JKS" must be refused with a KeyManagementException.
            spi.load("JKS");
            fail();
        } catch (KeyManagementException e) {
        }
        List<String> asked = new ArrayList<>();
        X509KeyManager recorder = new X509KeyManager() { // the JDK client: which certificate authorities does the server name?
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                for (Principal issuer : issuers)
                    asked.add(issuer.getName());
                // Returning null makes the client send no certificate, which setWantClientAuth on
                // the listener permits.
                return null;
            }
            public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
            public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return null; }
            public X509Certificate[] getCertificateChain(String alias) { return null; }
            public PrivateKey getPrivateKey(String alias) { return null; }
        };
        SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0);
        // Want rather than need, so the handshake goes on when the client offers no certificate.
        listener.setWantClientAuth(true);
        serveJdkClient(listener, new KeyManager[] { recorder });
        // The request names exactly one authority, the root added by the blank-type load.
        assertEquals(Arrays.asList("CN=Test Root CA"), asked);
    }

    @Test
    public void defaultFactoriesHaveTheDefaultContextWithoutKeysOrTrustedServers() throws Exception {
        try {
            // The default server factory has no key, so the JDK client's handshake fails inside
            // serveJdkClient.
            serveJdkClient(new JSSEServerSocketFactory().createServerSocket(0), null);
            fail();
        } catch (SSLException e) {
            assertTrue(e.getMessage().contains("handshake_failure")); // no key to serve with
        }
        try (ServerSocket server = Stores.jdk(true).getServerSocketFactory().createServerSocket(0)) {
            FutureTask<SSLSession> served = echo(server);
            // A client from the default factory, against a JDK server.
            try (SSLSocket client = (SSLSocket) new JSSESocketFactory().createSocket("localhost", server.getLocalPort())) {
                talk(client);
                fail();
            } catch (SSLException e) {
            }
            try {
                // get wraps the server's failure in an ExecutionException, whose message carries
                // the cause's text, so the alert name can be found there.
                served.get(10, SECONDS);
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage().contains("bad_certificate")); // the server's chain is refused
            }
        }
    }

    @Test
    public void sessionsOfAConnectionInTheirContexts() throws Exception {
        // Both ends are this layer's contexts: the server has keys, the client trusts any chain.
        SSLContext server = Stores.ours(Stores.serverKeys(), null), client = Stores.ours(null, Stores.TRUST_ALL);
        client.getServerSessionContext().setSessionTimeout(120); // a context that holds no session yet
        assertEquals(120, client.getServerSessionContext().getSessionTimeout());
        try (ServerSocket listener = server.getServerSocketFactory().createServerSocket(0)) {
            FutureTask<SSLSession> served = echo(listener);
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                talk(socket);
                // ours is the accepted socket's session, theirs the connecting socket's.
                SSLSession ours = served.get(10, SECONDS), theirs = socket.getSession();
                byte[] id = ours.getId();
                // A shared id shows both ends hold the same new session.
                assertArrayEquals(id, theirs.getId());
                SSLSessionContext sessions = server.getServerSessionContext();
                // The context hands back the very session object the connection gave, not a copy.
                assertSame(ours, sessions.getSession(id));
                assertSame(theirs, client.getClientSessionContext().getSession(id));
                // Arrays compare by identity, so the id is sought by content among the listed ids.
                assertTrue(Collections.list(sessions.getIds()).stream().anyMatch(i -> Arrays.equals(i, id)));
                sessions.setSessionTimeout(300);
                assertEquals(300, sessions.getSessionTimeout());
                sessions.setSessionCacheSize(50);
                assertEquals(50, sessions.getSessionCacheSize());
                // The cache size is set back to 100 after the check.
                sessions.setSessionCacheSize(100);
                // the engine holds both chains, but the sessions show none: the certificate type name is blank
                assertNull(ours.getLocalCertificates());
                try {
                    theirs.getPeerCertificates();
                    fail();
                } catch (SSLPeerUnverifiedException e) {
                }
                // Both ends agree on the cipher suite.
                assertEquals(theirs.getCipherSuite(), ours.getCipherSuite());
                assertEquals("", ours.getProtocol()); // protocol names are blank
                assertEquals("localhost", theirs.getPeerHost());
                // After invalidation the client context no longer finds the session by its id.
                theirs.invalidate();
                assertFalse(theirs.isValid());
                assertNull(client.getClientSessionContext().getSession(id));
            }
        }
    }

    @Test
    public void sessionValuesAreBoundListedAndUnboundPerAccessControlContext() {
        // A session made directly with a new context and no connection.
        SessionImpl session = new SessionImpl(null, new SessionContextImpl(), null);
        List<String> events = new ArrayList<>();
        // Each event is recorded with its name and whether it names this session, giving entries
        // like "bound atrue".
        SSLSessionBindingListener value = new SSLSessionBindingListener() {
            public void valueBound(SSLSessionBindingEvent e) {
                events.add("bound " + e.getName() + (e.getSession() == session));
            }
            public void valueUnbound(SSLSessionBindingEvent e) {
                events.add("unbound " + e.getName() + (e.getSession() == session));
            }
        };
        session.putValue("a", value);
        assertArrayEquals(new String[] { "a" }, session.getValueNames());
        assertSame(value, session.getValue("a"));
        // A context with one domain that has no code source and no permissions; values put under
        // the test's own context are not visible under it.
        AccessControlContext other = new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(null, null) });
        assertEquals(0, AccessController.doPrivileged((PrivilegedAction<String[]>) session::getValueNames, other).length);
        assertNull(AccessController.doPrivileged((PrivilegedAction<Object>) () -> session.getValue("a"), other));
        // Removing the value in the test's own context fires valueUnbound.
        session.removeValue("a");
        // Exactly one bind and one unbind, in that order; the lookups under the other context
        // fired neither.
        assertEquals(Arrays.asList("bound atrue", "unbound atrue"), events);
        assertEquals(0, session.getValueNames().length);
    }
}
