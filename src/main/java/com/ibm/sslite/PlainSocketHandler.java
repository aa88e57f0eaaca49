package com.ibm.sslite;

import java.io.IOException;

/**
*   The server side of a connection.
*/
class PlainSocketHandler extends SocketHandler
{
    PlainSocketHandler(SslSocket socket, boolean keepSocket, SslParams params, boolean optionalAuth) throws IOException
    {
    }
}
