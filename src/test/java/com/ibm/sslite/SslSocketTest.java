/*
 * Drives the engine's SslSocket and SslServerSocket directly with SslProtocolContext parameters,
 * against a JDK TLSv1 server and against each other. Each test starts serve on the server before
 * connecting. The handshake runs inside the SslSocket constructor, so refusals surface there as
 * SslException with an alert value, and the peer's chain is read from getAppInput afterwards.
 */
package com.ibm.sslite;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** The engine on its own: SslServerSocket and SslSocket with connection parameters. */
public class SslSocketTest {
    static final String DIR = "src/test/resources/";

    /**
     * Accepts one connection, echoes its first line with "!" appended and returns the line; unlike
     * EngineTest's version it does not wait for end of stream.
     */
    static Future<String> serve(ServerSocket server) {
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket s = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                s.getOutputStream().write((line + "!\n").getBytes());
                s.getOutputStream().flush();
                return line;
            }
        });
    }

    /**
     * keys names a JKS file opened as the local credential, and root adds trust.jks as trusted
     * roots; null keys with root true gives a client that can only check the server.
     */
    static SslProtocolContext params(String keys, boolean root) throws Exception {
        SslProtocolContext params = new SslProtocolContext();
        if (keys != null) {
            FileKeystoreLoader store = new FileKeystoreLoader(DIR + keys);
            store.open("changeit");
            params.useFileKeystore(store);
        }
        if (root) {
            BinaryKeystoreLoader roots = new BinaryKeystoreLoader();
            roots.load(Files.readAllBytes(Paths.get(DIR + "trust.jks")));
            params.useBinaryKeystore(roots);
        }
        return params;
    }

    /** The JDK's own server with the server key. */
    static ServerSocket jdkServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        // The server store, with the same password used for the store and its keys.
        keys.load(new FileInputStream(DIR + "server.jks"), "changeit".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1");
        // Null trust managers leave the JDK server on its defaults.
        context.init(factory.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(0);
    }

    @Test
    public void clientWithTheRootTalksToJdkServerAndToOurs() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Iteration 0 uses the JDK server, iteration 1 the engine's own with the server key
            // and no roots.
            ServerSocket server = (i == 0) ? jdkServer() : new SslServerSocket(0, params("server.jks", false), null);
            Future<String> served = serve(server);
            SslSocket client = new SslSocket("localhost", server.getLocalPort(), params(null, true), false, null);
            client.getOutputStream().write("hi\n".getBytes());
            assertEquals("hi!", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            assertEquals("hi", served.get());
            assertEquals("TLSv1", client.getProtocol());
            // A non-null next link means the server sent at least two certificates.
            assertNotNull(client.getAppInput().next());
            client.close();
        }
    }

    @Test
    public void unknownServerAndMissingClientCertificateAreRefused() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Both servers carry the root; only iteration 1 requires a client certificate, and
            // only then does the client get the root.
            SslProtocolContext serverParams = params("server.jks", true);
            serverParams.requireAuth = (i == 1);
            SslServerSocket server = new SslServerSocket(0, serverParams, null);
            serve(server);
            try {
                new SslSocket("localhost", server.getLocalPort(), params(null, i == 1), false, null);
                fail();
            } catch (SslException e) {
                // Iteration 0 fails because the client has no root to trust the server by,
                // iteration 1 because the client has no certificate to send; each gives its own
                // alert value.
                assertEquals(i == 0 ? 42 : 40, e.alert);
            }
        }
    }

    @Test
    public void versionIsTheHighestBothEnabled() throws Exception {
        for (int i = 0; i < 2; i++) {
            SslProtocolContext serverParams = params("server.jks", false);
            // The server offers nothing from TLSv1 up, and the client enables SSLv3 only in
            // iteration 0.
            serverParams.tls1Enabled = false;
            SslServerSocket server = new SslServerSocket(0, serverParams, null);
            serve(server);
            SslProtocolContext clientParams = params(null, true);
            clientParams.ssl3Enabled = (i == 0);
            try {
                SslSocket client = new SslSocket("localhost", server.getLocalPort(), clientParams, false, null);
                // Reaching this point in iteration 1 fails, so success and refusal are each tied
                // to one iteration.
                assertEquals(0, i);
                assertEquals(768, client.getSession().getProtocolVersion());
            } catch (SslException e) {
                assertEquals(1, i);
                assertEquals(70, e.alert);
            }
        }
    }

    @Test
    public void tamperedRecordIsRefused() throws Exception {
        SslServerSocket server = new SslServerSocket(0, params("server.jks", false), null);
        Future<String> served = serve(server);
        // A one-element array is a mutable flag the anonymous stream can read, since captured
        // locals must be effectively final.
        final boolean[] tamper = { false };
        Socket raw = new Socket("localhost", server.getLocalPort()) {
            public java.io.OutputStream getOutputStream() throws java.io.IOException {
                return new java.io.FilterOutputStream(super.getOutputStream()) {
                    public void write(byte[] b, int off, int len) throws java.io.IOException {
                        // Flips the low bit of the last byte of each array write, in the caller's
                        // buffer, while the flag is set; single-byte writes pass unchanged.
                        if (tamper[0])
                            b[off + len - 1] ^= 1;
                        out.write(b, off, len);
                    }
                };
            }
        };
        SslSocket client = new SslSocket(raw, false, params(null, true), false, null);
        // Set only after the constructor has finished the handshake, so the handshake goes through
        // intact and the corruption hits the record carrying the data.
        tamper[0] = true;
        client.getOutputStream().write("hi\n".getBytes());
        try {
            // The server's read of the corrupted record throws inside the Future, and get rethrows
            // it wrapped in ExecutionException.
            served.get();
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals(20, ((SslException) e.getCause()).alert);
        }
    }
}
