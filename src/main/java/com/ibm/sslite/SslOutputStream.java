package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;

/**
*   A secure OutputStream that wraps data so that it is sent through
*   the SSL connection.
*/
final class SslOutputStream extends FileOutputStream
{
    /**
    *   The owner of this stream.
    */
    private SslConnection owner;
    /**
    *   Buffer for single character writes.
    */
    private byte[] buffer;

    /**
    *   Creates a new <tt>SslOutputStream</tt> as part of the given
    *   {@link SslConnection SslConnection}.
    */
    SslOutputStream(SslConnection owner) throws IOException
    {
        super(((owner.rawOutput instanceof FileOutputStream) ? ((FileOutputStream)owner.rawOutput).getFD() : new FileDescriptor()));
        buffer = new byte[1];
        this.owner = owner;
    }

    /**
    *   Empty, so that finalization does not close the connection.
    */
    protected void finalize()
    {
    }

    /**
    *   Closes the <tt>SslOutputStream</tt>.
    */
    public void close() throws IOException
    {
        if (owner == null)
            return;
        if (owner.passThrough) {
            owner.rawOutput.close();
            owner = null;
            return;
        }
        owner.handler.closeConnection();
        owner = null;
    }

    /**
    *   Flushes this output stream and forces any buffered output bytes
    *   to be written out to the stream.
    */
    public synchronized void flush() throws IOException
    {
        if (owner == null)
            throw new IOException();
        if (owner.passThrough) {
            owner.rawOutput.flush();
            return;
        }
        owner.flush();
    }

    /**
    *   Writes the specified byte to this output stream. 
    */
    public synchronized void write(int b) throws IOException
    {
        buffer[0] = (byte)b;
        write(buffer, 0, 1);
    }

    /**
    *   Writes all bytes of the specified array to this output stream. 
    */
    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    /**
    *   Writes <code>len</code> bytes from the specified byte array
    *   starting at offset <code>off</code> as an SSL record. 
    */
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (owner == null)
            throw new IOException();
        if (owner.passThrough) {
            owner.rawOutput.write(b, off, len);
            return;
        }
        owner.writeRecord(23, b, off, len, 1); 
    } 

}
