package com.ibm.jsse;

import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;

/**
 * The base of the library's SSL contexts: it has sockets, no SSLEngine.
 */
public abstract class BaseSslContext extends SSLContextSpi {

    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException();
    }
}
