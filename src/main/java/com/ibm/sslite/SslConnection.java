package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
*   The record layer of a connection.
*/
class SslConnection
{
    InputStream rawInput;
    OutputStream rawOutput;
    boolean passThrough;
    SocketHandler handler;

    void apply(SslParams params) throws IOException
    {
    }

    int read(byte[] b, int off, int len) throws IOException
    {
        return -1;
    }

    int available() throws IOException
    {
        return 0;
    }

    void flush() throws IOException
    {
    }

    void writeRecord(int type, byte[] b, int off, int len, int flush) throws IOException
    {
    }
}
