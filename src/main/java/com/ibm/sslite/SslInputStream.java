package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.FileDescriptor;
import java.io.IOException;

/**
*   A secure InputStream that "unwraps" data sent through the SSL connection.
*/
final class SslInputStream extends FileInputStream
{
    /**
    *   The owner of this stream.
    */
    private SslConnection owner;
    /**
    *   A buffer to receive single characters for {@link #read() read()}.
    */
    private byte[] buffer;

    /**
    *   Creates a new <tt>SslInputStream</tt> as part of the given
    *   {@link SslConnection SslConnection}.
    */
    SslInputStream(SslConnection owner) throws IOException
    {
        super(((owner.rawInput instanceof FileInputStream) ? ((FileInputStream)owner.rawInput).getFD() : new FileDescriptor()));
        this.owner = owner;
        buffer = new byte[1];
    }

    /**
    *   Empty, so that finalization does not close the connection.
    */
    protected void finalize()
    {
    }

    /**
    *   Closes the <tt>SslInputStream</tt>. Later reads fail.
    */
    public void close() throws IOException
    {
        if (owner != null) {
            if (owner.passThrough)
                owner.rawInput.close();
            else
                owner.handler.closeConnection();
            owner = null;
        }
    }

    /**
    *   Reads up to <tt>b.length</tt> bytes of application data into the byte array <tt>b</tt>.
    *
    *   @return  the number of bytes actually read.
    */
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
    *   Reads the next byte of application data from the connection.
    *
    */
    public synchronized int read() throws IOException
    {
        if (read(buffer, 0, 1) == -1) return -1;
        return (buffer[0] & 0xff);
    }

    /**
    *   Reads up to  <code>len</code> bytes of data into an array of bytes from the input stream.
    *
    */
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (owner == null) throw new IOException();
        return owner.read(b, off, len);
    }

    /**
    *   Returns the number of bytes that can be read (or skipped over)
    *   without blocking by the next caller of a method for this input stream.
    *
    */
    public int available() throws IOException
    {
        if (owner == null) throw new IOException();
        return owner.available();
    }
    /**
    *   Skips over and discards up to <code>n</code> bytes of data from this input
    *   stream, stopping early at the end of the stream. The actual
    *   number of bytes skipped is returned.
    *
    *   @return the number of bytes skipped.
    */
    public long skip(long n) throws IOException
    {
        long actual = 0;
        while (actual < n)
            if (read() >= 0)
                actual++;
            else
                break;
        return actual;
    }

}
