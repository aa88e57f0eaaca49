/*
 * Reads from a SecureSocket by calling its initEngine first and then forwarding to the engine's
 * input stream. Closing this stream closes the whole socket.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input of a secure socket: starts the handshake on first use.
 */
class SocketInputStream extends InputStream {
    private SecureSocket socket;

    SocketInputStream(SecureSocket socket) throws IOException {
        this.socket = socket;
    }

    private InputStream in() throws IOException {
        socket.initEngine();
        return socket.engine.getInputStream();
    }

    public int read() throws IOException {
        return in().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
    }

    /**
     * available also goes through initEngine, so even checking for waiting bytes sets the engine
     * up.
     */
    public int available() throws IOException {
        return in().available();
    }

    public void close() throws IOException {
        socket.close();
    }
}
