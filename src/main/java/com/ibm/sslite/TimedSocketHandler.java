package com.ibm.sslite;

import java.io.IOException;

/**
*   The client side of a connection: the handshake runs as the handler is
*   made, offering the session last made with the same peer address and port.
*/
class TimedSocketHandler extends SocketHandler
{
    /** The peer's port. */
    int peerPort;

    TimedSocketHandler(SslSocket socket, boolean keepSocket, SslParams params, int peerPort, boolean optionalAuth) throws IOException
    {
        super(socket, keepSocket, params);
        this.peerPort = peerPort;
        start(optionalAuth);
    }

    void handshake(HandshakeState state) throws Exception
    {
        state.client(peerPort);
    }
}
