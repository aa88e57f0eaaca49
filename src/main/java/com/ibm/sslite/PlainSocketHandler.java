package com.ibm.sslite;

import java.io.IOException;

/**
*   The server side of a connection: the handshake runs as the handler is made.
*/
class PlainSocketHandler extends SocketHandler
{
    PlainSocketHandler(SslSocket socket, boolean keepSocket, SslParams params, boolean optionalAuth) throws IOException
    {
        super(socket, keepSocket, params);
        start(optionalAuth);
    }

    void handshake(HandshakeState state) throws Exception
    {
        state.server();
    }
}
