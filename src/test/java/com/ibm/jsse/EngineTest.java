/*
 * Runs real handshakes over loopback sockets between the library's SSLContext and the JDK's, in
 * client and server roles and against itself, then exchanges one line of data. Each test opens a
 * server socket on an ephemeral port and starts serve on it in a background thread before
 * connecting. It then compares the client's reply from talk, and the string serve's Future returns
 * once the client has closed, with fixed values. Contexts come from Stores, or from ours here,
 * which also picks an engine mode.
 */
package com.ibm.jsse;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

import com.ibm.sslite.ChainedCertificate;

/** The engine's handshakes through SecureSocket and SecureServerSocket, against the JDK's SSL and against itself. */
public class EngineTest {

    /** Serves one connection: echoes a line, then tells the line, the next read and the peer's chain length. */
    static Future<String> serve(ServerSocket server) {
        // Each call makes a new single-thread executor that accepts exactly one connection; the
        // Future completes only after the client closes, because the final read blocks until end
        // of stream.
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String line = in.readLine();
                // Echoes the line with "!" and a newline appended, so talk's readLine on the
                // client returns "hi!".
                s.getOutputStream().write((line + "!\n").getBytes());
                s.getOutputStream().flush();
                int chain = 0;
                // Counts certificate links by walking next() from the engine's getAppInput(); an
                // accepted socket that is not a SecureSocket, as from the JDK's server, leaves the
                // count at 0.
                for (ChainedCertificate c = (s instanceof SecureSocket) ? ((SecureSocket) s).engine.getAppInput() : null; c != null; c = c.next())
                    chain++;
                // The read runs after the client has closed, so it returns -1: with line "hi" and
                // no chain the result is "hi-1 0", and with a two-certificate client chain it is
                // "hi-1 2".
                return line + in.read() + " " + chain;
            }
        });
    }

    /**
     * Writes "hi\n" and reads the single reply line; the reader is not kept, so this serves one
     * exchange per socket.
     */
    static String talk(Socket socket) throws Exception {
        socket.getOutputStream().write("hi\n".getBytes());
        socket.getOutputStream().flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }

    /**
     * Like Stores.ours, but the context SPI is built with an explicit mode; the provider is null,
     * the protocol name blank, and init gets no SecureRandom.
     */
    static SSLContext ours(int mode, KeyManager[] keys, TrustManager[] trust) throws Exception {
        SSLContext context = new SSLContext(new SslLiteKeyManagerFactory(mode), null, "") {};
        context.init(keys, trust, null);
        return context;
    }

    /**
     * Key managers over client.jks, for the tests where the server asks for a client certificate.
     */
    static KeyManager[] clientKeys() throws Exception {
        javax.net.ssl.KeyManagerFactory factory = Stores.keyManagerFactory();
        factory.init(Stores.load("client.jks"), Stores.PASSWORD);
        return factory.getKeyManagers();
    }

    static SSLServerSocket ourServer(TrustManager[] trust) throws Exception {
        // Port 0 lets the system pick a free port, which clients read back through getLocalPort.
        return (SSLServerSocket) Stores.ours(Stores.serverKeys(), trust).getServerSocketFactory().createServerSocket(0);
    }

    @Test
    public void jdkClientTalksToOurServerInTls1AndSsl3() throws Exception {
        // A fresh server per protocol, so each iteration's serve accepts only its own connection.
        for (String protocol : new String[] { "TLSv1", "SSLv3" }) {
            SSLServerSocket server = ourServer(null);
            Future<String> served = serve(server);
            SSLSocket client = (SSLSocket) Stores.jdk(false).getSocketFactory().createSocket("localhost", server.getLocalPort());
            // Enabling a single protocol on the JDK client forces that version, which is checked
            // on the session below.
            client.setEnabledProtocols(new String[] { protocol });
            assertEquals("hi!", talk(client));
            assertEquals(protocol, client.getSession().getProtocol());
            client.close();
            assertEquals("hi-1 0", served.get());
        }
    }

    @Test
    public void ourClientTalksToJdkServerAndCloses() throws Exception {
        ServerSocket server = Stores.jdk(true).getServerSocketFactory().createServerSocket(0);
        Future<String> served = serve(server);
        // The client has no keys and a trust manager that accepts any server chain.
        Socket client = Stores.ours(null, Stores.TRUST_ALL).getSocketFactory().createSocket("localhost", server.getLocalPort());
        assertEquals("hi!", talk(client));
        client.close();
        assertEquals("hi-1 0", served.get());
    }

    @Test
    public void clientAuthenticationWantedAndNeeded() throws Exception {
        // need 0 has the server only want a client certificate, need 1 require it; the client
        // presents client.jks both times, so serve counts a chain of 2 either way.
        for (int need = 0; need < 2; need++) {
            SSLServerSocket server = ourServer(Stores.TRUST_ALL);
            if (need == 1)
                server.setNeedClientAuth(true);
            else
                server.setWantClientAuth(true);
            Future<String> served = serve(server);
            Socket client = Stores.ours(clientKeys(), Stores.TRUST_ALL).getSocketFactory().createSocket("localhost", server.getLocalPort());
            assertEquals("hi!", talk(client));
            client.close();
            assertEquals("hi-1 2", served.get());
        }
    }

    @Test
    public void secondConnectionResumesTheSession() throws Exception {
        SSLServerSocket server = ourServer(null);
        // One factory serves both connections, so both clients share the context and the session
        // it caches; the server socket is reused too.
        SSLSocketFactory factory = Stores.ours(null, Stores.TRUST_ALL).getSocketFactory();
        byte[][] ids = new byte[2][];
        for (int i = 0; i < 2; i++) {
            Future<String> served = serve(server);
            SSLSocket client = (SSLSocket) factory.createSocket("localhost", server.getLocalPort());
            client.setEnableSessionCreation(i == 0); // a new session would be refused the second time
            assertEquals("hi!", talk(client));
            ids[i] = client.getSession().getId();
            client.close();
            // Waiting for serve ends the first connection's server side before the next iteration
            // starts another accept on the same socket.
            served.get();
        }
        assertArrayEquals(ids[0], ids[1]);
    }

    @Test
    public void handshakesThatMustFailDo() throws Exception {
        TrustManager[] refuseAll = { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException(); }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException(); }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
        // Case 0: the client's trust manager rejects the server chain; case 1: the server needs a
        // client certificate and the client has no keys; case 2: the two sides enable no common
        // cipher suite.
        for (int i = 0; i < 3; i++) {
            SSLServerSocket server = ourServer(Stores.TRUST_ALL);
            server.setNeedClientAuth(i == 1);
            // The server-side Future is dropped; only the outcome of the client's startHandshake
            // is checked.
            serve(server);
            SSLSocket client = (SSLSocket) Stores.ours(null, i == 0 ? refuseAll : Stores.TRUST_ALL).getSocketFactory()
                .createSocket("localhost", server.getLocalPort());
            // The suites are set after the socket exists but before startHandshake begins the
            // handshake.
            if (i == 2) {
                server.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
                client.setEnabledCipherSuites(new String[] { "SSL_RSA_WITH_RC4_128_MD5" });
            }
            try {
                client.startHandshake();
                fail("handshake " + i + " succeeded");
            } catch (SSLHandshakeException expected) {
            }
        }
    }

    @Test
    public void ssl2WhenOnlyTheThirdProtocolIsEnabled() throws Exception {
        // Both ends use MODE_SSL2_ONLY; the server has the server keys and no trust managers, and
        // the client trusts any chain.
        ServerSocket server = ours(SslLiteKeyManagerFactory.MODE_SSL2_ONLY, Stores.serverKeys(), null).getServerSocketFactory().createServerSocket(0);
        Future<String> served = serve(server);
        SecureSocket client = (SecureSocket) ours(SslLiteKeyManagerFactory.MODE_SSL2_ONLY, null, Stores.TRUST_ALL).getSocketFactory().createSocket("localhost", server.getLocalPort());
        assertEquals("hi!", talk(client));
        // The version is read from the engine's connection object inside the SecureSocket's
        // session, the suite name from the JSSE session.
        assertEquals(512, client.session.connection.getProtocolVersion());
        assertEquals("SSL_CK_RC4_128_WITH_MD5", client.getSession().getCipherSuite());
        client.close();
        assertEquals("hi-1 0", served.get());
    }

    @Test
    public void jdkSsl2HelloIsAnsweredInTls1() throws Exception {
        SSLServerSocket server = ourServer(null);
        Future<String> served = serve(server);
        SSLSocket client = (SSLSocket) Stores.jdk(false).getSocketFactory().createSocket("localhost", server.getLocalPort());
        // SSLv2Hello makes the JDK client send its hello in the SSL 2 record format while offering
        // TLSv1; the server must answer in TLSv1.
        client.setEnabledProtocols(new String[] { "SSLv2Hello", "TLSv1" });
        assertEquals("hi!", talk(client));
        assertEquals("TLSv1", client.getSession().getProtocol());
        client.close();
        served.get();
    }
}
