/*
 * Hands out SecureServerSocket instances tied to one JsseSslContext, and reports that context's
 * enabled and supported suites as its default and supported suites. The public no-argument
 * constructor uses JsseSslContext.getDefault(); the package constructor builds a factory over a
 * given context.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates secure server sockets over the parameters of a context.
 */
public class JSSEServerSocketFactory extends SSLServerSocketFactory {
    private JsseSslContext context;

    /**
     * A factory over the default context.
     */
    public JSSEServerSocketFactory() {
        // The default context is looked up once, when the factory is built.
        this(JsseSslContext.getDefault());
    }

    JSSEServerSocketFactory(JsseSslContext context) {
        this.context = context;
    }

    public String[] getDefaultCipherSuites() {
        // The defaults are the context's enabled suites, not every supported one.
        return context.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return context.getSupportedCipherSuites();
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        // 50 is the backlog when the caller gives none, the same figure java.net.ServerSocket uses
        // by default.
        return new SecureServerSocket(port, 50, context);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SecureServerSocket(port, backlog, context);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new SecureServerSocket(port, backlog, address, context);
    }
}
