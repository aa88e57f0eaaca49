package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*   Carries out the protocol work of a connection: runs its handshake, gives
*   its streams and closes it. State 1 is an open connection, 4 one that
*   has ended.
*/
abstract class SocketHandler
{
    int state;
    SslConnection connection;
    SslSocket socket;
    /** Keep the underlying socket open when the connection ends. */
    boolean keepSocket;
    SslSession session;
    private SslInputStream input;
    private SslOutputStream output;

    SocketHandler(SslSocket socket, boolean keepSocket, SslParams params) throws IOException
    {
        this.socket = socket;
        this.keepSocket = keepSocket;
        connection = new SslConnection(socket, params);
        connection.handler = this;
    }

    /**
    *   Runs this side's handshake.
    */
    abstract void handshake(HandshakeState state) throws Exception;

    /**
    *   Runs the handshake; on failure tells the peer with an alert, ends the connection and throws.
    */
    final void start(boolean optionalAuth) throws IOException
    {
        HandshakeState hs = new HandshakeState(connection, optionalAuth);
        SslException failure;
        try {
            handshake(hs);
            session = hs.session;
            state = 1;
            return;
        } catch (SslException e) {
            failure = e;
        } catch (KeystoreFormatException e) {
            failure = new SslException(2, (e.reason == 2) ? SslException.ALERT_BAD_CERTIFICATE : SslException.ALERT_HANDSHAKE_FAILURE, e);
        } catch (IOException e) {
            state = 4;
            socket.restoreOrClose(keepSocket);
            throw e;
        } catch (RuntimeException e) {
            failure = new SslException(4, SslException.ALERT_DECODE_ERROR, e);
        } catch (Exception e) {
            failure = new SslException(2, SslException.ALERT_HANDSHAKE_FAILURE, e);
        }
        try {
            if (failure.alert > 0 && !connection.eof && connection.version > 512)
                connection.writeRecord(21, new byte[] { 2, (byte) failure.alert }, 0, 2, 1);
        } catch (IOException e) {
        }
        state = 4;
        socket.restoreOrClose(keepSocket);
        failure.correlator = socket.correlator;
        failure.peer = socket.getInetAddress();
        throw failure;
    }

    /**
    *   Sends close_notify and ends the connection.
    */
    void closeConnection() throws IOException
    {
        if (state == 4) return;
        try {
            if (connection.version != 512)
                connection.writeRecord(21, new byte[] { 1, 0 }, 0, 2, 1);
        } catch (IOException e) {
        }
        state = 4;
        socket.restoreOrClose(keepSocket);
    }

    OutputStream getOutputStream() throws IOException
    {
        if (output == null)
            output = new SslOutputStream(connection);
        return output;
    }

    InputStream getInputStream() throws IOException
    {
        if (input == null)
            input = new SslInputStream(connection);
        return input;
    }

    SslSession getSession()
    {
        return session;
    }
}
