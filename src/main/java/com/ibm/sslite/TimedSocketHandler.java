package com.ibm.sslite;

import java.io.IOException;

/**
*   The client side of a connection.
*/
class TimedSocketHandler extends SocketHandler
{
    TimedSocketHandler(SslSocket socket, boolean keepSocket, SslParams params, int peerPort, boolean optionalAuth) throws IOException
    {
    }
}
