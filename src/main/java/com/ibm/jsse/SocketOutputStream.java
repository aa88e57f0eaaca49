/*
 * Writes to a SecureSocket by calling its initEngine first and then forwarding to the engine's
 * output stream. Closing this stream closes the whole socket.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output of a secure socket: starts the handshake on first use.
 */
class SocketOutputStream extends OutputStream {
    private SecureSocket socket;

    SocketOutputStream(SecureSocket socket) throws IOException {
        this.socket = socket;
    }

    private OutputStream out() throws IOException {
        socket.initEngine();
        return socket.engine.getOutputStream();
    }

    public void write(int b) throws IOException {
        out().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out().write(b, off, len);
    }

    /**
     * flush goes through initEngine too, so a flush before any write still sets the engine up.
     */
    public void flush() throws IOException {
        out().flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
