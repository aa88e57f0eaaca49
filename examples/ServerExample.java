/*
 * Runs a TLS round trip inside one process. A server built from the library's key, trust and
 * context SPIs accepts one connection on a background thread. A JDK client limited to TLSv1 sends
 * "hello" from the main thread and prints the reply. Both sides read their key material from JKS
 * files under src/test/resources, using one password.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse.KeyManagerFactoryImpl;
import com.ibm.jsse.KeyStoreTrustManagerFactory;
import com.ibm.jsse.SslLiteKeyManagerFactory;

/** Serves one line over the library's sockets to the JDK's own TLS 1.0 client. */
public class ServerExample {
    public static void main(String[] args) throws Exception {
        // One password opens both key stores and, through keys.init, the private key entries in
        // server.jks.
        char[] password = "changeit".toCharArray();
        // The library's providers register under a blank name, so its SPIs are wrapped here.
        KeyManagerFactory keys = new KeyManagerFactory(new KeyManagerFactoryImpl(), null, "") {};
        // Both factories are set up before context.init asks them for their managers.
        keys.init(load("src/test/resources/server.jks", password), password);
        TrustManagerFactory roots = new TrustManagerFactory(new KeyStoreTrustManagerFactory(), null, "") {};
        roots.init(load("src/test/resources/trust.jks", password));
        // The context SPI is wrapped the same way as the factories; init gets the server's key
        // managers and the test roots, and no SecureRandom is passed.
        SSLContext context = new SSLContext(new SslLiteKeyManagerFactory(), null, "") {};
        context.init(keys.getKeyManagers(), roots.getTrustManagers(), null);

        // Port 0 lets the system choose a free port; the client reads it back with getLocalPort,
        // so no fixed port is needed.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        // The server runs on its own thread because accept blocks until the client below connects,
        // and both ends live in this one process.
        Thread serving = new Thread(() -> {
            // Only one connection is accepted, and the try block closes it after the reply.
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // readLine blocks until the client's line end arrives.
                String line = in.readLine();
                String reply = "you said: " + line;
                System.out.println("server read:  " + line);
                System.out.println("server sends: " + reply);
                // By this point data has been read, so the handshake is done and the printed suite
                // is the negotiated one.
                System.out.println("cipher suite: " + socket.getSession().getCipherSuite());
                // Autoflush makes println send the reply at once; otherwise it would stay in the
                // writer's buffer while the client's readLine waits.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println(reply);
            } catch (Exception e) {
                // Errors on the server thread are only printed; main still waits for the thread in
                // join.
                e.printStackTrace();
            }
        });
        serving.start();

        // The JDK's own client, trusting the test root.
        TrustManagerFactory jdkRoots = TrustManagerFactory.getInstance("PKIX");
        // The JDK client checks the server's chain against the same trust.jks roots.
        jdkRoots.init(load("src/test/resources/trust.jks", password));
        // The TLSv1 context and the enabled protocols set below make the client offer only TLS
        // 1.0.
        SSLContext jdk = SSLContext.getInstance("TLSv1");
        // With no key managers the client has no certificate of its own to present.
        jdk.init(null, jdkRoots.getTrustManagers(), null);
        try (SSLSocket client = (SSLSocket) jdk.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
            client.setEnabledProtocols(new String[] { "TLSv1" });
            // The first write starts the client's handshake, and the line end is what the server's
            // readLine waits for.
            new PrintWriter(client.getOutputStream(), true).println("hello");
            String reply = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
            System.out.println("client got:   " + reply);
        }
        // join waits for the server thread to finish replying before the listening socket is
        // closed.
        serving.join();
        server.close();
    }

    static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }
}
