package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*   Carries out the protocol work of a connection.
*/
abstract class SocketHandler
{
    int state;
    SslConnection config;
    HandshakeState2 session;

    void closeConnection() throws IOException
    {
    }

    OutputStream getOutputStream() throws IOException
    {
        return null;
    }

    InputStream getInputStream() throws IOException
    {
        return null;
    }

    HandshakeState2 getHandshakeState()
    {
        return session;
    }
}
