/*
 * Reads a chunked HTTP body from the wrapped stream: read serves bytes of the current chunk, and
 * nextChunk parses the next size line once a chunk is used up. After the zero-size chunk, trailer
 * lines are set into the shared header list, the stream reports end of data and the connection is
 * released for reuse; closing before then closes the connection instead.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.https.HeaderList;

/**
 * Decodes a chunked transfer coding. The trailer lines go into the
 * response's headers; at the end the connection is given back, and closing
 * the stream before the end closes the connection.
 */
class TransferInputStream extends InputStream {

    private InputStream in;

    private HttpClientConnection connection;

    private HeaderList headers;

    /**
     * Bytes of the current chunk not yet returned; 0 means a size line must be read before the
     * next data.
     */
    private int chunkLeft = 0;

    private boolean done = false;

    TransferInputStream(InputStream in, HttpClientConnection connection, HeaderList headers) {
        this.in = in;
        this.connection = connection;
        this.headers = headers;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking to 0-255 keeps a 0xFF data byte from being taken for end of stream (-1).
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (chunkLeft == 0 && !done) {
            nextChunk();
        }
        if (done) {
            return -1;
        }
        // Never asks for more than the chunk holds, so the following CRLF and size line stay in
        // the stream.
        int n = in.read(b, off, Math.min(len, chunkLeft));
        if (n < 0) {
            throw new IOException("chunked stream ended inside a chunk");
        }
        chunkLeft -= n;
        if (chunkLeft == 0) {
            readLine(); // the CRLF after the chunk data
        }
        return n;
    }

    /**
     * read a chunk size line; after the last chunk, the trailer
     */
    private void nextChunk() throws IOException {
        String line = readLine();
        // Chunk extensions after ';' are dropped: "1a;name=x" gives size 26.
        int semi = line.indexOf(';');
        if (semi != -1) {
            line = line.substring(0, semi);
        }
        try {
            chunkLeft = Integer.parseInt(line.trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + line);
        }
        if (chunkLeft == 0) {
            while ((line = readLine()).length() > 0) {
                int colon = line.indexOf(':');
                if (colon != -1) {
                    headers.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            done = true;
            connection.releaseConnection();
        }
    }

    private String readLine() throws IOException {
        StringBuffer buf = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buf.append((char) c);
            }
        }
        return buf.toString();
    }

    /**
     * Once done is set, close does nothing, so a fully read body leaves the released connection
     * open.
     */
    public void close() throws IOException {
        if (!done) {
            done = true;
            connection.close();
        }
    }
}
