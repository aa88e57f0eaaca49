/*
 * Creates SecureSocket instances that share one JsseSslContext. A socket either connects anew or
 * is layered over an already connected socket. The enabled suites of that context are reported as
 * the defaults. The public no-argument constructor uses JsseSslContext.getDefault(), and the
 * package constructor takes a given context.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates secure sockets over the parameters of a context.
 */
public class JSSESocketFactory extends SSLSocketFactory {
    private JsseSslContext context;

    /**
     * A factory over the default context.
     */
    public JSSESocketFactory() {
        // The default context is fetched once, so every socket from this factory shares it.
        this(JsseSslContext.getDefault());
    }

    JSSESocketFactory(JsseSslContext context) {
        this.context = context;
    }

    public String[] getDefaultCipherSuites() {
        return context.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return context.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over a socket that is already connected; host and port name the peer, and
     * autoClose decides whether closing the secure socket also closes the one beneath.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return new SecureSocket(socket, host, port, context, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new SecureSocket(host, port, context);
    }

    /**
     * localAddress and localPort fix the local end of the new connection.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SecureSocket(host, port, localAddress, localPort, context);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SecureSocket(address, port, context);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SecureSocket(address, port, localAddress, localPort, context);
    }
}
